package WelroRel;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 *  Diese Klasse enthält verschiedene Serverfunktionen
 */
public class ClsSrvUtils
{
    /**
     * error log file name
     */
    public   static String szErrLogFileName = "srverror.log";

    /**
     * new line separator for differnet operating systems
     */
    public   static String szNewLine   = System.getProperty ("line.separator");


    /**
     * new line separator for differnet operating systems (characters array)
     */
    public   static char[] pszNewLine  = szNewLine.toCharArray ();


    /**
     *
     * Liest die GET und POST Parametern aus dem Request-Objekt.
     *
     * @param request Servlet request
     *
     * @return Hasttable mit den CGI-Parameter
     */
    public static Hashtable <String, String> GetCGIParams(HttpServletRequest request)
    {
        Hashtable<String, String>  cgiParams = new Hashtable<String, String> ();
        Enumeration<String>     outer = request.getParameterNames();
        String                  name;
        String                  value;

        while (outer.hasMoreElements())
        {
            name = outer.nextElement();
            // For a parameter sent several times, getParameter returns only the first value.
            value = request.getParameter(name);

            // der Container hat Namen und Werte bereits dekodiert
            cgiParams.put(name, value);
        }
        return cgiParams;
    }

    /**
     *
     * Liest der ServletContext Name von ServletConfig-Objekt oder erstellt diese
     *
     * @param config Servlet config
     *
     * @return  Context name
     */
    public static String GetServletContextName(ServletConfig config)
    {
        int     nLSepPos;
        String  szCurDir;

        // A non-empty "Context" init parameter is returned unchanged, without adding a leading
        // "/".
        String szContext = config.getInitParameter("Context");
        if (szContext == null || szContext.length() == 0)
        {
            szCurDir    = config.getServletContext().getRealPath ("");
            // A trailing separator is removed first, so lastIndexOf finds the separator before the
            // last directory. Example: "/opt/web/app/" gives "/app".
            if(szCurDir.charAt(szCurDir.length() - 1) == File.separator.charAt(0))
            {
                szCurDir = szCurDir.substring (0, szCurDir.length() - 1);
            }
            nLSepPos    = szCurDir.lastIndexOf (File.separator);
            // A separator only at index 0, or none at all, yields the root context "".
            if(nLSepPos > 0)
            {
                szContext = "/" + szCurDir.substring (nLSepPos + 1, szCurDir.length());
            }
            else
            {
                szContext = "";  // Root Level
            }
        }
        return szContext;
    }

    /**
     *
     * Liest alle initparameter von ServletConfig und ServletContext Objekte
     * und fügt diese mit den Context Parameter zusammen. Alle doppelte
     * Parameterne werden vom die Context Parameterne überschrieben.
     *
     * @param config Servlet config
     *
     * @return Hasttable von String mit den Parametern: in Key Feld steht der Name
     *         des Parameter; in Value so steht seinen Wert.
     */
    public static Hashtable <String, String> GetServletParams(ServletConfig config)
    {
        Hashtable <String, String> named = new Hashtable <String, String> ();
        Enumeration<String> params;
        Enumeration<String> params1;
        String         key;

        // A null config yields an empty table.
        if(config != null)
        {
            if((params = config.getInitParameterNames ()) != null)
            {
                while(params.hasMoreElements())
                {
                    key = params.nextElement();
                    named.put(key, config.getInitParameter(key));
                }
            }

            ServletContext context = config.getServletContext();

            if(context != null)
            {
                if((params1 = context.getInitParameterNames ()) != null)
                {
                    while(params1.hasMoreElements())
                    {
                        key = params1.nextElement();
                        named.put(key, context.getInitParameter(key));
                    }
                }
            }
        }

        return named;
    }


    /**
     * Liefert den Tag/Zeit Information in Format: "WWWMMMDDHHMMSS"
     *
     * @return Tag/Zeit Information in Format: "WWWMMMDDHHMMSS"
     */
    public static String GetDayTimeFileFormat()
    {
        StringBuffer    szBuffer = new StringBuffer ();
        String          szToken;
        int             nIdx;

        synchronized (szBuffer)
        {
            Date clDate = new Date ();
            // Date.toString has the fixed English form "EEE MMM dd HH:mm:ss zzz yyyy" regardless
            // of locale. The first four tokens are kept and the colons are removed from the time,
            // so the zone and the year are dropped.
            StringTokenizer st = new StringTokenizer (clDate.toString());
            nIdx = 1;
            while (st.hasMoreTokens() && (nIdx < 5))
            {
                szToken = st.nextToken();
                if (nIdx == 4)
                {
                    for(int i = 0; i < szToken.length(); i++)
                    {
                        if ( szToken.charAt(i) != ':')
                        {
                            szBuffer.append(szToken.charAt(i));
                        }
                    }
                }
                else
                {
                    szBuffer.append (szToken);
                }
                nIdx++;
            }
        }
        return szBuffer.toString();
    }


    /**
     *
     * Dekodiert die mit URLEncode encodierte Strings
     *
     * @param pszData Data Array
     *
     * @return Dekodiertes String
     */
    public static String UrlDecode(char[] pszData)
    {
        int     nLen = pszData.length;
        char[]  pszRes =new char[nLen];
        int     nResIdx = 0;

        for (int i = 0; i < nLen; i++)
        {
            char cCurChar = pszData[i];

            switch (cCurChar)
            {
            case '+':
                pszRes [nResIdx++] = ' ';
                break;

            case '%':
                try
                {
                    // Each "%XX" consumes three input chars and yields one char with that hex
                    // code, so the result is never longer than the input and nLen chars are
                    // enough. Multi-byte sequences are not combined: every escape becomes its own
                    // char. Example: "a%41+b" becomes "aA b".
                    pszRes [nResIdx] = (char) Integer.parseInt(String.valueOf (pszData, i + 1, 2), 16);
                    i += 2;
                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    // kein gueltiges %XX: das Zeichen bleibt stehen
                    ClsUtils.Write2ErrLog("ClsSrvUtils.UrlDecode (NumberFormatException)", null, e.getMessage());
                    // For an invalid or truncated escape such as "%zz" or a trailing "%4", the '%'
                    // is kept and i is not advanced. The following chars are then copied as
                    // ordinary chars.
                    pszRes [nResIdx] = cCurChar;
                }
                nResIdx++;
                break;

            default:
                pszRes[nResIdx++] = cCurChar;
                break;
            }
        }

        return String.valueOf (pszRes, 0, nResIdx);
    }
}
