package WelroRel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 *  Diese Klasse enthält den Zugriff auf die Properties.
 */
public class ClsPropertyUtils
{

    /**
     *   Enthält das letzte Fehler
     *
     */
    public  String szLastError;

    /**
     *   Hashtable, wo alle Properties gespeichert sind.
     *   Die struktur in der Hashtable ist :
     *   <ul>
     *   <li> Property Login=szLogin, soll als hProperty.put("Login", szLogin) stehen.</li>
     *   </ul>
     */
    public Hashtable<String, String> hProperty = null;


    /**
     *   Gibt den Property Wert nach Property Name zurück.<br>
     *   Diese Funktion kann nur benutzt, wenn die getAllProperties() schon ausgeführt.
     *
     *   @param   szPropName Name des Property
     *   @param   szDefVal Defaultvalue value used if the property name does not exist
     *
     *   @return    Property Wert (may be NULL)
     *
     *   @see #getAllProperties
     */
    public String getProperty(String szPropName, String szDefVal)
    {
        // szDefVal is returned both before getAllProperties has succeeded and for unknown names.
        // Hashtable holds no null values, so a null lookup always means the name is absent.
        if(hProperty != null)
        {
            String szValue = hProperty.get(szPropName);
            if(szValue != null)
            {
                return szValue;
            }
        }
        return szDefVal;
    }


    /**
     *   Liest alle Properties und speichert die in hProperty.
     *
     *   @param   szFile Properties Name
     *
     *   @return    <code>true</code> Alle Properties wurden erfolgreich gelesen,<br>
     *              <code>false</code> sonst
     *
     *   @see #getProperty
     */
    public boolean getAllProperties(String szFile)
    {
        try
        {
            FileReader        in = new FileReader(szFile);
            BufferedReader    bufin = new BufferedReader(in);
            String            szLine;
            String            szHelp;
            String            rgszParam[] = new String[2];
            int nSplit;

            // The previous table is replaced before reading, so a failed reload leaves hProperty
            // null and getProperty falls back to its defaults.
            hProperty = new Hashtable <String, String> ();
            while((szLine =bufin.readLine()) != null)
            {
                szHelp = szLine.trim();

                // look for comment line
                if (szHelp.indexOf ("//") != 0)
                {
                    nSplit = ClsUtils.SplitStringParamMax (szHelp.toCharArray (),
                                                           '\u00b0',
                                                           '=',
                                                           true,
                                                           2,
                                                           rgszParam);
                    // Only lines that split into exactly two parts are stored. A repeated name
                    // keeps the value from its last line.
                    if (nSplit == 2)
                    {
                        hProperty.put(rgszParam[0], rgszParam[1]);
                    }
                }
            }

            bufin.close();
            in.close();

            return true;
        }
        catch (Exception ex)
        {
            szLastError = "getAllProperties Exception: " + ex.toString ();
            hProperty = null;
            return false;
        }
    }


