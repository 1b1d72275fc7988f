/*
 * Exercises the dispatcher end to end against small databases that RtvTestDatabase writes into a
 * per-test temporary directory. The areas covered are opening and closing, the query language and
 * its error codes, loading and formatting documents, and exports to text, HTML and address files.
 * The tests also browse index terms and run large document counts whose result sets go to temp
 * files. Each test starts from the sample database opened in OpenSample, which first points the
 * shared error log into the temp directory. Tests needing other layouts or ini settings write and
 * open their own copies under distinct names. SearchIndex stores each result in the slot given as
 * its second argument, and LoadDocumentBySearchId, GetLastPrefixHit and _n operands later refer to
 * that slot.
 */
package RallaZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import WelroRel.ClsUtils;

class RtvDispatcherTest
{
    /**
     * The platform line separator, which the dispatcher puts in place of the \r stored inside a
     * field, as loadAndShowDocuments checks.
     */
    static final String NL = System.getProperty("line.separator");

    /**
     * JUnit makes a fresh directory per test; every database, ini, temp directory and export file
     * of the test lives there.
     */
    @TempDir
    Path tmp;

    /**
     * Opened before each test; openAndCloseDatabase closes it, the other tests leave it open.
     */
    RtvDispatcher rtv;

    /** The sample database: 001 = words of TITLE and TEXT, 002 = AUTHOR. */
    static RtvTestDatabase Sample()
    {
        RtvTestDatabase db = new RtvTestDatabase("TITLE", "AUTHOR", "TEXT");
        // Documents are numbered 0 to 3 in insertion order; the fourth has no AUTHOR, so index 002
        // holds terms of three documents only, and the \r in the first TEXT tests line-break
        // handling.
        db.AddDocument("Alpha report", "Miller", "The quick brown fox\rjumps over");
        db.AddDocument("Beta notes", "Moser", "Straße und Äpfel");
        db.AddDocument("Gamma report", "Miller", "brown quick fox");
        db.AddDocument("Delta", null, "lazy dog");
        // IndexFields only covers documents added so far, so it must follow all AddDocument calls.
        db.IndexFields("001", 1, 3);
        db.IndexFields("002", 2);
        return db;
    }

