/*
 * Static helper routines: byte-wise file comparison and copying, zipping and deleting files,
 * appending semicolon-separated entries to log files, and string conversions such as umlaut
 * transliteration, entity escaping and separator replacement. GetStringParam, SplitStringParam,
 * SplitStringParamEx and SplitStringParamMax share one scan: characters are buffered per field,
 * and a quote character toggles an inside-quotes state that suppresses splitting. A space
 * separator skips empty fields, while any other separator keeps them. SplitStringLinesEx uses the
 * same quote handling to split at line breaks. The only shared state is static: szErrLogFileName,
 * which Write2ErrLog and the ZipFile error path reach through Write2Log, and the line separator
 * fields that SplitStringLinesEx reads.
 */
package WelroRel;

import RallaZa.RtvFileTool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class: ClsUtils
 * Hilfsroutinen
 *
 */
public class ClsUtils
{
    /**
     * Relative name, so it resolves against the process working directory. Write2ErrLog appends
     * every entry here, including the failure record ZipFile writes. The field is public and
     * non-final, so assigning it redirects all later error output.
     */
    public static String szErrLogFileName="srverror.log";

    //compareFile: Prüfen ob zwei Dateien den gleichen Inhalt haben
    public static boolean compareFile(String szSrcFile, String szDestFile)
    {
        // Returns true only when both files exist, have equal length and match byte for byte.
        // Every failure, including a missing or unreadable source, is printed to stdout and
        // answered with false rather than thrown.
        try
        {
            // A missing destination is answered before any file is opened, so callers can treat
            // false as "destination differs or is absent".
            if (new File(szDestFile).exists()==false)
                return false;

            // Two 6144-byte buffers are used and the files are compared block by block, so memory
            // use stays fixed whatever the file size.
            byte rgb1[] = new byte[3072*2], rgb2[] = new byte[3072*2];
            RandomAccessFile raf1 = null;
            RandomAccessFile raf2 = null;
            try
            {
                raf1 = new RandomAccessFile(szSrcFile, "r");
                raf2 = new RandomAccessFile(szDestFile, "r");

                long lFileSize=raf1.length();
                long llNextBlockSeekPos=0;
                // Different lengths settle the answer at once: bReturn starts false and the loop
                // body never runs. Two empty files skip the loop with bReturn still true.
                boolean bReturn=(lFileSize==raf2.length());
                int nBytesRead1, nBytesRead2;
                // Both files are read in lockstep. The loop ends at the source length or at the
                // first mismatch, whichever comes first.
                while (llNextBlockSeekPos<lFileSize && bReturn)
                {
                    nBytesRead1 = raf1.read(rgb1);
                    nBytesRead2 = raf2.read(rgb2);
                    if (nBytesRead1>3072*2 || nBytesRead2>3072*2)
                        break;
                    // The files have equal length, so differing read counts mean the blocks no
                    // longer line up, and that counts as a difference.
                    if (nBytesRead1 != nBytesRead2)
                        bReturn = false;
                    else
                    {
                        // Only the first nBytesRead1 bytes are valid; the rest of each buffer
                        // still holds data from the previous block.
                        for (int i = 0; i < nBytesRead1; i++)
                        {
                            if (rgb1[i] != rgb2[i])
                            {
                                bReturn=false;
                                break;
                            }
                        }
                    }
                    // The position advances by the bytes actually read. A 10000-byte file takes
                    // two passes, 6144 and then 3856, which reaches 10000 and ends the loop.
                    llNextBlockSeekPos+=nBytesRead1;
                }
                // Closing and nulling on the success path keeps the IOException handler from
                // closing the same handle a second time.
                raf1.close();
                raf1=null;
                raf2.close();
                raf2=null;

                return bReturn;
            }
            catch (IOException lFnfException)
            {
                // Only the handles that were actually opened are closed here. If close itself
                // throws, the outer catch prints that exception and still returns false.
                System.out.println("compareFile IOException: " + lFnfException.toString());
                if (raf1 != null)
                    raf1.close();
                if (raf2 != null)
                    raf2.close();
                return false;
            }
        }
        catch (Exception lException)
        {
            System.out.println("compareFile Exception: " + lException.toString());
            return false;
        }
    }

    //copyFile: Kopieren einer Datei
    public static boolean copyFile(String szSrcFile, String szDestFile)
    {
        // Copies through RandomAccessFile in 6144-byte blocks. Returns true on success; on any I/O
        // error it prints the exception to stdout and returns false.
        try
        {
            byte rgb[] = new byte[3072*2];
            RandomAccessFile raf1 = null;
            RandomAccessFile raf2 = null;
            try
            {
                raf1 = new RandomAccessFile(szSrcFile, "r");
                // Mode "rw" creates the destination if needed but does not truncate an existing
                // file, which is why the length is set explicitly after copying.
                raf2 = new RandomAccessFile(szDestFile, "rw");

                long lFileSize=raf1.length();
                long llNextBlockSeekPos=0;
                int nBytesRead;
                while (llNextBlockSeekPos<lFileSize)
                {
                    nBytesRead = raf1.read(rgb);
                    if (nBytesRead>3072*2)
                        break;
                    // Only the bytes actually read are written, so a short final block does not
                    // carry stale buffer content.
                    raf2.write(rgb,0,nBytesRead);
                    llNextBlockSeekPos+=3072*2;
                }
                // Cuts the destination to the source size, removing any tail left from a longer
                // earlier file. An empty source leaves an empty destination.
                raf2.setLength(lFileSize);
                raf1.close();
                raf1=null;
                raf2.close();
                raf2=null;

                return true;
            }
            catch (IOException lFnfException)
            {
                System.out.println("copyFile IOException: " + lFnfException.toString());
                if (raf1 != null)
                    raf1.close();
                if (raf2 != null)
                    raf2.close();
                return false;
            }
        }
        catch (Exception lException)
        {
            System.out.println("copyFile Exception: " + lException.toString());
            return false;
        }
    }

