/*
 * Collects documents as field arrays and index terms per document, then writes them into the
 * binary files the dispatcher reads, every number low byte first. AddDocument and IndexFields or
 * AddTerms must come before Write. The public switches for version, LZW, byte coding and page size
 * are read only at write time, so one instance can be written several times with different
 * settings. WriteFiles writes the doc and ref files first, because it then loads the doc file's
 * character table to compute each term's sort key for the idx and acc files.
 */
package RallaZa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: writes a small ODARS database (idx, acc, ref, doc and an ini) in the format the readers of
 * this package expect (see ODARS-FORMAT.md). Each index is one leaf page under a one-entry root page, or, with
 * nPageTerms set, leaf pages of that many terms under as many levels of pages as it takes to reach one root page.
 */
public class RtvTestDatabase
{
    public int nVersion = 3;        // 3 or 2
    public boolean bLzw = true;     // false: uncompressed version 3
    public int nByteCoding = 0;     // 0 none, 1 XOR 0xFF, 2 substitution table
    public int nPageTerms = 0;      // entries per index page; 0: all in one page

    private final String[] pszFieldNames;
    private final List<String[]> vDocuments = new ArrayList<String[]>();
    /**
     * Index id to a list, by document number, of that document's terms; the LinkedHashMap keeps
     * insertion order, which becomes the order of indices in the idx directory.
     */
    private final Map<String, List<List<String>>> mapTerms = new LinkedHashMap<String, List<List<String>>>();

    public RtvTestDatabase(String... pszFieldNames)
    {
        this.pszFieldNames = pszFieldNames;
    }

    /** Adds a document, field n at position n-1 (null = field absent); returns its number d. */
    public int AddDocument(String... pszFields)
    {
        // The array is kept as given; null entries are later written as absent fields.
        vDocuments.add(pszFields);
        return vDocuments.size() - 1;
    }

    /** Adds terms of document d to an index (the first index added should be "001"). */
    public void AddTerms(String szIndexId, int nDoc, String... pszTerms)
    {
        // The per-document list is padded with empty lists up to nDoc; duplicate terms are kept
        // here and merged when WriteFiles sorts them.
        List<List<String>> vDocTerms = mapTerms.computeIfAbsent(szIndexId, k -> new ArrayList<List<String>>());
        while (vDocTerms.size() <= nDoc)
            vDocTerms.add(new ArrayList<String>());
        vDocTerms.get(nDoc).addAll(List.of(pszTerms));
    }

    /** Indexes the words of the given fields (1-based) of every document added so far under szIndexId. */
    public void IndexFields(String szIndexId, int... pnFields)
    {
        for (int d = 0; d < vDocuments.size(); d++)
            for (int nField : pnFields)
            {
                String[] pszDoc = vDocuments.get(d);
                // Words are maximal runs of letters and digits; a field number past the array or a
                // null field adds nothing.
                if (nField <= pszDoc.length && pszDoc[nField - 1] != null)
                    for (String szWord : pszDoc[nField - 1].split("[^\\p{L}\\p{N}]+"))
                        if (szWord.length() > 0)
                        {
                            // terms are stored upper-case (per character, so that ß stays one byte)
                            char[] pcWord = szWord.toCharArray();
                            for (int i = 0; i < pcWord.length; i++)
                                pcWord[i] = Character.toUpperCase(pcWord[i]);
                            AddTerms(szIndexId, d, new String(pcWord));
                        }
            }
    }