    /**
     * Writes the database under szName and passes the five files in the order Write returns them,
     * {ini, idx, acc, ref, doc}; a failed open reports the dispatcher's last error as the
     * assertion message.
     */
    RtvDispatcher Open(RtvTestDatabase db, String szName) throws Exception
    {
        String[] pszFiles = db.Write(tmp.toFile(), szName);
        RtvDispatcher rtvOpen = new RtvDispatcher();
        assertTrue(rtvOpen.OpenDatabase(pszFiles[0], pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]), rtvOpen.GetLastError());
        return rtvOpen;
    }

    @BeforeEach
    void OpenSample() throws Exception
    {
        // The error log path is a static field shared by everything in the process, so each test
        // redirects it into its own temp directory before opening anything.
        ClsUtils.szErrLogFileName = tmp.resolve("srverror.log").toString();
        rtv = Open(Sample(), "sample");
    }

    @Test
    void openAndCloseDatabase() throws Exception
    {
        // A successful open leaves the last error text as OK; a second close fails with code 16,
        // and with the database closed a search returns -1 and loading fails and leaves no buffer.
        assertEquals("OK", rtv.GetLastError());
        assertTrue(rtv.CloseDatabase());
        assertFalse(rtv.CloseDatabase());
        assertEquals(16, rtv.nErrorCode);
        assertEquals(-1, rtv.SearchIndex("report", 1));
        assertEquals(16, rtv.nErrorCode);
        assertFalse(rtv.LoadDocumentByPosition(0));
        assertNull(rtv.GetDocumentBuffer());

        // A copy under another name, so the files behind rtv stay untouched; pointing the doc
        // argument at a missing file makes open fail with code 1.
        String[] pszFiles = Sample().Write(tmp.toFile(), "more");
        RtvDispatcher rtvBad = new RtvDispatcher();
        assertFalse(rtvBad.OpenDatabase(pszFiles[0], pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4] + ".none"));
        assertEquals(1, rtvBad.nErrorCode);
        assertEquals("Can not found database files.", rtvBad.GetLastError());

        // 6-argument form: the temp directory is prefix + RTVTEMPPATH
        Path pIni = tmp.resolve("rel.ini");
        Files.writeString(pIni, "[PATH]\nRTVTEMPPATH=reltemp\n");
        // The ini path comes first and a directory prefix ending in the separator second, followed
        // by idx, acc, ref and doc; the same dispatcher that failed above can be opened again.
        assertTrue(rtvBad.OpenDatabase(pIni.toString(), tmp + File.separator, pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]));
        // The joined directory is created and stored with a trailing separator.
        assertTrue(Files.isDirectory(tmp.resolve("reltemp")));
        assertEquals(tmp + File.separator + "reltemp" + File.separator, rtvBad.szRtvTempPath);

        // a temp directory that mkdir cannot make
        Files.writeString(pIni, "[PATH]\nRTVTEMPPATH=" + tmp.resolve("a/b/c") + "\n");
        // The five-argument form takes RTVTEMPPATH as it stands, and open fails with code 34.
        assertFalse(rtvBad.OpenDatabase(pIni.toString(), pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]));
        assertEquals(34, rtvBad.nErrorCode);

        // a doc file of another version
        try (RandomAccessFile raf = new RandomAccessFile(pszFiles[4], "rw"))
        {
            // Offset 158 is the two-byte version field that RtvTestDatabase writes into the doc
            // header; storing 4 there makes open fail with code 3.
            raf.seek(158);
            raf.write(4);
        }
        assertFalse(rtvBad.OpenDatabase(pszFiles[0], pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]));
        assertEquals(3, rtvBad.nErrorCode);

        // a field-info block longer than the doc file
        String[] pszShort = Sample().Write(tmp.toFile(), "short");
        try (RandomAccessFile raf = new RandomAccessFile(pszShort[4], "rw"))
        {
            // Offset 162 holds the four-byte field-info length; bytes 0, 0, 0x10, 0 read low byte
            // first give 0x100000 (1,048,576), far past the end of this small doc file, so open
            // fails with code 2.
            raf.seek(162);
            raf.write(new byte[] {0, 0, 0x10, 0});
        }
        assertFalse(rtvBad.OpenDatabase(pszShort[0], pszShort[1], pszShort[2], pszShort[3], pszShort[4]));
        assertEquals(2, rtvBad.nErrorCode);
    }

    @Test
    void searchQueryLanguage()
    {
        // SearchPrefixIndex names the index explicitly; report occurs in two titles (documents 0
        // and 2), and GetLastPrefixHit returns the hit count stored for that slot.
        assertEquals(2, rtv.SearchPrefixIndex("001", "report", 1));
        assertEquals(2, rtv.GetLastPrefixHit(1));
        // ß and umlauts are folded to two letters through the doc file's character table, so
        // Straße, STRASSE and aepfel each find document 1.
        assertEquals(1, rtv.SearchPrefixIndex("001", "Straße", 2));
        assertEquals(1, rtv.SearchIndex("STRASSE", 2));
        assertEquals(1, rtv.SearchIndex("aepfel", 2));
        // A trailing * matches any tail, so rep* finds REPORT and a lone * finds all four
        // documents, which all have index-001 terms; ? stands for exactly one character, so q?ick
        // matches QUICK but q?ck matches nothing.
        assertEquals(2, rtv.SearchIndex("rep*", 3));
        assertEquals(4, rtv.SearchIndex("*", 3));
        assertEquals(2, rtv.SearchIndex("q?ick", 3));
        assertEquals(1, rtv.SearchIndex("?pfel", 3));
        assertEquals(0, rtv.SearchIndex("q?ck", 3));
        assertEquals(2, rtv.SearchIndex("quick fox", 3));
        assertEquals(1, rtv.SearchIndex("report AND alpha", 3));
        assertEquals(3, rtv.SearchIndex("report OR beta", 3));
        // NOT report leaves the other two documents (1 and 3); * AND NOTALL report gives the same
        // two.
        assertEquals(2, rtv.SearchIndex("NOT report", 3));
        assertEquals(1, rtv.SearchIndex("report AND NOT gamma", 3));
        assertEquals(2, rtv.SearchIndex("* AND NOTALL report", 3));
        // TO spans a range of sorted terms: ALPHA to BETA hits documents 0 and 1, and extending to
        // BROWN adds document 2, whose text holds BROWN; AEPFEL sorts before ALPHA and stays out.
        assertEquals(2, rtv.SearchIndex("alpha TO beta", 3));
        assertEquals(3, rtv.SearchIndex("alpha TO brown", 3));
        // Both documents 0 and 2 contain quick and brown, but only one counts; in document 2 the
        // two words stand in reverse order.
        assertEquals(1, rtv.SearchIndex("quick NEAR brown", 3));
        // beta OR delta gives documents 1 and 3, gamma AND fox gives document 2, so the union has
        // 3.
        assertEquals(3, rtv.SearchIndex("(beta OR delta) OR (gamma AND fox)", 3));
        // Quotes take the word as a term; und occurs only in document 1.
        assertEquals(1, rtv.SearchIndex("\"und\"", 3));
        // _n uses the result of slot n: slot 2 holds the aepfel search (document 1) and slot 1 the
        // report search (0 and 2), so _1 OR _2 gives 3, stored for slot 4; slot 100 was never used
        // and reports 0.
        assertEquals(1, rtv.SearchIndex("_2 OR _2", 4));
        assertEquals(3, rtv.SearchIndex("_1 OR _2", 4));
        assertEquals(3, rtv.GetLastPrefixHit(4));
        assertEquals(0, rtv.GetLastPrefixHit(100));
        // 001= and 002= pick the index per operand: both report titles have the same author, so
        // the AND keeps 2.
        assertEquals(2, rtv.SearchIndex("001=report AND 002=miller", 5));

        // the id= switch and SetDefaultPrefix change the index of plain operands
        assertEquals(2, rtv.SearchIndex("002=miller", 6));
        // MOSER exists only in index 002, so 1 here shows the bare operand searched 002 after the
        // id= switch, and 0 after SetDefaultPrefix shows it searched 001.
        assertEquals(1, rtv.SearchIndex("moser", 6));
        assertEquals(0, rtv.SetDefaultPrefix("001"));
        assertEquals(0, rtv.SearchIndex("moser", 6));
    }

    @Test
    void searchErrors() throws Exception
    {
        // An unknown index id fails with code 17 both as an argument and as an id= prefix.
        assertEquals(-1, rtv.SearchPrefixIndex("009", "report", 1));
        assertEquals(17, rtv.nErrorCode);
        assertEquals("Index identity does not exitst.", rtv.GetLastError());
        assertEquals(-1, rtv.SearchIndex("009=report", 1));
        assertEquals(17, rtv.nErrorCode);
        // Each malformed query runs in slot 1 and must leave its code: an operator with no left
        // operand 6, an unmatched ) 7, an open quote 8, an unclosed ( or an operator with no right
        // operand 9, and a reference to slot 100 20.
        assertEquals(0, rtv.SetDefaultPrefix("001"));
        String[][] pszErrors = {{"AND report", "6"}, {"report)", "7"}, {"\"report", "8"}, {"(report AND)", "9"},
                                {"(report", "9"}, {"_100", "20"}};
        // The query is the assertion message, so a failure names its case.
        for (String[] pszError : pszErrors)
        {
            rtv.SearchIndex(pszError[0], 1);
            assertEquals(Integer.parseInt(pszError[1]), rtv.nErrorCode, pszError[0]);
        }

        // operator words come from the ini's [LOGICAL] section
        String[] pszFiles = Sample().Write(tmp.toFile(), "german");
        // The ini is rewritten after Write with UND and ODER as the AND and OR words, and only
        // those two [LOGICAL] keys.
        Files.writeString(Path.of(pszFiles[0]), "[PATH]\nRTVTEMPPATH=" + tmp + "\n[LOGICAL]\nANDSTR=UND\nORSTR=ODER\n");
        RtvDispatcher rtvGerman = new RtvDispatcher();
        assertTrue(rtvGerman.OpenDatabase(pszFiles[0], pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]));
        assertEquals(3, rtvGerman.SearchIndex("report ODER beta", 1));
        assertEquals(1, rtvGerman.SearchIndex("report UND alpha", 1));
        // Quoted, und is still a term even though UND is now an operator word; GetOperator(1)
        // returns the word configured for OR.
        assertEquals(1, rtvGerman.SearchIndex("\"und\"", 1));
        assertEquals("ODER", rtvGerman.GetOperator((short) 1));
    }

    @Test
    void describeDatabase()
    {
        // Indices are numbered 0 and 1 in the order they were added; operators 1 and 6 are OR and
        // NOTALL; field 4 of a three-field database gives null with code 31.
        assertEquals(2, rtv.GetMaxIndices());
        assertEquals("001", rtv.GetIndexId((short) 0));
        assertEquals("002", rtv.GetIndexId((short) 1));
        assertTrue(rtv.IsIndices("002"));
        assertFalse(rtv.IsIndices("003"));
        assertEquals("OR", rtv.GetOperator((short) 1));
        assertEquals("NOTALL", rtv.GetOperator((short) 6));
        assertEquals("TITLE", rtv.GetFieldName(1));
        assertNull(rtv.GetFieldName(4));
        assertEquals(31, rtv.nErrorCode);
        // Conversion upper-cases and expands umlauts and ß while _, digits and wildcard characters
        // pass through; RtvStringCompare compares after that conversion, so ü matches UE but plain
        // u does not.
        assertEquals("STRASSE AEPFEL OE_1*?", rtv.ConvertChar2DoubleChar("Straße Äpfel ö_1*?"));
        assertTrue(rtv.RtvStringCompare("müller", "MUELLER"));
        assertFalse(rtv.RtvStringCompare("muller", "MUELLER"));
    }

    @Test
    void loadAndShowDocuments() throws Exception
    {
        // The buffer shows each field as its name padded to nine characters, then the text and a
        // line separator; the \r inside TEXT becomes a line separator too.
        assertTrue(rtv.LoadDocumentByPosition(0));
        assertEquals("The quick brown fox" + NL + "jumps over", rtv.GetDocumentField(3));
        assertEquals("TITLE    Alpha report" + NL + "AUTHOR   Miller" + NL + "TEXT     The quick brown fox" + NL + "jumps over" + NL,
                     rtv.GetDocumentBuffer());
        // Field 9 does not exist (code 31); document 3 lacks AUTHOR, which GetDocumentField
        // reports as null and GetDocumentFieldEx as an empty string; ResetDocumentField clears the
        // loaded fields, so even field 1 then reads null.
        assertNull(rtv.GetDocumentField(9));
        assertEquals(31, rtv.nErrorCode);
        assertTrue(rtv.LoadDocumentByPosition(3));
        assertNull(rtv.GetDocumentField(2));
        assertEquals("", rtv.GetDocumentFieldEx(2));
        assertEquals("Delta", rtv.GetDocumentFieldEx(1));
        rtv.ResetDocumentField();
        assertNull(rtv.GetDocumentField(1));

        // field profile {count, fields...}; format bit 1 hides the names
        assertEquals(0, rtv.SetDocumentOption(new short[] {2, 1, 3}, 1));
        assertTrue(rtv.LoadDocumentByPosition(1));
        assertEquals("Beta notes" + NL + "Straße und Äpfel" + NL, rtv.GetDocumentBuffer());
        assertNull(rtv.GetDocumentField(2));
        // A field number past the field count (7) or a count larger than the fields listed ({3,
        // 1}) is rejected with -1; null is accepted and the later tests see all fields again.
        assertEquals(-1, rtv.SetDocumentOption(new short[] {1, 7}, 0));
        assertEquals(-1, rtv.SetDocumentOption(new short[] {3, 1}, 0));
        assertEquals(0, rtv.SetDocumentOption(null, 0));

        // hits in document order, positions out of range
        assertEquals(2, rtv.SearchIndex("report", 7));
        assertTrue(rtv.LoadDocumentBySearchId(1, 7));
        assertEquals("Gamma report", rtv.GetDocumentField(1));
        // the hit is read anew after a document loaded by position
        assertTrue(rtv.LoadDocumentByPosition(1));
        assertTrue(rtv.LoadDocumentBySearchId(1, 7));
        assertEquals("Gamma report", rtv.GetDocumentField(1));
        // Slot 7 has two hits, so hit 4 is out of range with code 18; slot 100 gives 20, and
        // position 4 is past the four documents.
        assertFalse(rtv.LoadDocumentBySearchId(2, 7));
        assertFalse(rtv.LoadDocumentBySearchId(4, 7));
        assertEquals(18, rtv.nErrorCode);
        assertFalse(rtv.LoadDocumentBySearchId(0, 100));
        assertEquals(20, rtv.nErrorCode);
        assertFalse(rtv.LoadDocumentByPosition(4));

        // hits in the order of a sort file: u32 at 4 = n, from 8+n one u24 document number (1-based) each
        Path pSort = tmp.resolve("order.srt");
        // Here n is 2, so bytes 8 and 9 (9, 9) are skipped and the list reads 4, 3, 2, 1: Delta,
        // Gamma, Beta, Alpha.
        Files.write(pSort, new byte[] {0, 0, 0, 0, 2, 0, 0, 0, 9, 9, 4, 0, 0, 3, 0, 0, 2, 0, 0, 1, 0, 0});
        // Once the sort file is active, hits of the next search come in its order; a missing file
        // returns false.
        assertTrue(rtv.rtBitBuffer.SetActiveSortFile(pSort.toString()));
        assertEquals(4, rtv.SearchIndex("*", 8));
        String szOrder = "";
        // Each loaded title adds its first letter, so the string records the hit order.
        for (int i = 0; i < 4; i++)
        {
            assertTrue(rtv.LoadDocumentBySearchId(i, 8));
            szOrder += rtv.GetDocumentField(1).charAt(0);
        }
        assertEquals("DGBA", szOrder);
        assertFalse(rtv.rtBitBuffer.SetActiveSortFile(tmp.resolve("none.srt").toString()));

        // a hit whose document cannot be read is not taken as loaded when asked for again
        String[] pszFiles = Sample().Write(tmp.toFile(), "badref");
        try (RandomAccessFile raf = new RandomAccessFile(pszFiles[3], "rw"))
        {
            // In version 3 with LZW a ref record is 12 bytes (doc offset, text length, stored
            // length, 4 bytes each); byte 3 of record 2 is the top byte of document 2's doc
            // offset, so 0x7F there points far beyond the file.
            raf.seek(2 * 12 + 3);
            raf.write(0x7F);
        }
        RtvDispatcher rtvBadRef = new RtvDispatcher();
        assertTrue(rtvBadRef.OpenDatabase(pszFiles[0], pszFiles[1], pszFiles[2], pszFiles[3], pszFiles[4]));
        assertEquals(2, rtvBadRef.SearchIndex("report", 1));
        // Hit 1 is document 2; the second call must fail as well.
        assertFalse(rtvBadRef.LoadDocumentBySearchId(1, 1));
        assertFalse(rtvBadRef.LoadDocumentBySearchId(1, 1));
    }

    @Test
    void documentFormats() throws Exception
    {
        // version 2 (magic 260) with table coding, version 3 with XOR coding, uncompressed version 3
        for (int nVariant = 0; nVariant < 3; nVariant++)
        {
            // A fresh database per variant, written under its own name so files of different
            // variants do not collide.
            RtvTestDatabase db = Sample();
            db.nVersion = nVariant == 0 ? 2 : 3;
            db.nByteCoding = nVariant == 0 ? 2 : nVariant == 1 ? 1 : 0;
            db.bLzw = nVariant != 2;
            RtvDispatcher rtvVariant = Open(db, "variant" + nVariant);
            assertTrue(rtvVariant.LoadDocumentByPosition(1), "variant " + nVariant);
            // The umlaut field checks that bytes survive the byte coding and the unpacking of each
            // variant.
            assertEquals("Straße und Äpfel", rtvVariant.GetDocumentField(3), "variant " + nVariant);
            if (nVariant == 2)
                assertTrue(rtvVariant.rtUncompress.DecompressBuffer(0));
            assertTrue(rtvVariant.LoadDocumentByPosition(0));
            assertEquals("TITLE    Alpha report" + NL + "AUTHOR   Miller" + NL + "TEXT     The quick brown fox" + NL + "jumps over" + NL,
                         rtvVariant.GetDocumentBuffer(), "variant " + nVariant);
            // Every variant must give the same search counts as the sample.
            assertEquals(2, rtvVariant.SearchIndex("quick AND brown", 1));
            assertEquals(1, rtvVariant.SearchIndex("quick NEAR brown", 1), "variant " + nVariant);
        }
    }

    @Test
    void exportDocuments() throws Exception
    {
        String szText = tmp.resolve("doc.txt").toString();
        // The text export writes each field as its padded name and text with no line separators
        // between fields.
        assertTrue(rtv.ExportDocByPos2File(szText, 1));
        assertEquals("TITLE    Beta notesAUTHOR   MoserTEXT     Straße und Äpfel", Files.readString(Path.of(szText)));
        // by search id: the n-th hit of the last search ("report": Alpha, Gamma)
        assertEquals(2, rtv.SearchIndex("report", 7));
        // {1, 1} selects only field 1, and with format 0 the file holds just its text; the export
        // profile is then set back to null.
        assertEquals(0, rtv.SetExportOption(new short[] {1, 1}, 0));
        assertTrue(rtv.ExportDocBySearchId2File(szText, 1));
        assertEquals("Gamma report", Files.readString(Path.of(szText)));
        assertEquals(0, rtv.SetExportOption(null, 1));

        String szHtml = tmp.resolve("doc.html").toString();
        // The HTML export is a table with one row per present field: document 3 has no AUTHOR row,
        // and a line break inside a field becomes <BR> followed by a line separator.
        assertTrue(rtv.ExportDocByPos2HtmlFile(szHtml, 3));
        String szHtmlText = Files.readString(Path.of(szHtml));
        assertTrue(szHtmlText.startsWith("<table cellpadding=2 align=\"left\">"));
        assertTrue(szHtmlText.contains("TITLE</font><td bgcolor=\"#eeeeee\">" + NL + "Delta</td></td></tr>"));
        assertTrue(szHtmlText.endsWith("lazy dog</td></td></tr></table>"));
        assertFalse(szHtmlText.contains("AUTHOR"));
        assertTrue(rtv.ExportDocByPos2HtmlFile(szHtml, 0));
        assertTrue(Files.readString(Path.of(szHtml)).contains("fox<BR>" + NL + "jumps over"));
        // Search-id exports use the latest search: delta in slot 8 has one hit, exported as hit 0.
        assertEquals(1, rtv.SearchIndex("delta", 8));
        assertTrue(rtv.ExportDocBySearchId2HtmlFile(szHtml, 0));
        assertTrue(Files.readString(Path.of(szHtml)).contains("Delta</td>"));

        String szAddress = tmp.resolve("doc.csv").toString();
        // The address export writes the field names separated by semicolons, then the texts each
        // followed by a semicolon, both lines ending in CRLF; the in-field line break becomes a
        // space.
        assertTrue(rtv.ExportDocByPos2AddressFile(szAddress, 0));
        assertEquals("TITLE;AUTHOR;TEXT\r\nAlpha report;Miller;The quick brown fox jumps over;\r\n", Files.readString(Path.of(szAddress)));

        // Position 4 and hit -1 are both out of range, and both exports fail with code 29.
        assertFalse(rtv.ExportDocByPos2File(szText, 4));
        assertEquals(29, rtv.nErrorCode);
        assertFalse(rtv.ExportDocBySearchId2File(szText, -1));
        assertEquals(29, rtv.nErrorCode);

        // version 2 exports write the field text without its terminating zero
        RtvTestDatabase db = Sample();
        db.nVersion = 2;
        // A version 2 doc stores a field-number byte before each field's text, yet the exports
        // must equal the version 3 output.
        RtvDispatcher rtv2 = Open(db, "v2");
        assertTrue(rtv2.ExportDocByPos2File(szText, 1));
        assertEquals("TITLE    Beta notesAUTHOR   MoserTEXT     Straße und Äpfel", Files.readString(Path.of(szText)));
        assertTrue(rtv2.ExportDocByPos2HtmlFile(szHtml, 3));
        assertTrue(Files.readString(Path.of(szHtml)).endsWith("lazy dog</td></td></tr></table>"));
        assertTrue(rtv2.ExportDocByPos2AddressFile(szAddress, 0));
        assertEquals("TITLE;AUTHOR;TEXT\r\nAlpha report;Miller;The quick brown fox jumps over;\r\n", Files.readString(Path.of(szAddress)));
    }

    @Test
    void browseIndexTerms() throws Exception
    {
        // InitPrefixTable returns the number of terms in index 002; each line is hit count, tab,
        // term and CRLF, starting at the given 0-based position for at most the given count.
        assertEquals(2, rtv.InitPrefixTable("002"));
        assertEquals("2\tMILLER\r\n1\tMOSER\r\n", rtv.LoadPrefixTableByPosition(0, 10));
        assertEquals("1\tMOSER\r\n", rtv.LoadPrefixTableByPosition(1, 10));
        // Lookup by name folds case, and LoadPrefixTableByName starts at the named term.
        assertEquals(1, rtv.GetPrefixEntryPosition("moser"));
        assertEquals("1\tMOSER\r\n", rtv.LoadPrefixTableByName("moser", 1));
        // Position 2 is past the two terms and gives code 23; an unknown id gives 17.
        rtv.LoadPrefixTableByPosition(2, 1);
        assertEquals(23, rtv.nErrorCode);
        assertEquals(-1, rtv.InitPrefixTable("009"));
        assertEquals(17, rtv.nErrorCode);

        // several leaf pages under one root, then under two levels of pages
        RtvTestDatabase db = new RtvTestDatabase("WORD");
        for (String szWord : new String[] {"ant", "bee", "cat", "dog", "eel", "fox", "gnu"})
            db.AddDocument(szWord);
        db.IndexFields("001", 1);
        // Three terms per page give three leaf pages under one root; two per page give four
        // leaves, two parent pages and a root, and reading from position 3 crosses from the DOG
        // leaf into the next.
        db.nPageTerms = 3;
        RtvDispatcher rtvPages = Open(db, "pages");
        assertEquals(7, rtvPages.InitPrefixTable("001"));
        assertEquals("1\tANT\r\n1\tBEE\r\n1\tCAT\r\n1\tDOG\r\n1\tEEL\r\n1\tFOX\r\n1\tGNU\r\n", rtvPages.LoadPrefixTableByPosition(0, 10));
        db.nPageTerms = 2;
        RtvDispatcher rtvLevels = Open(db, "levels");
        assertEquals(7, rtvLevels.InitPrefixTable("001"));
        assertEquals("1\tANT\r\n", rtvLevels.LoadPrefixTableByPosition(0, 1));
        assertEquals("1\tDOG\r\n1\tEEL\r\n1\tFOX\r\n", rtvLevels.LoadPrefixTableByPosition(3, 3));
    }

    @Test
    void largeDatabaseUsesTempFiles() throws Exception
    {
        // more than 65,528 documents: result sets live in temp files under RTVTEMPPATH
        int[] pnLarge = CountParityQueries(70000, "large");
        int[] pnSmall = CountParityQueries(600, "small");
        assertArrayEquals(ExpectedParityCounts(70000), pnLarge);
        assertArrayEquals(ExpectedParityCounts(600), pnSmall);
    }

    /**
     * Query i runs in slot i + 1; the last one mixes OR and AND under parentheses.
     */
    private static final String[] PARITY_QUERIES = {"even", "three", "even AND three", "even OR three", "NOT three",
                                                    "even AND NOT three", "(odd OR three) AND seven"};

    private int[] CountParityQueries(int nDocs, String szName) throws Exception
    {
        RtvTestDatabase db = new RtvTestDatabase("NUMBER");
        for (int d = 0; d < nDocs; d++)
            db.AddDocument((d % 2 == 0 ? "even" : "odd") + (d % 3 == 0 ? " three" : "") + (d % 7 == 0 ? " seven" : ""));
        db.IndexFields("001", 1);
        RtvDispatcher rtvParity = Open(db, szName);
        // The bit buffer mode must switch exactly above 65,528 documents.
        assertEquals(nDocs > 65528, rtvParity.rtBitBuffer.GetBitBufferMode());
        int[] pnCounts = new int[PARITY_QUERIES.length];
        for (int i = 0; i < PARITY_QUERIES.length; i++)
            pnCounts[i] = rtvParity.SearchIndex(PARITY_QUERIES[i], i + 1);
        // the second hit of "even AND three" is document 6
        assertTrue(rtvParity.LoadDocumentBySearchId(1, 3));
        assertEquals("even three", rtvParity.GetDocumentField(1));
        return pnCounts;
    }

    private static int[] ExpectedParityCounts(int nDocs)
    {
        int[] pnCounts = new int[PARITY_QUERIES.length];
        for (int d = 0; d < nDocs; d++)
        {
            boolean bEven = d % 2 == 0, bThree = d % 3 == 0, bSeven = d % 7 == 0;
            // Mirrors PARITY_QUERIES in order; for 600 documents even AND three counts the
            // multiples of 6 from 0 to 594, which is 100.
            boolean[] pbHit = {bEven, bThree, bEven && bThree, bEven || bThree, !bThree, bEven && !bThree, (!bEven || bThree) && bSeven};
            for (int i = 0; i < pbHit.length; i++)
                pnCounts[i] += pbHit[i] ? 1 : 0;
        }
        return pnCounts;
    }
}
