/*
 * Wraps a RandomAccessFile for reading little-endian binary headers, and offers static helpers for
 * INI-style text files and temporary file names. OpenFile must succeed before the seek and read
 * methods, which all work on the shared raf field until CloseFile releases it. I/O errors are
 * logged through ClsUtils.Write2ErrLog. Methods with a result then return a fallback value (-1, an
 * empty string, a default, false or null) instead of throwing. The INI writer relies on
 * CopyTextFile to snapshot the file before rewriting it, and GetPrivateProfileInt builds on the
 * string reader.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RtvFileTool
{
    //Variables
    public RandomAccessFile raf = null;

    /**
     * Looks up a key in a section, comparing both case-insensitively, and returns the trimmed text
     * after the first '=' of the first matching line. Returns lpDefault when the file, section or
     * key is missing or cannot be read. A section begins at any line starting with '[' whose start
     * matches [lpAppName], and ends at the next line starting with '['. Example: in section
     * [Main], the line Size = 10 with key size yields 10.
     */
    public static String GetPrivateProfileString(String lpAppName,String lpKeyName,String lpDefault,String lpFileName)
    {
        //Variables
        String lpResult = lpDefault;

        //Ini-Datei initialisieren, Datei lesen
        try (BufferedReader inStream = new BufferedReader(new FileReader(lpFileName)))
        {
            boolean bChapter = false;
            String szInput = null;
            // Built once in upper case, so each line needs only its own prefix upper-cased for
            // comparison.
            String szChapter = ("["+lpAppName+"]").toUpperCase();
            int nChapterLen = szChapter.length();
            String szKey = lpKeyName.toUpperCase();
            int nKeyLen;
            int nEqual;

            //Datei zeilenweise untersuchen
            while ((szInput = inStream.readLine()) != null)
            {
                //Eintrag abtrimmen
                szInput = szInput.trim();

                //Kapitelmarkierung suchen
                if (szInput.indexOf('[') == 0)
                {
                    //Wenn Laenge ausreichend -> Hauptkapitel suchen
                    if (szInput.length() >= nChapterLen)
                    {
                        // The comparison covers only a prefix, so a header line with extra text
                        // after the closing bracket still opens the section.
                        if (szInput.substring(0,nChapterLen).toUpperCase().compareTo(szChapter) == 0) bChapter = true;
                        else bChapter = false;
                    }
                    else bChapter = false;
                }

                //Wenn kein Kapitel oder Zeile ueberspringen
                if (bChapter == false) continue;

                //Keyvalue suchen
                nKeyLen = szKey.length();
                // The key must start the line, and the length check below rules out longer keys
                // with the same prefix. For key Path, the line PathExtra=1 passes here but fails
                // there, because PathExtra has 9 characters, not 4.
                if (szInput.length() >= nKeyLen && szInput.substring(0,nKeyLen).toUpperCase().compareTo(szKey) == 0)
                {
                    //Gleichheitszeichen suchen
                    nEqual = szInput.indexOf('=');
                    if (nEqual != -1)
                    {
                        //Key-Angabe muss vorliegen
                        if (szInput.substring(0,nEqual).trim().length() == nKeyLen)
                        {
                            //Wert ermitteln
                            lpResult = szInput.substring(nEqual+1).trim();
                            // The first match wins; later lines with the same key are ignored.
                            break;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.GetPrivateProfileString (IOException)",null,"Error reading "+lpFileName+": "+e.getMessage());
        }

        //Wert zurueckliefern
        return lpResult;
    }

    /**
     * Sets or removes lpKeyName in section [lpAppName]. It copies the file to temp_ini.ini in the
     * working directory and writes it back line by line. For an existing file, an empty lpString
     * drops the entry instead of writing one. Returns false when the copy of an existing file
     * fails or on an I/O error; a missing file is created with the section and entry.
     */
    public static boolean WritePrivateProfileString(String lpAppName,String lpKeyName,String lpString,String lpFileName)
    {
        //Ini-Datei initialisieren
        try
        {
            //Datei lesen
            String szInput;
            String szChapter;

            //Temporaere Kopie sichern
            if (CopyTextFile(lpFileName,"temp_ini.ini" )==true)
            {
                //Arbeitsdateien initialisieren
                BufferedReader inStream = new BufferedReader(new FileReader("temp_ini.ini"));
                BufferedWriter outStream = new BufferedWriter(new FileWriter(lpFileName));

                //Dateien kopieren
                int nState = 0;
                int nValueLen = lpString.length();
                szChapter = "["+lpAppName+"]";
                while ((szInput=inStream.readLine()) != null)
                {
                    //Leerzeilen auslassen
                    szInput = szInput.trim();
                    // Every line is written trimmed and blank lines are dropped, so the rewritten
                    // file loses indentation and empty lines.
                    if (szInput.length() > 0)
                    {
                        //Pruefung auf Zeilenende
                        if (nState != 2)
                        {
                            //Pruefung auf neuen Abschnitt
                            if (szInput.indexOf('[') == 0)
                            {
                                //Pruefung auf Erfolg
                                if (szInput.indexOf(szChapter) != -1) nState = 1;
                                else
                                {
                                    //Pruefen, ob vorher Eigenschaft gesetzt wurde
                                    if (nState == 1)
                                    {
                                        //Erfolgsanzeige aktualisieren
                                        nState = 2;

                                        //Value eintragen
                                        if( nValueLen > 0)
                                        {
                                            //Zeile schreiben
                                            outStream.write(lpKeyName+"="+lpString);
                                            outStream.newLine();
                                        }
                                    }
                                    else nState = 0;
                                }
                            }
                        }

                        //Bei entsprechendem Kapitel schreiben
                        if (nState == 1)
                        {
                            //Pruefen, ob Zeile geaendert werden soll: der Text vor '=' ist lpKeyName
                            if (szInput.split("=",2)[0].trim().equalsIgnoreCase(lpKeyName))
                            {
                                //Pruefen, ob Keyvalue-Eintrag vorliegt
                                if (szInput.indexOf('=') != -1)
                                {
                                    //Erfolgsanzeige aktualisieren
                                    nState = 2;

                                    //Value eintragen
                                    if( nValueLen > 0)
                                    {
                                        //Zeile schreiben
                                        outStream.write(lpKeyName+"="+lpString);
                                        outStream.newLine();
                                    }
                                }
                                else
                                {
                                    //Zeile schreiben
                                    outStream.write(szInput);
                                    outStream.newLine();
                                }
                            }
                            else
                            {
                                //Zeile schreiben
                                outStream.write(szInput);
                                outStream.newLine();
                            }
                        }
                        else
                        {
                            //Zeile schreiben
                            outStream.write(szInput);
                            outStream.newLine();
                        }
                    }
                }

                //Abschnitt anlegen, wenn noch nicht vorhanden
                if (nState != 2)
                {
                    //Abschnitt eintragen
                    outStream.write(szChapter);
                    outStream.newLine();

                    //Value eintragen
                    if( nValueLen > 0)
                    {
                        //Zeile schreiben
                        outStream.write(lpKeyName+"="+lpString);
                        outStream.newLine();
                    }
                }

                //Dateien schliessen
                inStream.close();
                outStream.close();

                //Temporaere Datei wieder loeschen
                (new File("temp_ini.ini")).delete();
            }
            else if ((new File(lpFileName)).exists())
            {
                //Kopie gescheitert: vorhandene Ini-Datei nicht ueberschreiben
                return false;
            }
            else
            {
                //Neue Ini-Datei anlegen
                BufferedWriter outStream = new BufferedWriter(new FileWriter(lpFileName));

                //Abschnitt eintragen
                szChapter = "["+lpAppName+"]";
                outStream.write(szChapter);
                outStream.newLine();

                //Value eintragen
                outStream.write(lpKeyName+"="+lpString);
                outStream.newLine();

                //Datei schliessen
                outStream.close();
            }
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.WritePrivateProfileString (IOException)",null,"Error reading "+lpFileName+": "+e.getMessage());
            return false;
        }

        //Ergebnis zurueckliefern
        return true;
    }

    /**
     * Reads the value as a string with an empty default and parses it as a decimal int. An empty,
     * missing or non-numeric value such as 4x returns nDefault.
     */
    public static int GetPrivateProfileInt(String lpAppName,String lpKeyName,int nDefault,String lpFileName)
    {
        //Wert auslesen
        String szValue = GetPrivateProfileString(lpAppName, lpKeyName, "", lpFileName);
        if (szValue.length() > 0)
        {
            try
            {
                //Zahlenwert zurueckliefern
                return Integer.parseInt(szValue);
            }
            catch (NumberFormatException e)
            {
                //Nicht formatierter Wert -> Defaultwert zurueckliefern
                return nDefault;
            }
        }
        else return nDefault;
    }

    /**
     * Reserves a unique name with prefix rtv and suffix szExt, then deletes the file and returns
     * only its path, or null when creation fails.
     */
    public static String CreateExternTempFile(String szPath, String szExt)
    {
        try
        {
            File f;
            //f contains an automatically generated path
            if (szPath==null)
            {
                // With a null szPath the JVM's default temp directory is used; a null szExt gives
                // the suffix .tmp.
                f = File.createTempFile("rtv",szExt);
                szPath = f.getPath();
                f.delete();
            }
            else
            {
                f = File.createTempFile("rtv",szExt,new File(szPath));
                szPath = f.getPath();
                f.delete();
            }

            //f is deleted immediately
            return szPath;
        }
        catch (IOException io)
        {
            //Temporaere Datei konnte nicht erzeugt werden
            ClsUtils.Write2ErrLog("RtvFileTool.CreateExternTempFile (IOException)",null,io.getMessage());
            return null;
        }
    }

    /**
     * Opens szFileName with a RandomAccessFile mode such as r or rw and stores it in raf. On
     * failure it logs, returns false and leaves raf as it was.
     */
    public boolean OpenFile(String szFileName,String szAttribute)
    {
        //Ergebnis mitschicken
        boolean blResult = false;

        //Datei oeffnen
        try
        {
            raf  = new RandomAccessFile(new File(szFileName),szAttribute);
            blResult= true;
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.OpenFile (IOException)",null,e.getMessage());
        }

        //Erfolgsanzeige
        return blResult;
    }

    /**
     * Does nothing when no file was ever opened. raf is not reset, so after closing it still
     * refers to the closed file.
     */
    public void CloseFile()
    {
        //Datei schliessen
        try
        {
            //Datei darf nicht leer sein
            if (raf != null) raf.close();
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.CloseFile (IOException)",null,e.getMessage());
        }
    }

    /**
     * Returns the open handle, which InitDocument passes to the table loaders; reads through it
     * move the same file pointer the read methods use.
     */
    public RandomAccessFile GetRandomAccessFile()
    {
        return raf;
    }

    /**
     * Absolute seek; a failure is only logged, and the caller is not told.
     */
    public void Seek2NextPos(long lNewPos)
    {
        //Zu neuer Position springen
        try {raf.seek(lNewPos);}
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.Seek2NextPos (IOException)",null,e.getMessage());
        }
    }

    /**
     * Returns -1 on error, which cannot be a real file position.
     */
    public long GetCurrentPos()
    {
        //Position in der Datei ermitteln
        try {return raf.getFilePointer();}
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.GetCurrentPos (IOException)",null,e.getMessage());
            return -1;
        }
    }

    /**
     * skipBytes may skip fewer bytes near the end of the file, and its count is discarded.
     */
    public void SkipNextPos(int nSkip)
    {
        //Zu neuer Position springen
        try {raf.skipBytes(nSkip);}
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.SkipNextPos (IOException)",null,e.getMessage());
        }
    }

    /**
     * Reads nReadLen bytes and returns all but the last, as for a zero-terminated field: nReadLen
     * 5 gives a 4-character string, and 0 gives an empty one. The bytes are decoded with the
     * platform default charset, and the number of bytes actually read is not checked.
     */
    public String Read8Bit2String(int nReadLen)
    {
        //Byte-Feld lesen
        try
        {
            byte[] pbArray = new byte[nReadLen];
            raf.read(pbArray);
            return new String(pbArray,0,Math.max(nReadLen-1,0));
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.Read8Bit2String (IOException)",null,e.getMessage());
            return "";
        }
    }

    /**
     * Returns 0 to 255, or -1 at end of file or on error.
     */
    public int Read8Bit2Number()
    {
        //Byte-Feld lesen
        try {return raf.readUnsignedByte();}
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.Read8Bit2Number (IOException)",null,e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the next two bytes as a little-endian value from 0 to 65535, or -1 on error.
     */
    public int Read16Bit2Number()
    {
        //Byte-Feld lesen
        try
        {
            //HiLow-Reihenfolge beachten
            int nHiVal;
            int nLowVal;
            // readUnsignedShort reads big-endian, so the bytes are swapped. The bytes 34 12 give
            // 0x3412, then 0x12 shifted left 8 plus 0x34 makes 0x1234.
            nLowVal = raf.readUnsignedShort();
            nHiVal = (nLowVal&0xFF) << 8;
            return nHiVal + (nLowVal>>8);
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.Read16Bit2Number (IOException)",null,e.getMessage());
            return -1;
        }
    }

    /**
     * Reads three bytes little-endian. The bytes 01 02 03 give 0x0201 from the first pair plus
     * 0x03 shifted left 16, which is 0x030201; the result is -1 on error.
     */
    public int Read24Bit2Number()
    {
        //Byte-Feld lesen
        int nInput = -1;
        try
        {
            //HiLow-Reihenfolge beachten
            int nHiVal;
            int nLowVal;
            int nShiftVal;
            nLowVal = raf.readUnsignedShort();
            nHiVal = (nLowVal&0xFF) << 8;
            nInput = nHiVal + (nLowVal>>8);

            //Short3-Wert lesen
            nShiftVal = raf.readUnsignedByte();
            nInput += (nShiftVal << 16);
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.Read24Bit2Number (IOException)",null,e.getMessage());
            nInput = -1;
        }

        //Ergebnis zurueckliefern
        return nInput;
    }

    /**
     * Reads two little-endian 16-bit halves, low half first. The bytes 78 56 34 12 give 0x5678 +
     * (0x1234 << 16) = 0x12345678.
     */
    public int Read32Bit2Number()
    {
        //Byte-Feld lesen
        int nInput = -1;
        try
        {
            //HiLow-Reihenfolge beachten
            int nHiVal;
            int nLowVal;
            int nShiftVal;
            nLowVal = raf.readUnsignedShort();
            nHiVal = (nLowVal&0xFF) << 8;
            nInput = nHiVal + (nLowVal>>8);

            //Long-Wert lesen
            nLowVal = raf.readUnsignedShort();
            nHiVal = (nLowVal&0xFF) << 8;
            nShiftVal = nHiVal + (nLowVal>>8);
            nInput += (nShiftVal << 16);
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.Read32Bit2Number (IOException)",null,e.getMessage());
            nInput = -1;
        }

        //Ergebnis zurueckliefern
        return nInput;
    }

    /**
     * Copies szFrom line by line and ends each line with PubTools.szNewLine, whatever the original
     * line endings were. Returns false when the source is absent or on an I/O error.
     */
    public static boolean CopyTextFile(String szFrom, String szTo)
    {
        try
        {
            //Quelldatei pruefen
            if ((new File(szFrom)).exists())
            {

                String szText;
                BufferedReader inStream = new BufferedReader(new FileReader(szFrom));
                //im Zeichensatz schreiben, mit dem gelesen wird
                BufferedWriter outStream = new BufferedWriter(new FileWriter(szTo));

                //Datei kopieren
                while ((szText=inStream.readLine()) != null)
                {
                    outStream.write(szText);
                    outStream.write(PubTools.szNewLine);
                }

                //Dateien schliessen
                outStream.close();
                inStream.close();

                //Informieren, dass Datei kopiert wurde
                return true;
            }
            else return false;
        }
        catch (IOException e)
        {
            //Fehler protokollieren
            ClsUtils.Write2ErrLog("RtvFileTool.CopyTextFile (IOException)",null,"Error reading "+szFrom+": "+e.getMessage());
            return false;
        }
    }
}