    /* Verarbeitet die Ini Daten -> Erstellt die Namen der Datenbank files */
    public static String GetDbFileInfo(String szIniFileName)
    {
        /* Name der CSV Info Datei  */
        String szCsvFile=RtvFileTool.GetPrivateProfileString("PATH","geoclient","",szIniFileName);
        // Two lookups are chained. The ini file's PATH/geoclient entry names a second profile
        // file, and that file's MULTI_ODARS/CheckFile entry names the check file. An empty result
        // at either step yields an empty string.
        if (szCsvFile.length()>0)
        {
            /* Name der Check Datei, Bezeichnung in der CSV Datei eintragen  */
            szCsvFile=RtvFileTool.GetPrivateProfileString("MULTI_ODARS","CheckFile","",szCsvFile);
            if (szCsvFile.length()>0)
            {
                /* Verarbeite Datum für die DB Info */
                File fCheckFile=new File(szCsvFile);
                /* Monat und Jahr der Check Datei  */
                SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
                // Formats the check file's modification time as the full month name plus a
                // four-digit year, in the JVM's default locale. File.lastModified gives 0 for a
                // file that does not exist, so in that case the epoch's month and year come back
                // rather than an empty string.
                return sdf.format(new Date(fCheckFile.lastModified()));
            }
            else
                return "";
        }
        else
            return "";
    }


    /* Konvertiere den String in das entsprechende einfache ASCII Format -> Ersetzte deutsche Umlaute */
    public static String ConvertSimpleFileName(char[] pszFileName)
    {
        // Each umlaut becomes two ASCII letters and every other character is copied unchanged, so
        // the result is never shorter than the input. ß always maps to uppercase "SS", so "Größe"
        // becomes "GroeSSe".
        StringBuffer szSimple=new StringBuffer();
        for (int i=0;i<pszFileName.length;i++)
        {
            if (pszFileName[i]=='\u00f6') //ö
                szSimple.append("oe");
            else if (pszFileName[i]=='\u00e4') //ä
                szSimple.append("ae");
            else if (pszFileName[i]=='\u00fc') //ü
                szSimple.append("ue");
            else if (pszFileName[i]=='\u00d6') //Ö
                szSimple.append("OE");
            else if (pszFileName[i]=='\u00c4') //Ä
                szSimple.append("AE");
            else if (pszFileName[i]=='\u00dc') //Ü
                szSimple.append("UE");
            else if (pszFileName[i]=='\u00df') //ß
                szSimple.append("SS");
            else
                szSimple.append(pszFileName[i]);
        }
        return  szSimple.toString();
    }


    /* Kleiner XML Parser -> Wandelt großgeschriebene Entities (&LT;, &GT;, &AMP;, &QUOT;, &APOS;) in Kleinschreibung */
    public static String ConvertUpperXMLTag(String szLine)
    {
        /* Vorkommen bearbeiten */
        int nPos;

        /* Konstanten mit Ersetzungen */
        final String szIsTag[]    =new String[]{"&LT;", "&GT;", "&AMP;", "&QUOT;", "&APOS;"};
        // The three arrays are parallel. Index i pairs an uppercase entity with its lowercase
        // form, and nCutLen[i] equals the length of szIsTag[i], which is used to skip past the
        // matched text.
        final String szReplaceTag[]=new String[]{"&lt;","&gt;","&amp;", "&quot;", "&apos;"};
        final int nCutLen[]=new int[]{4, 4, 5, 6, 6};

        /* Ersetzungen durchführen */
        for (int i=0;i<5;i++)
        {
            // Each search restarts at the beginning of the updated line. This terminates because a
            // lowercase replacement never matches the uppercase pattern. "a&LT;b&LT;" takes two
            // rounds for index 0 and becomes "a&lt;b&lt;". Matching is case-sensitive, so mixed
            // forms such as "&Lt;" are left as they are.
            nPos=szLine.indexOf(szIsTag[i]);
            while (nPos>=0)
            {
                szLine=szLine.substring(0,nPos)+ szReplaceTag[i] +szLine.substring(nPos+ nCutLen[i]);
                nPos=szLine.indexOf(szIsTag[i]);
            }
        }
        return  szLine;
    }