    /** Writes name.ini/.idx/.acc/.ref/.doc into dir; returns {ini, idx, acc, ref, doc}. */
    public String[] Write(File dir, String szName) throws IOException
    {
        // The ini's temp path is a tmp subdirectory of dir.
        String szBase = new File(dir, szName).getPath();
        String[] pszFiles = {szBase + ".ini", szBase + ".idx", szBase + ".acc", szBase + ".ref", szBase + ".doc"};
        WriteIni(pszFiles[0], new File(dir, "tmp").getPath());
        WriteFiles(pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]);
        return pszFiles;
    }

    public static void WriteIni(String szIniFile, String szTempPath) throws IOException
    {
        // ISO-8859-1 keeps each character at one byte, the same as the field texts.
        Save(szIniFile, ("[PATH]\nRTVTEMPPATH=" + szTempPath + "\n[LOGICAL]\nANDSTR=AND\nORSTR=OR\nNOTSTR=NOT\n"
            + "TOSTR=TO\nNEARSTR=NEAR\nNOTALLSTR=NOTALL\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    public void WriteFiles(String szIdxFile, String szAccFile, String szRefFile, String szDocFile) throws IOException
    {
        WriteDocAndRef(szDocFile, szRefFile);
        // the sort key of a term is its conversion through the doc file's character table
        RtvCodeTable rtTable = new RtvCodeTable();
        rtTable.InitTable(szDocFile);
        int nDocs = vDocuments.size();
        // One bit per document rounded up to whole bytes: 4 documents need 1 byte, 70000 need
        // 8750; nAllSlot, the fixed size of an all-documents record, is 4 bytes for 4 documents
        // and 8754 for 70000, room for two lead bytes plus the bitmap.
        int nBitmapLen = (nDocs + 7) / 8;
        int nAllSlot = 2 * (nDocs / 16 + 1) + 2;

        ByteArrayOutputStream bAcc = new ByteArrayOutputStream();
        Put(bAcc, 0, 4);    // offset 0 must not hold a record
        ByteArrayOutputStream bIdx = new ByteArrayOutputStream();
        int nIndices = mapTerms.size();
        byte[][] pbDirectory = new byte[nIndices][];
        List<BitSet> vAll = new ArrayList<BitSet>();
        // nPos is the absolute idx offset of the next page, after the 20-byte header and a 40-byte
        // directory entry per index.
        int nPos = 20 + 40 * nIndices, x = 0;
        for (Map.Entry<String, List<List<String>>> entry : mapTerms.entrySet())
        {
            TreeMap<String, Object[]> mapSorted = new TreeMap<String, Object[]>();
            BitSet bsAll = new BitSet();
            for (int d = 0; d < entry.getValue().size(); d++)
                for (String szTerm : entry.getValue().get(d))
                {
                    // Terms are keyed by their converted form, so spellings that convert alike
                    // share one entry and sort by the conversion; the first spelling met is the
                    // one stored.
                    Object[] pTerm = mapSorted.computeIfAbsent(rtTable.ConvertChar2DoubleChar(szTerm.toCharArray()),
                                                               k -> new Object[] {szTerm, new BitSet()});
                    ((BitSet) pTerm[1]).set(d);
                    bsAll.set(d);
                }
            vAll.add(bsAll);
            // entries of a level: {1-based ordinal of its first term, first term, entry bytes}
            List<Object[]> vLevel = new ArrayList<Object[]>();
            for (Object[] pTerm : mapSorted.values())
            {
                BitSet bsDocs = (BitSet) pTerm[1];
                // A leaf entry is the hit count (3 bytes), the acc offset (4), the term bytes and
                // a zero.
                int nHits = bsDocs.cardinality();
                byte[] pbTerm = ((String) pTerm[0]).getBytes(StandardCharsets.ISO_8859_1);
                ByteArrayOutputStream bLeaf = new ByteArrayOutputStream();
                Put(bLeaf, nHits, 3);
                Put(bLeaf, bAcc.size(), 4);
                bLeaf.write(pbTerm);
                bLeaf.write(0);
                vLevel.add(new Object[] {vLevel.size() + 1, pbTerm, bLeaf.toByteArray()});
                // A list costs 3 bytes per hit, a bitmap record 11 bytes of header plus the
                // bitmap; with 4 documents no term can pass the test, while with 70000 a term
                // needs at least 2921 hits. Otherwise the record is the 1-based document numbers,
                // 3 bytes each, in ascending order.
                if (3 * nHits > nBitmapLen + 11)
                {
                    Put(bAcc, 0xFFFFFF, 3);
                    Put(bAcc, nHits, 4);
                    Put(bAcc, nBitmapLen, 4);
                    bAcc.write(Bitmap(bsDocs, nBitmapLen));
                }
                else
                    for (int d = bsDocs.nextSetBit(0); d >= 0; d = bsDocs.nextSetBit(d + 1))
                        Put(bAcc, d + 1, 3);
            }
            // pages level by level: leaves, then pages of entries {ordinal, page offset, first term}, up to one root
            int[] pnLevelCount = new int[4], pnLevelPos = new int[4];
            for (int nLevel = 0; ; nLevel++)
            {
                // nPageTerms 0 puts a whole level in one page. Each page is written with its
                // 2-byte length and a 2-byte field holding the previous page's length on the leaf
                // level and 0 above it, and gets a parent entry with its first term's ordinal, the
                // page offset and that term.
                int nPer = nPageTerms > 0 ? nPageTerms : vLevel.size(), nPrevLen = 0;
                pnLevelCount[nLevel] = vLevel.size();
                pnLevelPos[nLevel] = nPos;
                List<Object[]> vParents = new ArrayList<Object[]>();
                for (int p = 0; p < vLevel.size(); p += nPer)
                {
                    ByteArrayOutputStream bPage = new ByteArrayOutputStream();
                    for (Object[] pEntry : vLevel.subList(p, Math.min(p + nPer, vLevel.size())))
                        bPage.write((byte[]) pEntry[2]);
                    ByteArrayOutputStream bParent = new ByteArrayOutputStream();
                    Put(bParent, (Integer) vLevel.get(p)[0], 3);
                    Put(bParent, nPos, 4);
                    bParent.write((byte[]) vLevel.get(p)[1]);
                    bParent.write(0);
                    vParents.add(new Object[] {vLevel.get(p)[0], vLevel.get(p)[1], bParent.toByteArray()});
                    Put(bIdx, bPage.size(), 2);
                    Put(bIdx, nLevel == 0 ? nPrevLen : 0, 2);
                    bPage.writeTo(bIdx);
                    nPrevLen = bPage.size();
                    nPos = 20 + 40 * nIndices + bIdx.size();
                }
                // Even a single leaf page gets a root above it; the loop stops once a level above
                // the leaves fits in one page, and the levels are recorded in arrays of four
                // slots.
                if (nLevel > 0 && vParents.size() == 1)
                    break;
                vLevel = vParents;
            }

            // 40 bytes: the id padded to 4, a 4-byte 2, four level counts and four level offsets,
            // with zero for unused levels.
            ByteArrayOutputStream bDir = new ByteArrayOutputStream();
            bDir.write(Pad(entry.getKey().getBytes(StandardCharsets.ISO_8859_1), 4));
            Put(bDir, 2, 4);
            for (int n : pnLevelCount)
                Put(bDir, n, 4);
            for (int n : pnLevelPos)
                Put(bDir, n, 4);
            pbDirectory[x++] = bDir.toByteArray();
        }
        // all-documents records (plain form) in the idx file
        int nIdxNext = nPos;
        // The all-documents area begins at nIdxNext: a 4-byte zero, then one nAllSlot record per
        // index, two zero bytes followed by its bitmap.
        Put(bIdx, 0, 4);
        for (BitSet bsAll : vAll)
            bIdx.write(Pad(Concat(new byte[2], Bitmap(bsAll, nBitmapLen)), nAllSlot));

        // Header: a 2-byte 1, a 4-byte 0, the index count, the offset of the page area, the offset
        // of the all-documents area and the total file length.
        ByteArrayOutputStream bHead = new ByteArrayOutputStream();
        Put(bHead, 1, 2);
        Put(bHead, 0, 4);
        Put(bHead, nIndices, 2);
        Put(bHead, 20 + 40 * nIndices, 4);
        Put(bHead, nIdxNext, 4);
        Put(bHead, 20 + 40 * nIndices + bIdx.size(), 4);
        for (byte[] pbDir : pbDirectory)
            bHead.write(pbDir);
        bIdx.writeTo(bHead);
        Save(szIdxFile, bHead.toByteArray());
        Save(szAccFile, bAcc.toByteArray());
    }

    private void WriteDocAndRef(String szDocFile, String szRefFile) throws IOException
    {
        ByteArrayOutputStream bFields = new ByteArrayOutputStream();
        for (int n = 0; n < pszFieldNames.length; n++)
            bFields.write((n + 1 + "\0" + pszFieldNames[n] + "\0T\0").getBytes(StandardCharsets.ISO_8859_1));
        // Two bytes per code: a to z map to capitals, other codes to themselves with a zero second
        // byte, and Ä, ä, Ö, ö, Ü, ü and ß to AE, OE, UE and SS.
        byte[] pbCharTable = new byte[512];
        for (int i = 0; i < 256; i++)
        {
            pbCharTable[2 * i] = (byte) (i >= 'a' && i <= 'z' ? i - 32 : i);
            String szDouble = "\u00c4\u00e4".indexOf(i) >= 0 ? "AE" : "\u00d6\u00f6".indexOf(i) >= 0 ? "OE"
                : "\u00dc\u00fc".indexOf(i) >= 0 ? "UE" : i == 0xDF ? "SS" : null;
            if (szDouble != null)
            {
                pbCharTable[2 * i] = (byte) szDouble.charAt(0);
                pbCharTable[2 * i + 1] = (byte) szDouble.charAt(1);
            }
        }
        // The tables follow the 170-byte header, the field info, a 4-byte length and the 512-byte
        // character table; the LZW table has 4096 entries of 6 bytes (24576), then comes the
        // 256-byte coding table.
        int nTablesPos = 170 + bFields.size() + 4 + 512;
        int nLzwLen = bLzw ? 24576 : 0;
        // i * 7 + 3 taken mod 256 is a permutation because 7 is odd, so every byte maps to a
        // distinct byte.
        byte[] pbCoding = new byte[256];
        for (int i = 0; i < 256; i++)
            pbCoding[i] = (byte) (i * 7 + 3);

        ByteArrayOutputStream bDoc = new ByteArrayOutputStream();
        byte[] pbHeader = new byte[170];
        Set(pbHeader, 2, 260, 2);
        Set(pbHeader, 16, vDocuments.size(), 4);
        Set(pbHeader, 136, bLzw ? 1 : 0, 2);
        Set(pbHeader, 138, nByteCoding, 2);
        Set(pbHeader, 140, nTablesPos, 4);
        Set(pbHeader, 144, nLzwLen, 4);
        Set(pbHeader, 148, nTablesPos + nLzwLen, 4);
        Set(pbHeader, 152, 256, 4);
        Set(pbHeader, 158, nVersion, 2);
        Set(pbHeader, 162, bFields.size() + 4, 4);
        Set(pbHeader, 166, pszFieldNames.length, 4);
        bDoc.write(pbHeader);
        bFields.writeTo(bDoc);
        Put(bDoc, 512, 4);
        bDoc.write(pbCharTable);
        // Entry c is (0, 0xFFFF, c) below 256 and character 0 above; Pack only emits codes below
        // 256, so each code decodes to one byte.
        if (bLzw)
            for (int c = 0; c < 4096; c++)
            {
                Put(bDoc, 0, 2);
                Put(bDoc, 0xFFFF, 2);
                Put(bDoc, c < 256 ? c : 0, 2);
            }
        bDoc.write(pbCoding);

        ByteArrayOutputStream bRef = new ByteArrayOutputStream();
        for (String[] pszDoc : vDocuments)
        {
            // bOat lists each present field as a number byte and its length including the
            // terminating zero; version 3 writes it before the stored text with a 2-byte size,
            // while version 2 omits it and puts the field number into the text.
            ByteArrayOutputStream bOat = new ByteArrayOutputStream();
            ByteArrayOutputStream bText = new ByteArrayOutputStream();
            for (int n = 0; n < pszDoc.length; n++)
                if (pszDoc[n] != null)
                {
                    byte[] pbField = pszDoc[n].getBytes(StandardCharsets.ISO_8859_1);
                    bOat.write(n + 1);
                    Put(bOat, pbField.length + 1, 4);
                    if (nVersion == 2)
                        bText.write(n + 1);
                    bText.write(pbField);
                    bText.write(0);
                }
            bOat.write(0);
            byte[] pbText = bText.toByteArray();
            // Packing happens before byte coding, so a reader has to undo the coding first.
            byte[] pbStored = bLzw ? Pack(pbText) : pbText;
            for (int i = 0; i < pbStored.length; i++)
                pbStored[i] = nByteCoding == 1 ? (byte) (pbStored[i] ^ 0xFF)
                    : nByteCoding == 2 ? pbCoding[pbStored[i] & 0xFF] : pbStored[i];
            // The ref record is the doc offset and text length (4 bytes each), then the stored
            // length in 2 bytes for version 2, in 4 bytes for version 3 with LZW, and not at all
            // without LZW.
            Put(bRef, bDoc.size(), 4);
            if (nVersion == 2)
            {
                Put(bRef, pbText.length, 4);
                Put(bRef, pbStored.length, 2);
            }
            else
            {
                Put(bDoc, bOat.size(), 2);
                bOat.writeTo(bDoc);
                Put(bRef, pbText.length, 4);
                if (bLzw)
                    Put(bRef, pbStored.length, 4);
            }
            bDoc.write(pbStored);
        }
        Save(szDocFile, bDoc.toByteArray());
        Save(szRefFile, bRef.toByteArray());
    }

    /** 12-bit codes of the single-character LZW table, two codes in three bytes. */
    private static byte[] Pack(byte[] pbText)
    {
        // Each byte becomes a 12-bit code, two codes in three bytes: for 0x41, 0x42 that gives
        // 0x04, 0x10, 0x42; the array has one spare byte for an odd last pair, and the result is
        // cut to (3n + 1) / 2 bytes, 3 for 2 bytes and 2 for 1 byte.
        byte[] pbPacked = new byte[(3 * pbText.length + 1) / 2 + 1];
        int p = 0;
        for (int i = 0; i < pbText.length; i += 2)
        {
            int c0 = pbText[i] & 0xFF;
            int c1 = i + 1 < pbText.length ? pbText[i + 1] & 0xFF : 0;
            pbPacked[p++] = (byte) (c0 >> 4);
            pbPacked[p++] = (byte) ((c0 & 0xF) << 4 | c1 >> 8);
            pbPacked[p++] = (byte) c1;
        }
        return java.util.Arrays.copyOf(pbPacked, (3 * pbText.length + 1) / 2);
    }

    private static byte[] Bitmap(BitSet bsDocs, int nLen)
    {
        // Bits go most significant first within byte d / 8: document 0 is 0x80 of byte 0, document
        // 9 is 0x40 of byte 1.
        byte[] pbMap = new byte[nLen];
        for (int d = bsDocs.nextSetBit(0); d >= 0; d = bsDocs.nextSetBit(d + 1))
            pbMap[d >> 3] |= (byte) (0x80 >> (d & 7));
        return pbMap;
    }

    private static byte[] Pad(byte[] pb, int nLen)
    {
        // Cuts or zero-fills to nLen bytes.
        return java.util.Arrays.copyOf(pb, nLen);
    }

    private static byte[] Concat(byte[] pb1, byte[] pb2)
    {
        byte[] pb = Pad(pb1, pb1.length + pb2.length);
        System.arraycopy(pb2, 0, pb, pb1.length, pb2.length);
        return pb;
    }

    private static void Put(ByteArrayOutputStream out, int nValue, int nBytes)
    {
        // Low byte first: 260 in 2 bytes is 0x04, 0x01.
        for (int i = 0; i < nBytes; i++)
            out.write(nValue >> (8 * i));
    }

    private static void Set(byte[] pb, int nOffset, int nValue, int nBytes)
    {
        for (int i = 0; i < nBytes; i++)
            pb[nOffset + i] = (byte) (nValue >> (8 * i));
    }

    private static void Save(String szFile, byte[] pbData) throws IOException
    {
        // An existing file is overwritten.
        try (OutputStream out = new FileOutputStream(szFile))
        {
            out.write(pbData);
        }
    }
}