    /**
     *   Liest den Property Wert in der szFile unter dem Name von szName.
     *
     *   @param   szFile Properties Name
     *   @param   szName Property Name
     *   @param   szDefVal Defaultvalue value used if the property name does not exist
     *
     *   @return    Property Wert (may be NULL)
     */
    public static String getProperty(String szFile, String szName, String szDefVal)
    {
        try
        {
            FileReader      in = new FileReader(szFile);
            BufferedReader  bufin = new BufferedReader(in);
            String          szLine;
            String          szHelp;
            String          rgszParam[] = new String[2];
            int             nNameLen = szName.length();
            int             nSplit;

            while((szLine =bufin.readLine()) != null)
            {
                szHelp = szLine.trim();

                if (szHelp.indexOf (szName) == 0)
                {
                    nSplit = ClsUtils.SplitStringParamMax (szHelp.toCharArray (),
                                                           '\u00b0',
                                                           '=',
                                                           true,
                                                           2,
                                                           rgszParam);
                    // The prefix test alone would also accept longer names. The length check
                    // requires the split-off name to have exactly the requested length.
                    if ( (nSplit == 2) &&
                         (rgszParam[0].length() == nNameLen))
                    {
                    	// Both readers are closed before the early return. On an exception the
                    	// stack trace is printed and szDefVal is returned.
                    	bufin.close ();
                    	in.close ();
                        return rgszParam[1];
                    }
                }
            }

            bufin.close();
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return szDefVal;
    }


    /**
     *   Liest eine '='-separierte Zeile unter einem Namen aus einer<br>
     *   Properties-Datei. Wenn es mehrere mögliche Zeilen gibt, kann unter<br>
     *   nPropIndex ausgewählt werden, welche die n-te übereinstimmende<br>
     *   Zeile geliefert werden soll.<br>
     *
     *   @param   szFile Properties Name
     *   @param   szName Property Name
     *   @param   nPropIndex Index, counting from 0, selecting the n-th matching line
     *
     *   @return    Property Wert (may be NULL)
     */
    public static String getPropertyEx(String szFile, String szName, int nPropIndex)
    {
        try
        {
            FileReader        in = new FileReader(szFile);
            BufferedReader    bufin = new BufferedReader(in);
            String            szLine;
            String            szHelp;
            String            rgszParam[] = new String[2];
            int               nNameLen = szName.length();
            int               nSplit;

            while((szLine =bufin.readLine()) != null)
            {
                szHelp = szLine.trim();
                if(szHelp.indexOf (szName) == 0)
                {
                    nSplit = ClsUtils.SplitStringParamMax (szHelp.toCharArray (),
                                                           '"',
                                                           '=',
                                                           true,
                                                           2,
                                                           rgszParam);
                    if ( (nSplit == 2) &&
                         (rgszParam[0].length() == nNameLen))
                    {
                        // nPropIndex counts down once per exact match. Example: 2 returns the
                        // third matching line. null is returned when there are fewer matches or
                        // the index is negative.
                        if (nPropIndex == 0)
                        {
                            bufin.close();
                            in.close();
                            return rgszParam[1];
                        }
                        nPropIndex--;
                    }
                }
            }

            bufin.close();
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }


    /**
     *   Speichert ein '='-separiertes Paar in einer Properties-Datei.
     *   Wenn dort schon eine oder mehrere übereinstimmende Zeilen existieren,
     *   kann unter <code>nPropIndex</code> angegeben werden, welche die n-te
     *   übereinstimmende Zeile ersetzt werden soll.<br>
     *
     *   @param   szFile Properties Name
     *   @param   szPropName Property Name
     *   @param   szNewVal New Property Wert
     *   @param   nPropIndex Index, counting from 0, selecting the n-th matching line
     *
     *   @return    Der alte Wert der Zeile, die ersetzt wurde,
     *              <code>""</code> (empty string), falls dieser Eintrag vorher
     *              noch nicht gesetzt war, <code>null</code>, wenn die Datei nicht
     *              gelesen oder geschrieben werden konnte
     */
    public static String setProperty(String szFile, String szPropName, String szNewVal, int nPropIndex)
    {
        StringBuffer    szProperty;
        boolean         bFound = false;
        String          szResult = "";

        try
        {
            String          szLine;
            String          szHelp;
            String          rgszParam[] = new String[2];
            FileReader      in = new FileReader(szFile);
            BufferedReader  bufin = new BufferedReader(in);
            int             nNameLen = szPropName.length();
            int             nSplit;
            szProperty = new StringBuffer ();

            // The whole file is rebuilt in memory. Every line is written back trimmed and ended
            // with "\r\n", whatever its original ending.
            while((szLine =bufin.readLine()) != null)
            {
                szHelp = szLine.trim();
                if(szHelp.indexOf (szPropName) == 0)
                {
                    nSplit = ClsUtils.SplitStringParamMax (szHelp.toCharArray (),
                                                           '"',
                                                           '=',
                                                           true,
                                                           2,
                                                           rgszParam);

                    // The prefix test alone would also accept longer names. The length check keeps
                    // "Login" from matching a line "LoginName=x", whose name part has 9 chars
                    // instead of 5.
                    if (    (nSplit == 2) &&
                            (rgszParam[0].length() == nNameLen))
                    {
                        // The target line is replaced and nPropIndex drops to -1, so no later
                        // matching line can reach 0 again and only one line is ever replaced.
                        // Example: with nPropIndex 1, the first match is copied, the second
                        // replaced, and any third copied.
                        if (nPropIndex == 0)
                        {
                            bFound = true;
                            szResult = rgszParam[1];
                            // The name is written as split out of the line, followed by "=" and
                            // the new value as given.
                            szProperty.append (rgszParam[0]);
                            szProperty.append ("=");
                            szProperty.append (szNewVal);
                            szProperty.append ("\r\n");
                            nPropIndex--;
                        }
                        else
                        {
                            nPropIndex--;
                            szProperty.append (szHelp);
                            szProperty.append ("\r\n");
                        }
                    }
                    else
                    {
                        szProperty.append (szHelp);
                        szProperty.append ("\r\n");
                    }
                }
                else
                {
                    szProperty.append (szHelp);
                    szProperty.append ("\r\n");
                }
            }

            bufin.close();
            in.close();

            // If fewer than nPropIndex + 1 matching lines exist, a new "name=value" line is
            // appended and "" is returned. With a negative nPropIndex this always happens, even
            // when the name is already present.
            if(!bFound)
            {
                szProperty.append (szPropName);
                szProperty.append ("=");
                szProperty.append (szNewVal);
                szProperty.append ("\r\n");
            }
            // im selben Zeichensatz schreiben, mit dem die Datei (FileReader) gelesen wird
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(szFile,false)));
            out.write(szProperty.toString());
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // null means the file could not be read or written; the caller cannot tell which.
            szResult = null;
        }

        return szResult;
    }


    /**
     *   Speichert ein '='-separiertes Paar in einer Properties-Datei.
     *   Wenn dort schon eine Zeile existiert, die den gleichen Parametername<br>
     *   hat, wird diese ersetzt bzw bei mehreren die erste.
     *
     *   @param   szFile Properties Name
     *   @param   szPropName Property Name
     *   @param   szNewVal New Property Wert
     *
     *   @return    Der alte Wert des Parameters, der ersetzt wurde,
     *              <code>""</code> (empty string, wenn der Eintrag vorher noch nicht gesetzt war,
     *              <code>null</code>, wenn die Datei nicht gelesen oder geschrieben werden konnte
     */
    public static String setProperty(String szFile, String szPropName, String szNewVal)
    {
        // This replaces the first matching line, or appends one if the name is absent.
        return setProperty(szFile, szPropName, szNewVal, 0);

    }

}