    /* Unterverzeichnis aus Pfad lesen */
    public static String GetDir(String szPathFile)
    {
        /* Unterverzeichnis aus Pfad lesen */
        int nPos=szPathFile.lastIndexOf(File.separatorChar);
        // The platform separator is searched first. '/' is tried only when the platform separator
        // does not occur at all, so on Windows "C:\a/b\c.txt" is cut at the last backslash.
        if (nPos<0)
            nPos=szPathFile.lastIndexOf("/");
        // The directory keeps its trailing separator: "/data/in/x.csv" gives "/data/in/". When the
        // separator is at index 0 or absent, the input is returned unchanged, so both "/x.csv" and
        // "x.csv" come back as they are.
        if (nPos>0)
            return szPathFile.substring(0,nPos+1);
        else
            return szPathFile;
    }

    /* Ersetze Backslash mit Slash */
    public static String ReplaceFileSeparator(char[] pszFileName)
    {
        /* Lokale Variable */
        StringBuffer szWinSep=new StringBuffer();
        // Every backslash becomes a forward slash and all other characters are kept, so
        // "C:\a\b.txt" gives "C:/a/b.txt".
        for (int i=0;i<pszFileName.length;i++)
        {
            if (pszFileName[i]=='\\') //&#92;
                szWinSep.append("/"); //&#47;
            else
                szWinSep.append(pszFileName[i]);
        }
        return  szWinSep.toString();
    }

    /* Fehlenden Backslash in Pfad einfügen */
    public static String AddBackslash(String szPath)
    {
        /* Backslash am Ende anfügen */
        char cLastSign=szPath.charAt(szPath.length()-1);
        // Requires a non-empty path, because the last character is read with charAt(length-1).
        // Only the platform separator is checked, so on Windows a path ending in '/' still gets a
        // backslash appended.
        if (cLastSign!=File.separatorChar)
            szPath+=File.separator;
        return szPath;
    }

    /* Fehler in Logdatei schreiben */
    public static void Write2ErrLog(String szHeader, String szDescription, String szErrMsg)
    {
        // Builds "header;description;message" and hands it to Write2Log, which prefixes date and
        // time. Each error line therefore carries five semicolon-separated fields.
        StringBuffer szErrorMsg=new StringBuffer();
        szErrorMsg.append(szHeader);
        szErrorMsg.append(";");
        // A null description is replaced by the text PubTools.GetCatchMessage returns for the key
        // "PROG_ERR", so the second field is still filled.
        if (szDescription==null)
            szDescription=PubTools.GetCatchMessage("PROG_ERR");
        szErrorMsg.append(szDescription);
        szErrorMsg.append(";");
        szErrorMsg.append(szErrMsg);
        Write2Log(szErrLogFileName,szErrorMsg.toString());
    }

