/*
 * Reads the header of the dispatcher's document file to learn its format bits, document count and
 * field descriptions, then fetches single documents by number through a reference file of
 * fixed-size entries. InitDocument must run first: it fills retrieve.nDocumentFormat and
 * retrieve.nMaxDocuments, loads decompression tables into retrieve.rtUncompress, and builds the
 * field arrays that SetDocumentProfile and GetEmptySpace use. The fetch methods pass the stored
 * bytes to retrieve.rtUncompress, which holds the decoded text afterwards. Results come back as
 * return values plus retrieve.nErrorCode, which is set on failure and reset to 0 by the fetch
 * methods on success.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RtvDocument
{
    //Variables
    private boolean bRtvInit;
    /**
     * Shared dispatcher whose public fields (file names, document count, format bits, error code,
     * decompressor, bit buffer) this class both reads and writes.
     */
    RtvDispatcher retrieve;

    //Feld-Informationen
    String[]  pszFieldId;
    /**
     * Together with pszFieldId and pszFieldType, a set of parallel arrays indexed by field number
     * minus one. Each entry keeps the terminating zero char it was read with.
     */
    String[]  pszFieldName;
    String[]  pszFieldType;
    /**
     * Field count from the header; it stays 0 until InitDocument reads it, so loops over the field
     * arrays do nothing before then.
     */
    int      nMaxFields;

    /**
     * Only stores the dispatcher; no file is touched until InitDocument.
     */
    RtvDocument(RtvDispatcher rt)
    {
        //Retrieve-Objekt
        retrieve = rt;

        //Retrieve noch nicht initialisiert
        bRtvInit = false;
    }

    /**
     * Returns true only when the field block was read completely. On failure it sets nErrorCode to
     * 2 (open, table or read failure) or 3 (unsupported version). Header values are read at fixed
     * byte offsets as little-endian numbers.
     */
    public boolean InitDocument()
    {
        //Retrieve FileTool
        RtvFileTool rtFile = new RtvFileTool();

        //Dokumentdatei oeffnen
        if (rtFile.OpenFile(retrieve.szDocFile,"r"))
        {
            //Magic laden
            rtFile.Seek2NextPos(2);
            // The 16-bit value at offset 2 is consulted only to accept version 2 files.
            int nMagic = rtFile.Read16Bit2Number();

            //Version laden
            rtFile.Seek2NextPos(158);
            int nVersion= rtFile.Read16Bit2Number();

            //Version 3 bzw. Magic 104 -> Version 2
            retrieve.nDocumentFormat = 0;
            // Accepted are version 3 with any magic, and version 2 with magic 260. Anything else
            // gets error 3 and leaves the format at 0.
            if (nVersion == 3 || (nVersion == 2 && nMagic == 260))
            {
                //MaxRecords laden
                rtFile.Seek2NextPos(16);
                // Document count at offset 16; the fetch methods reject numbers outside 0 to this
                // value minus one.
                retrieve.nMaxDocuments = rtFile.Read32Bit2Number();

                //Komprimierungsformat pruefen
                rtFile.Seek2NextPos(136);
                // nDocumentFormat is a bit set: 1 for version 3, 2 for LZW, 4 for compression code
                // 1, 8 for code 2, 16 for the flag at offset 156. Example: version 3 with LZW and
                // code 2 gives 1+2+8 = 11.
                if (nVersion == 3) retrieve.nDocumentFormat = 1;
                if (rtFile.Read16Bit2Number() == 1)
                {
                    //Lzw-Komprimierung
                    retrieve.nDocumentFormat += 2;

                    //LZW-Tabelle lesen
                    rtFile.Seek2NextPos(140);
                    // Offset and length of the LZW table follow as two 32-bit values at 140 and
                    // 144.
                    int nLzwTableStart = rtFile.Read32Bit2Number();
                    int nLzwTableLen = rtFile.Read32Bit2Number();

                    //LZW-Tabelle laden
                    if (retrieve.rtUncompress.LoadLzwTable(rtFile.GetRandomAccessFile(),nLzwTableStart,nLzwTableLen) == false)
                    {
                        retrieve.nErrorCode = 2;
                        rtFile.CloseFile();
                        return false;
                    }
                }
                // The seek back is required because the LZW branch has moved the pointer past 138,
                // and LoadLzwTable works on the same file handle.
                rtFile.Seek2NextPos(138);
                int nCompressCode = rtFile.Read16Bit2Number();
                if (nCompressCode == 1)
                    retrieve.nDocumentFormat += 4;
                else if (nCompressCode == 2)
                {
                    //Schluesseltabelle lesen
                    retrieve.nDocumentFormat += 8;
                    // The code table's offset and length sit at 148 and 152. Like the LZW table,
                    // it is loaded through the shared file handle.
                    rtFile.Seek2NextPos(148);
                    int nCodeTableStart = rtFile.Read32Bit2Number();
                    int nCodeTableLen = rtFile.Read32Bit2Number();

                    //Schluesseltabelle laden
                    if (retrieve.rtUncompress.LoadCodeTable(rtFile.GetRandomAccessFile(),nCodeTableStart,nCodeTableLen) == false)
                    {
                        retrieve.nErrorCode = 2;
                        rtFile.CloseFile();
                        return false;
                    }
                }

                //Zusatzformat pruefen
                rtFile.Seek2NextPos(156);
                if (rtFile.Read16Bit2Number() == 1)
                    retrieve.nDocumentFormat += 16;

                //Feld-Details lesen
                rtFile.Seek2NextPos(162);
                // Block length and field count sit at 162 and 166. The block itself starts right
                // after them at 170, so the read below takes it from the current pointer.
                int nFieldInfosLen = rtFile.Read32Bit2Number();
                nMaxFields = rtFile.Read32Bit2Number();

                //Feld-Details laden
                byte[] pbFieldInfos = new byte[nFieldInfosLen];
                try
                {
                    // The arrays are allocated only when the whole block arrives, which is exactly
                    // what bRtvInit tests below.
                    if (rtFile.GetRandomAccessFile().read(pbFieldInfos) == nFieldInfosLen)
                    {
                        int nStart = 0;
                        int nEnd = 0;
                        pszFieldId = new String[nMaxFields];
                        pszFieldName = new String[nMaxFields];
                        pszFieldType = new String[nMaxFields];
                        // Each field is three zero-terminated strings in a row: id, name and type.
                        // nEnd steps past each zero, so every string includes it. For the bytes
                        // 7,0,N,a,m,e,0,T,0 field one gets strings of lengths 2, 5 and 2, and
                        // nStart moves to the next field.
                        for (int n=0; n<nMaxFields; n++)
                        {
                            while (pbFieldInfos[nEnd++] != 0);
                            pszFieldId[n] = new String(pbFieldInfos,nStart,nEnd-nStart);
                            nStart = nEnd;
                            while (pbFieldInfos[nEnd++] != 0);
                            pszFieldName[n] = new String(pbFieldInfos,nStart,nEnd-nStart);
                            nStart = nEnd;
                            while (pbFieldInfos[nEnd++] != 0);
                            pszFieldType[n] = new String(pbFieldInfos,nStart,nEnd-nStart);
                            nStart = nEnd;
                        }
                    }
                    else
                        retrieve.nErrorCode = 2;
                }
                catch (IOException e)
                {
                    //Ausnahmefehler protokollieren
                    ClsUtils.Write2ErrLog("RtvDocument.InitDocument (IOException)",PubTools.GetCatchMessage("RTV_ERR"),e.getMessage());
                    retrieve.nErrorCode = 2;
                }

                //Initialisierungszustand bestimmen: nur mit gelesenen Feld-Details
                bRtvInit = (pszFieldName != null);
            } else retrieve.nErrorCode = 3;

            //Datendatei freigeben
            rtFile.CloseFile();
        } else retrieve.nErrorCode = 2;

        //Ueber Initialisierungszustand informieren
        return bRtvInit;
    }

    /**
     * pnProfile[0] holds a count, and pnProfile[1..count] hold 1-based field numbers. pbActive
     * needs at least nMaxFields slots; it gets 1 for each listed field and 0 otherwise. Returns 0,
     * or -1 with error 30 when the count exceeds nMaxFields or the array length, or when a listed
     * number exceeds nMaxFields. Example: with nMaxFields 4, the profile {2,3,1} gives pbActive
     * {1,0,1,0}.
     */
    int SetDocumentProfile(short pnProfile[], short pbActive[])
    {
        //Profil pruefen
        if (pnProfile[0] > nMaxFields || pnProfile.length <= pnProfile[0])
        {
            //Ungueltiges Profil -> Fehlercode
            retrieve.nErrorCode = 30;
            return -1;
        }

        //Profil-Aktivitaeten initialisieren
        int n = 0;
        int nFieldno=0;
        // All slots are cleared first, so a number rejected partway through leaves the earlier
        // fields already set to 1.
        for (n=0; n<nMaxFields; n++) pbActive[n] = 0;
        for (n=1; n<=pnProfile[0]; n++)
        {
            //Zum Feld zugehöriges Byte de/aktivieren
            nFieldno = pnProfile[n]-1;

            //Indizierte Feldelemente geben korrekte Nummer an
            if (nFieldno < nMaxFields) pbActive[nFieldno] = 1;

            //Programmabsturz wird ansonsten ausgeloest
            else
            {
                retrieve.nErrorCode = 30;
                return -1;
            }
        }

        //Ende mit Erfolgszustand
        return 0;
    }

    /**
     * Reads entry nIndex of a file of 3-byte little-endian numbers. The bytes 01 02 00 at offset
     * nIndex*3 give 0x000201 = 513. Returns -1 with error 26 on a short read or an I/O error.
     */
    public int GetExternAbsDocumentNumber(String szFileName,int nIndex)
    {
        //Datei initialisieren
        try
        {
            //Zugriffsdatei zum Source-File
            RandomAccessFile rafFile = new RandomAccessFile(szFileName,"r");

            //Ausgewaehlten Eintrag ansteuern
            rafFile.seek(nIndex*3L);
            byte[] pbInput = new byte[3];
            if (rafFile.read(pbInput) == 3)
            {
                //Datei schliessen
                rafFile.close();

                //Eigenschaften ermitteln
                return ((pbInput[2]&0xFF)<<16)+((pbInput[1]&0xFF)<<8)+(pbInput[0]&0xFF);
            }

            //Nicht gefunden
            else
            {
                //Datei schliessen
                rafFile.close();

                //Eintrag nicht gefunden
                retrieve.nErrorCode = 26;
            }
        }
        catch (IOException e)
        {
            //Ausnahmefehler protokollieren
            ClsUtils.Write2ErrLog("RtvDocument.GetExternAbsDocumentNumber (IOException)",PubTools.GetCatchMessage("RTV_ERR"),e.getMessage());
            retrieve.nErrorCode = 26;
        }

        //Abbruch
        return -1;
    }

    /**
     * Delegates to the bit buffer, whose return value becomes nErrorCode; any nonzero code means
     * failure.
     */
    public boolean CreateExternHitPoints(String szTempFile,int nRecords)
    {
        //Erzeugung der externen Hit-Punkte ausloesen
        retrieve.nErrorCode = retrieve.rtBitBuffer.CreateExternHitPoints(szTempFile,nRecords);
        if (retrieve.nErrorCode != 0) return false;

        //Ende
        return true;
    }

    /**
     * Returns the bit buffer's array unchanged. On null, the buffer's nLastError is copied into
     * nErrorCode.
     */
    public int[] CreateLocalHitPoints(int nRecords)
    {
        //Erzeugung der lokalen Hit-Punkte ausloesen
        int[] pnResult = retrieve.rtBitBuffer.CreateLocalHitPoints(nRecords);
        if (pnResult == null)
            retrieve.nErrorCode = retrieve.rtBitBuffer.nLastError;

        //Lokale Hit-Punkte erzeugt
        return pnResult;
    }

    /**
     * Loads one document from 10-byte reference entries: start offset in bytes 0-3, original
     * length in 4-5 and compressed length in 8-9, all little-endian; bytes 6-7 are not read.
     * Returns false with error 19 when the LZW bit is missing or a read comes up short. An
     * out-of-range number returns false without touching nErrorCode. On success the decoded text
     * is held by retrieve.rtUncompress.
     */
    public boolean GetDocumentBufferVersion2(int nDocumentNumber)
    {
        //Dokumentnummer pruefen
        if (nDocumentNumber < 0 || nDocumentNumber >= retrieve.nMaxDocuments) return false;

        //Fehlercode vorbelegen
        retrieve.nErrorCode = 19;

        //Format pruefen
        if ( (retrieve.nDocumentFormat & 2) == 2)
        {
            try
            {
                //Zugriffsdatei zum Source-File
                RandomAccessFile rafDocFile = new RandomAccessFile(retrieve.szDocFile,"r");

                //Zugriffsdatei zum Speicher-File
                try
                {
                    RandomAccessFile rafRefFile = new RandomAccessFile(retrieve.szRefFile,"r");

                    byte[] pbInput = new byte[10];
                    rafRefFile.seek(nDocumentNumber*10L);
                    if (rafRefFile.read(pbInput) == 10)
                    {
                        //Dokument Start und Laenge ermitteln
                        long lStart = ((pbInput[3]&0xFF)<<24)+((pbInput[2]&0xFF)<<16)+((pbInput[1]&0xFF)<<8)+(pbInput[0]&0xFF);
                        // Lengths are only 16 bits in this entry format, so each is at most 65535.
                        retrieve.rtUncompress.nOrgLen = ((pbInput[5]&0xFF)<<8)+(pbInput[4]&255);
                        retrieve.rtUncompress.nComLen = ((pbInput[9]&0xFF)<<8)+(pbInput[8]&255);

                        //Dokument lesen
                        rafDocFile.seek(lStart);
                        // The stored bytes go straight into the decompressor's own buffer, where
                        // DecompressLzwTable uses them together with nOrgLen and nComLen.
                        retrieve.rtUncompress.pbComBuf = new byte[retrieve.rtUncompress.nComLen];
                        if (rafDocFile.read(retrieve.rtUncompress.pbComBuf) == retrieve.rtUncompress.nComLen)
                        {
                            //Dekomprimierten Text ermitteln
                            if ((retrieve.nDocumentFormat & 4) == 4)
                                retrieve.rtUncompress.DecompressLzwTable(1);
                            else if ((retrieve.nDocumentFormat & 8) == 8)
                                retrieve.rtUncompress.DecompressLzwTable(2);
                            else retrieve.rtUncompress.DecompressLzwTable(0);

                            //Dokument-Buffer erzeugt
                            retrieve.nErrorCode = 0;

                            //Alle Datendateien schliessen
                            rafDocFile.close();
                            rafRefFile.close();

                            //Erfolgsanzeige
                            return true;
                        }
                    }

                    //Datei schliessen
                    rafRefFile.close();
                }
                catch (IOException e)
                {
                    //Ausnahmefehler protokollieren
                    ClsUtils.Write2ErrLog("RtvDocument.GetDocumentBufferVersion2 (IOException)",PubTools.GetCatchMessage("RTV_ERR"),e.getMessage());

                    //Kein Dokument
                    retrieve.nErrorCode = 2;
                }

                //Datei schliessen
                rafDocFile.close();
            }
            catch (IOException e)
            {
                //Ausnahmefehler protokollieren
                ClsUtils.Write2ErrLog("RtvDocument.GetDocumentBufferVersion2 (IOException)",PubTools.GetCatchMessage("RTV_ERR"),e.getMessage());

                //Kein Dokument
                retrieve.nErrorCode = 2;
            }
        }

        //Abbruch
        return false;
    }

    /**
     * Returns the document's title bytes and leaves the decoded body in retrieve.rtUncompress. In
     * the document file each record starts with a 2-byte little-endian title length and the title,
     * followed by the stored body. Returns null with error 18 for an out-of-range number, 19 for a
     * short read, or 2 on an I/O error. The try-with-resources closes both files on every path.
     */
    public byte[] GetDocumentBufferVersion3(int nDocumentNumber)
    {
        //Dokumentnummer pruefen
        if (nDocumentNumber < 0 || nDocumentNumber >= retrieve.nMaxDocuments)
        {
            retrieve.nErrorCode = 18;
            return null;
        }

        //Position Start- und Ende laden
        //Dokument-Dateien oeffnen
        try (RandomAccessFile rafDocFile = new RandomAccessFile(retrieve.szDocFile,"r");
             RandomAccessFile rafRefFile = new RandomAccessFile(retrieve.szRefFile,"r"))
        {

            //Titel lesen
            byte[] pbInput;
            byte[] pbTitle = null;
            long lStart;
            // Error 19 stays unless every read below succeeds, so any short read ends in the null
            // return.
            retrieve.nErrorCode = 19;

            //Format pruefen
            if ( (retrieve.nDocumentFormat & 2) == 2)
            {
                //Dokument Start, Laenge, Komprimierte Laenge und Titel ermitteln
                pbInput = new byte[12];
                // LZW entries are 12 bytes: start, original length and compressed length, each
                // 32-bit little-endian.
                rafRefFile.seek(nDocumentNumber*12L);
                if (rafRefFile.read(pbInput) == 12)
                {
                    //Dokument Start und Laenge ermitteln
                    lStart = ((pbInput[3]&0xFF)<<24)+((pbInput[2]&0xFF)<<16)+((pbInput[1]&0xFF)<<8)+(pbInput[0]&0xFF);
                    retrieve.rtUncompress.nOrgLen = ((pbInput[7]&0xFF)<<24)+((pbInput[6]&0xFF)<<16)+((pbInput[5]&0xFF)<<8)+(pbInput[4]&255);
                    retrieve.rtUncompress.nComLen = ((pbInput[11]&0xFF)<<24)+((pbInput[10]&0xFF)<<16)+((pbInput[9]&0xFF)<<8)+(pbInput[8]&255);

                    //Text auslesen
                    rafDocFile.seek(lStart);
                    pbInput = new byte[2];
                    if (rafDocFile.read(pbInput) == 2)
                    {
                        // Little-endian: the bytes 0A 00 give a 10-byte title. A length of 0
                        // yields an empty title, and the body then follows directly.
                        int nTextLen = (pbInput[1]&0xFF)<<8 | pbInput[0]&0xFF;
                        pbTitle = new byte[nTextLen];
                        if (rafDocFile.read(pbTitle) == nTextLen)
                        {
                            //Dokument lesen
                            retrieve.rtUncompress.pbComBuf = new byte[retrieve.rtUncompress.nComLen];
                            if (rafDocFile.read(retrieve.rtUncompress.pbComBuf) == retrieve.rtUncompress.nComLen)
                            {
                                //Dekomprimierten Text ermitteln
                                if ((retrieve.nDocumentFormat & 8) == 8)
                                    retrieve.rtUncompress.DecompressLzwTable(2);
                                else if ((retrieve.nDocumentFormat & 4) == 4)
                                    retrieve.rtUncompress.DecompressLzwTable(1);
                                else retrieve.rtUncompress.DecompressLzwTable(0);

                                //Dokument-Buffer erzeugt
                                retrieve.nErrorCode = 0;
                            }
                        }
                    }
                }
            }

            //Rohformat
            else
            {
                //Dokument Start, Laenge und Titel ermitteln
                pbInput = new byte[8];
                // Raw entries are 8 bytes holding only start and original length. The body is read
                // with the original length and passed to DecompressBuffer instead of the LZW
                // routine.
                rafRefFile.seek(nDocumentNumber*8L);
                if (rafRefFile.read(pbInput) == 8)
                {
                    //Dokument Start und Laenge ermitteln
                    lStart = ((pbInput[3]&0xFF)<<24)+((pbInput[2]&0xFF)<<16)+((pbInput[1]&0xFF)<<8)+(pbInput[0]&0xFF);
                    retrieve.rtUncompress.nOrgLen = ((pbInput[7]&0xFF)<<24)+((pbInput[6]&0xFF)<<16)+((pbInput[5]&0xFF)<<8)+(pbInput[4]&255);

                    //Text auslesen
                    rafDocFile.seek(lStart);
                    pbInput = new byte[2];
                    if (rafDocFile.read(pbInput) == 2)
                    {
                        int nTextLen = (pbInput[1]&0xFF)<<8 | pbInput[0]&0xFF;
                        pbTitle = new byte[nTextLen];
                        if (rafDocFile.read(pbTitle) == nTextLen)
                        {
                            //Dokument lesen
                            retrieve.rtUncompress.pbComBuf = new byte[retrieve.rtUncompress.nOrgLen];
                            if (rafDocFile.read(retrieve.rtUncompress.pbComBuf) == retrieve.rtUncompress.nOrgLen)
                            {
                                //Dekomprimierten Text ermitteln
                                if ((retrieve.nDocumentFormat & 8) == 8)
                                    retrieve.rtUncompress.DecompressBuffer(2);
                                else if ((retrieve.nDocumentFormat & 4) == 4)
                                    retrieve.rtUncompress.DecompressBuffer(1);
                                else retrieve.rtUncompress.DecompressBuffer(0);

                                //Dokument-Buffer erzeugt
                                retrieve.nErrorCode = 0;
                            }
                        }
                    }
                }
            }

            //Erfolgsanzeige
            if (retrieve.nErrorCode != 0) return null;
            return pbTitle;
        }
        catch (IOException e)
        {
            //Ausnahmefehler protokollieren
            ClsUtils.Write2ErrLog("RtvDocument.GetDocumentBufferVersion3 (IOException)",PubTools.GetCatchMessage("RTV_ERR"),e.getMessage());

            //Kein Dokument
            retrieve.nErrorCode = 2;
            return null;
        }
    }

    /**
     * Builds a run of spaces two longer than the longest field name. For example, names of lengths
     * 4 and 7 give 9 spaces; these lengths include each name's trailing zero char. Needs a
     * successful InitDocument whenever nMaxFields is above 0.
     */
    public String GetEmptySpace()
    {
        int n;
        int nMaxLen = 0;
        for (n=0; n<nMaxFields; n++)
            if (pszFieldName[n].length() > nMaxLen) nMaxLen = pszFieldName[n].length();
        nMaxLen += 2;
        char[] szSpaces = new char[nMaxLen];
        for (n=0; n<nMaxLen; n++) szSpaces[n] = ' ';
        return String.valueOf(szSpaces);
    }
}