    /* Log Einträge schreiben */
    public static void Write2Log(String szFileName, String szMsg)
    {
        try
        {
            // An empty file name turns logging off for that call without error. A null name throws
            // a NullPointerException, which the IOException handler below does not catch.
            if (szFileName.length()>0)
            {
                /* Aktuelle Zeit */
                 Date dtNow = new Date();
                /* Formatiere den String mit dem Log Eintrag */
                StringBuffer szBuildMsg=new StringBuffer();
                // Date and time are taken from the same Date object, so both fields describe one
                // instant. German medium styles make the format independent of the JVM's default
                // locale.
                szBuildMsg.append(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(dtNow));
                szBuildMsg.append(";");
                szBuildMsg.append(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMANY).format(dtNow));
                szBuildMsg.append(";");
                szBuildMsg.append(szMsg);
                // Lines end in CR LF on every platform, independent of the system line separator.
                szBuildMsg.append("\r\n");
                // The file is opened in append mode and closed by try-with-resources after each
                // entry, so no handle is held between calls. "8859_1" is Java's alias for
                // ISO-8859-1, so the log is Latin-1 encoded.
                try (BufferedWriter out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(szFileName,true),"8859_1")))
                {
                    out.write(szBuildMsg.toString());
                }
            }
        }
        catch (IOException e)
        {
            // Logging failures go only to stderr and are not propagated, so a log problem does not
            // interrupt the caller.
            System.err.println("ClsUtils::Write2Log: " + e.getMessage());
        }
    }

    /* Datenverzeichnisse auf Plausibilität prüfen */
    public static int CheckDirs(String szDirectory[], StringBuffer szErrorInfo)
    {
        // Returns 0 when every entry is non-empty and names an existing, readable and writable
        // directory. Otherwise it returns the code of the last problem found: 1 for an empty
        // entry, 4 for missing, 3 for not readable, 2 for not writable. Later findings overwrite
        // earlier ones, so {"", "/missing"} yields 4 while {"/missing", ""} yields 1, and a valid
        // later directory does not reset the code.
        int nError=0;
        for (int i=0;i<szDirectory.length;i++)
        {
            if (szDirectory[i].length()>0)
            {
                File dir = new File(szDirectory[i]);
                if (!dir.exists())
                {
                    // Each problem with a named directory appends one CR LF terminated line to
                    // szErrorInfo. An empty entry sets code 1 but adds no text.
                    szErrorInfo.append("-> Das Verzeichnis: ").append(szDirectory[i]).append(" existiert nicht!\r\n");
                    nError=4;
                }
                else
                {
                    if (!dir.canRead())
                    {
                        szErrorInfo.append("-> Das Verzeichnis: ").append(szDirectory[i]).append(" ist nicht lesbar!\r\n");
                        nError=3;
                    }
                    // The read and write checks are independent, so a directory that is neither
                    // readable nor writable gets both messages and ends with code 2.
                    if (!dir.canWrite())
                    {
                        szErrorInfo.append("-> Das Verzeichnis: ").append(szDirectory[i]).append(" ist nicht beschreibbar!\r\n");
                        nError=2;
                    }
                }
            }
            else
                nError=1; /* nicht zugewiesen */
        }
        return nError;
    }

    /* Zip Datei erstellen */
    public static boolean ZipFile(Vector<String> szFileNames,String szZipFileName)
    {
        // Writes every listed file into a new archive at szZipFileName, in list order, copying
        // through one shared 1024-byte buffer. Any IOException is written to the error log and to
        // stdout and answered with false.
        try {
            String szTmpName;
            int nTmpPos;

            //create a ZipOutputStream to zip the data to
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(szZipFileName));

            // copy in chunks of 1K.
            int CHUNK_SIZE = 1024;
            byte[] rgbyBuffer = new byte[CHUNK_SIZE];

            int nByteCount;

            //now iterate through each file to add to file to zip
            for (int i = 0; i <szFileNames.size(); i++)
            {
                //now associate a new zip entry with this file
                String szFileName = szFileNames.elementAt(i);

                FileInputStream streamZipSrc = new FileInputStream(szFileName);

                // Entries are stored under the bare file name: the part after the last platform
                // separator, or after the last '/' if the platform separator is absent. Two files
                // with the same name in different directories give duplicate entry names.
                // ZipOutputStream rejects those with a ZipException, an IOException, so the method
                // ends with false.
                nTmpPos=szFileName.lastIndexOf(File.separator);
                if (nTmpPos<0)
                    nTmpPos=szFileName.lastIndexOf("/");
                // A separator at index 0 is not cut, so "/a.txt" keeps its leading slash in the
                // entry name.
                if (nTmpPos>0)
                {
                    szTmpName = szFileName.substring(nTmpPos+1);
                    ZipEntry zipAdd = new ZipEntry(szTmpName);
                    zos.putNextEntry(zipAdd);
                }
                else
                {
                    ZipEntry zipAdd = new ZipEntry(szFileName);
                    zos.putNextEntry(zipAdd);
                }

                //Transfer bytes from the source file to the zip file
                while((nByteCount = streamZipSrc.read(rgbyBuffer)) > 0) {
                    zos.write(rgbyBuffer, 0, nByteCount);
                }

                //Close the current entry to be able to process the next entry.
                zos.closeEntry();

                //close the source file
                streamZipSrc.close();
            }
            //close the zip file stream
            zos.close();
            return true;
        }
        catch(IOException io)
        {
            Write2ErrLog("ClsUtils.ZipFile (IOException)",null,io.getMessage());
            System.out.println(io.getMessage());
            return false;
        }
    }

    /* Datei löschen */
    public static void DeleteFile(String szFileName)
    {
        File tmpFile=new File(szFileName);
        // The boolean result of delete is discarded, so a missing or undeletable file passes
        // without notice.
        tmpFile.delete();
    }

    // Holt den Parameter nNr aus der Zeile rgcParamLine
    // Dabei kann er durch zwei cFquote eingeschlossen sein, muss aber nicht
    // Eingabe:
    // rgcParamLine: Parameterzeile die Übergeben wurde (Zeichen wobei Paramter abgegrenzt sind)
    // cFquote: Anführungszeichen um einen Parameter (zb ")
    // cSep: Trennzeichen zweier Parameter (zb ,)
    // bTesteCFquote: wenn true wird cFquote nicht in den Parameter übernommen
    // nNr: Zu holender Parameter in der Zeile (ab 0)
    // Ausgabe:
    // String oder leer
    public static String GetStringParam(char[] rgcParamLine,char cFquote,char cSep,boolean bTesteCFquote,int nNr)
    {
        int nParamNr;
        int nParamPos;
        boolean bFirstOpenQuote;
        char[] pszOutBuffer;
        String szOutBuffer;
        char cParamZeichen;
        try
        {
            // Scans the line once, collecting the current field in pszOutBuffer. nParamNr counts
            // finished fields and starts at -1, so the first separator completes field 0. The
            // field is returned trimmed as soon as field nNr is complete; if nNr is never reached,
            // or is negative, the result is empty.
            nParamPos= 0;
            nParamNr = -1;
            bFirstOpenQuote=false;
            // The buffer is as long as the whole line, because one field can hold at most every
            // input character.
            pszOutBuffer=new char[rgcParamLine.length];
            for (int i=0;i< rgcParamLine.length;i++)
            {
                cParamZeichen= rgcParamLine[i];
                // Every quote character flips the inside-quotes state. When bTesteCFquote is true
                // the quote is dropped from the field; otherwise it is kept as ordinary text.
                if (cParamZeichen==cFquote)
                {
                    bFirstOpenQuote=!bFirstOpenQuote;
                    if (bTesteCFquote== false)
                    {
                        pszOutBuffer[nParamPos]=cFquote;
                        nParamPos++;
                    }
                }
                else
                {
                    if (cParamZeichen==cSep)
                    {
                        // Separators inside quotes become part of the field. With ',' and '"', the
                        // line x,"a,b",y and nNr 1 give a,b when bTesteCFquote is true, or "a,b"
                        // with quotes when it is false.
                        if (bFirstOpenQuote==false)
                        {
                            // With a space separator, a run of spaces counts as one break and
                            // leading spaces are ignored, because only a non-empty buffer ends a
                            // field. Any other separator counts empty fields, so in "a,,b" field 1
                            // is "". For "a,b,c" with nNr 1, the first ',' makes nParamNr 0 and
                            // clears the buffer; the second makes it 1, which matches, and "b" is
                            // returned.
                            if (cSep==' ')
                            {
                                if (nParamPos>0)
                                    nParamNr++;
                            }
                            else
                                nParamNr++;
                            /* Nächste Parameterposition ermittelt */
                            if (nParamNr== nNr)
                            {
                                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                return szOutBuffer.trim();
                            }
                            else
                                nParamPos= 0;
                        }
                        else
                        {
                            pszOutBuffer[nParamPos++]=cSep;
                        }
                    }
                    else
                    {
                        pszOutBuffer[nParamPos++]=cParamZeichen;
                    }
                }
            }
            // The last field has no trailing separator, so the same counting rule is applied once
            // more after the loop. "a,b,c" with nNr 2 is answered here with "c".
            if (cSep==' ')
            {
                if (nParamPos>0)
                    nParamNr++;
            }
            else
                nParamNr++;
            if (nParamNr== nNr)
            {
                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                return szOutBuffer.trim();
            }
            else
                return "";
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            return "";
        }
    }

    /* Parameter String der durch Hochkommata getrennt wurde aufsplitten
    bTesteCFquote - wenn TRUE dann wird ' oder " für Begin String ausgeblendet
                                             -> damit fälschlich durch Hochkommata erkannte Zeichen nicht ausgewertet werden  */
    public static int SplitStringParam(char[] rgcParamLine,
                                       char cFquote,
                                       char cSep,
                                       boolean bTesteCFquote,
                                       String[] szParams)
    {
        // nParamNr holds the index of the last stored field. Fields go into szParams from index 0,
        // and the normal result is nParamNr+1. If szParams is too short, the overflowing
        // assignment throws before nParamNr is incremented, and the handler returns nParamNr.
        int nParamNr = -1;
        int nParamPos;
        boolean bFirstOpenQuote;
        char[] pszOutBuffer;
        String szOutBuffer;
        char cParamZeichen;
        try
        {
            nParamPos= 0;
            bFirstOpenQuote=false;
            // One buffer as long as the line is reused for every field, because nParamPos is reset
            // after each stored field.
            pszOutBuffer=new char[rgcParamLine.length];
            for (int i=0;i< rgcParamLine.length;i++)
            {
                cParamZeichen= rgcParamLine[i];
                // Quote handling is the same as in GetStringParam: each quote toggles the state
                // and is kept only when bTesteCFquote is false.
                if (cParamZeichen==cFquote)
                {
                    bFirstOpenQuote=!bFirstOpenQuote;
                    if (bTesteCFquote== false)
                    {
                        pszOutBuffer[nParamPos]=cFquote;
                        nParamPos++;
                    }
                }
                else
                {
                    if (cParamZeichen==cSep)
                    {
                        if (bFirstOpenQuote==false)
                        {
                            // A space separator stores only non-empty fields; any other separator
                            // stores every field, trimmed. With ',' the line "a,,b" fills "a", "",
                            // "b" and returns 3.
                            if (cSep==' ')
                            {
                                if (nParamPos>0)
                                {
                                    szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                    szParams[nParamNr+1]= szOutBuffer.trim();
                                    nParamNr++;
                                }
                            }
                            else
                            {
                                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                szParams[nParamNr+1]= szOutBuffer.trim();
                                nParamNr++;
                            }

                            /* Nächste Parameterposition ermittelt */
                            nParamPos= 0;
                        }
                        else
                        {
                            pszOutBuffer[nParamPos++]=cSep;
                        }
                    }
                    else
                    {
                        pszOutBuffer[nParamPos++]=cParamZeichen;
                    }
                }
            }
            // With a space separator, an empty line or a line of spaces stores nothing and returns
            // 0. Any other separator always stores the last field, so an empty line returns 1 with
            // one empty entry.
            if (cSep==' ')
            {
                if (nParamPos>0)
                {
                    szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                    szParams[nParamNr+1]= szOutBuffer.trim();
                    nParamNr++;
                }
                return nParamNr+1;
            }
            else
            {
                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                szParams[nParamNr+1]= szOutBuffer.trim();
                nParamNr++;
            }
            return nParamNr+1;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            /* Der nicht mehr passende Eintrag zählt mit, davon 2 abziehen */
            return nParamNr;
        }
    }

    /* Entfernt einen bestimmten Character wird für die CSV Verarbeitung benötigt*/
    public static String TrimCharacter(char[] szTrimLine, char cTrimChr)
    {
        char[] pszPC=new char[szTrimLine.length];
        int nNewLen=0;

        // Zeichen entfernen
        for(int i=0; i< szTrimLine.length; i++)
        {
            if (szTrimLine[i]!=cTrimChr)
                pszPC[nNewLen++]=szTrimLine[i];
        }
        return new String(pszPC,0,nNewLen);
    }

    /* Parameter String der durch Hochkommata getrennt wurde aufsplitten
       bTesteCFquote - wenn TRUE dann wird ' oder " für Begin String ausgeblendet
                       -> damit fälschlich durch Hochkommata erkannte Zeichen nicht ausgewertet werden
       pszParams - Liste nimmt splitt auf
    */
    public static int SplitStringParamEx(char[] rgcParamLine,

                                         char cFquote,

                                         char cSep,

                                         boolean bTesteCFquote,

                                         Vector<String> pszParams)
    {
        // Clears the caller's Vector first, so afterwards it holds only this line's fields; the
        // return value is its size. Unlike SplitStringParam, fields are not trimmed, so "a, b"
        // with ',' yields "a" and " b". A Vector argument selects this overload over the List
        // version, because it is the more specific one.
        pszParams.removeAllElements();
        int nParamPos;
        boolean bFirstOpenQuote;
        char[] pszOutBuffer;
        String szOutBuffer;
        char cParamZeichen;
        nParamPos= 0;
        bFirstOpenQuote=false;
        pszOutBuffer=new char[rgcParamLine.length];
        for (int i=0;i< rgcParamLine.length;i++)
        {
            cParamZeichen= rgcParamLine[i];
            if (cParamZeichen==cFquote)
            {
                bFirstOpenQuote=!bFirstOpenQuote;
                // The quote is kept in the field only when bTesteCFquote is false; either way it
                // toggles whether separators split.
                if (bTesteCFquote== false)
                {
                    pszOutBuffer[nParamPos]=cFquote;
                    nParamPos++;
                }
            }
            else
            {
                if (cParamZeichen==cSep)
                {
                    if (bFirstOpenQuote==false)
                    {
                        // The same counting rule applies: a space separator skips empty fields,
                        // while other separators keep them.
                        if (cSep==' ')
                        {
                            if (nParamPos>0)
                            {
                                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                pszParams.addElement(szOutBuffer);
                            }
                        }
                        else
                        {
                            szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                            pszParams.addElement(szOutBuffer);
                        }
                        /* Nächste Parameterposition ermittelt */
                        nParamPos= 0;
                    }
                    else
                    {
                        pszOutBuffer[nParamPos++]=cSep;
                    }
                }
                else
                {
                    pszOutBuffer[nParamPos++]=cParamZeichen;
                }
            }
        }
        if (cSep==' ')
        {
            if (nParamPos>0)
            {
                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                pszParams.addElement(szOutBuffer);
            }
        }
        else
        {
            // A non-space separator always adds the last field, so "a," yields "a" and "" (size
            // 2), and an empty line yields one empty string.
            szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
            pszParams.addElement(szOutBuffer);
        }
        return pszParams.size();
    }


    /* Parameter String der durch Hochkommata getrennt wurde aufsplitten
       bTesteCFquote - wenn TRUE dann wird ' oder " für Begin String ausgeblendet
                       -> damit fälschlich durch Hochkommata erkannte Zeichen nicht ausgewertet werden
       pszParams - Liste nimmt splitt auf
    */
    public static int SplitStringParamEx(char[] rgcParamLine,

                                         char cFquote,

                                         char cSep,

                                         boolean bTesteCFquote,

                                         List<String> pszParams)
    {
        // Same algorithm as the Vector overload, for any List. The list must support clear and
        // add, so an unmodifiable list throws here.
        pszParams.clear();
        int nParamPos;
        boolean bFirstOpenQuote;
        char[] pszOutBuffer;
        String szOutBuffer;
        char cParamZeichen;
        nParamPos= 0;
        bFirstOpenQuote=false;
        pszOutBuffer=new char[rgcParamLine.length];
        for (int i=0;i< rgcParamLine.length;i++)
        {
            cParamZeichen= rgcParamLine[i];
            if (cParamZeichen==cFquote)
            {
                bFirstOpenQuote=!bFirstOpenQuote;
                if (bTesteCFquote== false)
                {
                    pszOutBuffer[nParamPos]=cFquote;
                    nParamPos++;
                }
            }
            else
            {
                if (cParamZeichen==cSep)
                {
                    if (bFirstOpenQuote==false)
                    {
                        // A space separator adds only non-empty fields, so "a  b" gives two
                        // entries; any other separator adds empty fields too.
                        if (cSep==' ')
                        {
                            if (nParamPos>0)
                            {
                                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                pszParams.add(szOutBuffer);
                            }
                        }
                        else
                        {
                            szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                            pszParams.add(szOutBuffer);
                        }
                        /* Nächste Parameterposition ermittelt */
                        nParamPos= 0;
                    }
                    else
                    {
                        pszOutBuffer[nParamPos++]=cSep;
                    }
                }
                else
                {
                    pszOutBuffer[nParamPos++]=cParamZeichen;
                }
            }
        }
        if (cSep==' ')
        {
            if (nParamPos>0)
            {
                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                pszParams.add(szOutBuffer);
            }
        }
        else
        {
            // Appended even when empty, which keeps the count equal to the number of separators
            // outside quotes plus one.
            szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
            pszParams.add(szOutBuffer);
        }
        return pszParams.size();
    }

    /* Parameter String der durch Hochkommata getrennt wurde aufsplitten
    bTesteCFquote - wenn TRUE dann wird ' oder " für Begin String ausgeblendet
                                             -> damit fälschlich durch Hochkommata erkannte Zeichen nicht ausgewertet werden  */
    public static int SplitStringParamMax(char[] rgcParamLine,
                                       char cFquote,
                                       char cSep,
                                       boolean bTesteCFquote,
                                       int nMax,
                                       String[] szParams)
    {
        // Works like SplitStringParam but stores at most nMax fields. Once nMax-1 fields are
        // stored, further separators are copied into the last field, which then holds the rest of
        // the line.
        int nParamNr = -1;
        int nParamPos;
        boolean bFirstOpenQuote;
        char[] pszOutBuffer;
        String szOutBuffer;
        char cParamZeichen;
        try
        {
            nParamPos= 0;
            bFirstOpenQuote=false;
            pszOutBuffer=new char[rgcParamLine.length];
            for (int i=0;i< rgcParamLine.length;i++)
            {
                cParamZeichen= rgcParamLine[i];
                if (cParamZeichen==cFquote)
                {
                    bFirstOpenQuote=!bFirstOpenQuote;
                    if (bTesteCFquote== false)
                    {
                        pszOutBuffer[nParamPos]=cFquote;
                        nParamPos++;
                    }
                }
                else
                {
                    if (cParamZeichen==cSep)
                    {
                        // The guard nParamNr+2<nMax allows a split only while fewer than nMax-1
                        // fields are stored. With ',' and nMax 2, "a,b,c" runs as follows: the
                        // first ',' stores "a" (nParamNr 0); at the second, 0+2<2 fails, so the
                        // ',' is kept; the end stores "b,c" and the result is 2. With nMax 1 no
                        // split ever happens and the whole line becomes one field.
                        if (bFirstOpenQuote==false && nParamNr+2<nMax)
                        {
                            if (cSep==' ')
                            {
                                if (nParamPos>0)
                                {
                                    szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                    szParams[nParamNr+1]= szOutBuffer.trim();
                                    nParamNr++;
                                    if (nParamNr+1>nMax)
                                        return nMax;
                                }
                            }
                            else
                            {
                                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                                szParams[nParamNr+1]= szOutBuffer.trim();
                                nParamNr++;
                                if (nParamNr+1>nMax)
                                    return nMax;
                            }

                            /* Nächste Parameterposition ermittelt */
                            nParamPos= 0;
                        }
                        else
                        {
                            pszOutBuffer[nParamPos++]=cSep;
                        }
                    }
                    else
                    {
                        pszOutBuffer[nParamPos++]=cParamZeichen;
                    }
                }
            }
            // The final field is stored by the same rule as in SplitStringParam: only if non-empty
            // for a space separator, always for any other separator.
            if (cSep==' ')
            {
                if (nParamPos>0)
                {
                    szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                    szParams[nParamNr+1]= szOutBuffer.trim();
                    nParamNr++;
                }
                return nParamNr+1;
            }
            else
            {
                szOutBuffer=String.valueOf(pszOutBuffer,0,nParamPos);
                szParams[nParamNr+1]= szOutBuffer.trim();
                nParamNr++;
            }
            return nParamNr+1;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            /* Der nicht mehr passende Eintrag zählt mit, davon 2 abziehen */
            return nParamNr;
        }
    }

    /* Trennzeichen in der Zeile überspringen und an weiteren Stellen Zeilen splitten */
    public static int SplitStringLinesEx(char[] pszIn,
                                         char cFquote,
                                         boolean bTesteCFquote,
                                         Vector<String> pszLines)
    {
        // Splits a text block at line breaks that lie outside quotes, using the last character of
        // the system line separator as the trigger. Line breaks inside quotes stay in the line.
        // The Vector is cleared first and its size is returned.
        pszLines.removeAllElements();
        boolean bFirstOpenQuote;
        char[] pszOutBuffer;
        char cParamZeichen;
        int nLineLen=0;
        bFirstOpenQuote=false;
        pszOutBuffer=new char[pszIn.length];
        for (int i=0;i< pszIn.length;i++)
        {
            cParamZeichen= pszIn[i];
            if (cParamZeichen==cFquote)
            {
                bFirstOpenQuote=!bFirstOpenQuote;
                if (bTesteCFquote== false)
                {
                    pszOutBuffer[nLineLen]=cFquote;
                    nLineLen++;
                }
            }
            else
            {
                // nCutNewLinePos indexes the last separator character: '\n' in "\r\n" (index 1)
                // and in "\n" (index 0). Any characters before it are buffered like ordinary text.
                if (cParamZeichen==pszNewLine[nCutNewLinePos])
                {
                    if (bFirstOpenQuote==false)
                    {
                        // Cutting nCutNewLinePos characters removes the part of the separator
                        // already buffered. With "\r\n", "ab\r\ncd" has buffered 'a', 'b', '\r'
                        // (length 3) when '\n' arrives, so "ab" is stored.
                        pszLines.addElement(String.valueOf(pszOutBuffer,0,nLineLen-nCutNewLinePos));
                        nLineLen= 0;
                    }
                    else
                    {
                        // Inside quotes the trigger character is kept, and the leading part of the
                        // separator is already in the buffer, so the full line break survives
                        // within the line.
                        pszOutBuffer[nLineLen++]=pszNewLine[nCutNewLinePos];
                    }
                }
                else
                {
                    pszOutBuffer[nLineLen++]=cParamZeichen;
                }
            }
        }
        // The remainder is always added, so text ending in a line break yields a trailing empty
        // string, and empty input yields one empty string.
        pszLines.addElement(String.valueOf(pszOutBuffer,0,nLineLen));
        return pszLines.size();
    }

    //Zeilenumbruch des Systems
    public static String szNewLine=System.getProperty("line.separator");
    public static char[] pszNewLine=szNewLine.toCharArray();
    /**
     * Index of the last separator character, which is also the number of leading separator
     * characters cut from each line in SplitStringLinesEx.
     */
    private static int nCutNewLinePos=pszNewLine.length-1;

    public static String GetCurLogDateTime()
    {
       /* Formatiere den String mit dem Log Eintrag */
       StringBuffer szBuildMsg=new StringBuffer();
       // Gives a 14-digit timestamp in the JVM's default time zone, year first, so lexical order
       // matches chronological order. It contains no separators, which makes it usable in file
       // names.
       szBuildMsg.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
       return szBuildMsg.toString();
    }

    /* Deutsche Umlaute und ß in HTML-Entities umwandeln */
    public static String TransLine2Html(final char[] pszLineBuffer)
    {
        // Seven characters per input covers the longest entity, "&szlig;", so writes cannot
        // overrun even if every character is replaced. Only the seven German special letters are
        // translated; '<', '&' and other markup characters pass through unchanged. "Maß" becomes
        // "Ma&szlig;".
        char[] pszOutBuffer=new char[pszLineBuffer.length*7]; //wird zurückgegeben, max. 7 Zeichen je Eingabezeichen
        char cParamZeichen;
        char[] pszTmp;


        int nParamPos= 0; //Zurückgegebene Positionen
        int nLineLen=pszLineBuffer.length;
        for(int i=0;i<nLineLen;i++)
        {
            cParamZeichen= pszLineBuffer[i];

            switch (cParamZeichen)
            {
                case 'Ä' :
                    pszTmp="&Auml;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;

                case 'Ö' :
                    pszTmp="&Ouml;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'Ü' :
                    pszTmp="&Uuml;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ß' :
                    pszTmp="&szlig;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ä' :
                    pszTmp="&auml;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ö' :
                    pszTmp="&ouml;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ü' :
                    pszTmp="&uuml;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                default:
                    pszOutBuffer[nParamPos++]=cParamZeichen;
                    break;
            }
        }
        return String.valueOf(pszOutBuffer,0,nParamPos);
    }

    /* XML-Sonderzeichen und deutsche Umlaute durch Entities ersetzen */
    public static String TransLine2XML(final char[] pszLineBuffer)
    {
        // Six characters per input covers the longest replacements, "&quot;", "&apos;" and the
        // six-character numeric references. Escaping runs in a single pass, so the '&' of an
        // inserted entity is never escaped again: "a&b<c" becomes "a&amp;b&lt;c".
        char[] pszOutBuffer=new char[pszLineBuffer.length*6]; //wird zurückgegeben, max. 6 Zeichen je Eingabezeichen
        char cParamZeichen;
        char[] pszTmp;

        int nParamPos= 0; //Zurückgegebene Positionen
        int nLineLen=pszLineBuffer.length;
        for(int i=0;i<nLineLen;i++)
        {
            cParamZeichen= pszLineBuffer[i];

            switch (cParamZeichen)
            {
                case '<':
                    pszTmp="&lt;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case '>' :
                    pszTmp="&gt;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;

                case '\'':
                    pszTmp="&apos;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                    /* Das Zeichen & muss ersetzt werden */
                case '&':
                    pszTmp="&amp;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case '"' :
                    pszTmp="&quot;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                // Umlauts become hexadecimal character references rather than named entities,
                // because XML predefines only lt, gt, amp, apos and quot.
                case 'Ä' :
                    pszTmp="&#xC4;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'Ö' :
                    pszTmp="&#xD6;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'Ü' :
                    pszTmp="&#xDC;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ß' :
                    pszTmp="&#xDF;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ä' :
                    pszTmp="&#xE4;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ö' :
                    pszTmp="&#xF6;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                case 'ü' :
                    pszTmp="&#xFC;".toCharArray();
                    for (int j=0;j<pszTmp.length;j++)
                        pszOutBuffer[nParamPos++]=pszTmp[j];
                    break;
                default:
                    pszOutBuffer[nParamPos++]=cParamZeichen;
                    break;
            }
        }
        return String.valueOf(pszOutBuffer,0,nParamPos);
    }
}
