/*
 * Tests the public tools: appending request logs, and the error-message catalogue with its
 * language column and fallbacks. It also tests number and text conversion, zipping and deleting a
 * file, and sorting strings. Request-log names, the catalogue table, its language code and the
 * error-log name are shared statics; each test saves and restores them, or resets them in finally.
 */
package WelroRel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PubToolsTest
{
    @TempDir
    Path tmp;

    @Test
    void requestLogs() throws Exception
    {
        // Saves both static log names so the finally block can put them back.
        String szOldReq = PubTools.szReqFileName, szOldRev = PubTools.szReqReverseFileName;
        try
        {
            PubTools.szReqFileName = tmp.resolve("req.log").toString();
            PubTools.szReqReverseFileName = tmp.resolve("rev.log").toString();
            assertTrue(PubTools.LogRequest("one"));
            assertTrue(PubTools.LogRequest("two"));
            assertTrue(PubTools.LogReverseRequest("rev"));
            String szOwn = tmp.resolve("own.log").toString();
            assertTrue(PubTools.LogRequest(szOwn, "own"));
            // A path inside a missing directory makes the log call return false.
            assertFalse(PubTools.LogRequest(tmp.resolve("no/such/dir.log").toString(), "x"));
            // Each entry is appended in call order and ends with "\r\n".
            assertEquals("one\r\ntwo\r\n", Files.readString(Path.of(PubTools.szReqFileName)));
            assertEquals("rev\r\n", Files.readString(Path.of(PubTools.szReqReverseFileName)));
            assertEquals("own\r\n", Files.readString(Path.of(szOwn)));
        }
        finally
        {
            PubTools.szReqFileName = szOldReq;
            PubTools.szReqReverseFileName = szOldRev;
        }
    }

    @Test
    void errorCatalogueLanguageAndFallback() throws Exception
    {
        String szOldLog = ClsUtils.szErrLogFileName;
        try
        {
            ClsUtils.szErrLogFileName = tmp.resolve("err.log").toString();
            // A missing catalogue file and an empty name both fail to initialize.
            assertFalse(PubTools.InitCatchMessage(tmp.resolve("none.txt").toString(), 0));
            assertFalse(PubTools.InitCatchMessage("", 0));

            Path pCat = tmp.resolve("errors.txt");
            // The catalogue mixes a "//" line, a blank line, a quoted message holding ";", a
            // trailing "// comment" and a line with only one language.
            Files.write(pCat, ("// catalogue\n"
                + "prog_err;\"Programmfehler\";\"Program error\"\n"
                + "\n"
                + "DISKFULL_ERR;\"Platte voll; bitte aufräumen\";\"Disk full\" // comment\n"
                + "ONLY_DE;\"Nur deutsch\"\n").getBytes(StandardCharsets.ISO_8859_1));
            // Language 1 selects the second message column, and codes match without regard to
            // case. A code with no second column falls back to the first, and an unknown code
            // gives a fixed text naming it.
            assertTrue(PubTools.InitCatchMessage(pCat.toString(), 1));
            assertEquals("Program error", PubTools.GetCatchMessage("Prog_Err"));
            assertEquals("Nur deutsch", PubTools.GetCatchMessage("ONLY_DE"));
            assertEquals("Error code: NOPE does not defined.", PubTools.GetCatchMessage("NOPE"));
            // Reloading with language 0 selects the first column; the ";" inside the quotes is
            // kept.
            assertTrue(PubTools.InitCatchMessage(pCat.toString(), 0));
            assertEquals("Platte voll; bitte aufräumen", PubTools.GetCatchMessage("DISKFULL_ERR"));

            String[] szErr = {"Head", "", "java.io.IOException: No space left on device"};
            // The message is chosen from the exception text in szErr[2]: "No space left on device"
            // maps to the disk-full entry.
            PubTools.FilterIOException(szErr);
            assertEquals("Platte voll; bitte aufräumen", szErr[1]);
            String[] szErr2 = {"Head2", "", "broken pipe"};
            // Other text falls back to the program-error entry, and the triple is logged as the
            // last error-log line.
            PubTools.FilterIOException(szErr2);
            assertEquals("Programmfehler", szErr2[1]);
            List<String> lLog = Files.readAllLines(Path.of(ClsUtils.szErrLogFileName), StandardCharsets.ISO_8859_1);
            assertTrue(lLog.get(lLog.size() - 1).endsWith(";Head2;Programmfehler;broken pipe"));
        }
        finally
        {
            // With the table reset to null, GetCatchMessage reports that no messages are loaded.
            PubTools.hashErrorMsg = null;
            PubTools.nErrorLangCode = 0;
            ClsUtils.szErrLogFileName = szOldLog;
        }
        assertEquals("Message not initialized.", PubTools.GetCatchMessage("PROG_ERR"));
    }

    @Test
    void numberAndTextConversion()
    {
        // The expected strings show rounding to two decimals without grouping: 0.001 gives "0.00",
        // while 2.5 stays "2.5".
        assertEquals("3.14", PubTools.Double2String(3.14159));
        assertEquals("2.5", PubTools.Double2String(2.5));
        assertEquals("0.00", PubTools.Double2String(0.001));
        assertEquals("12345678.91", PubTools.Double2String(12345678.912));
        assertEquals(42, PubTools.ParseInteger("42", 7));
        // Text that is not a whole number returns the given default.
        assertEquals(7, PubTools.ParseInteger("4x", 7));
        // Only the digits are kept and joined, so "a1-2b3" gives 123 and the "-" is dropped; no
        // digits, or empty input, gives 0.
        assertEquals(123, PubTools.String2Int("a1-2b3".toCharArray()));
        assertEquals(0, PubTools.String2Int("abc".toCharArray()));
        assertEquals(0, PubTools.String2Int(new char[0]));
        assertEquals("EßARTS", PubTools.MakeReverse("STRAßE".toCharArray()));
        assertTrue(PubTools.GetCurrentDateHourMin().matches("\\d{10}"));
        assertTrue(PubTools.GetDayTimeFileFormat().matches("[A-Z][a-z]{2}[A-Z][a-z]{2}\\d{8}"), PubTools.GetDayTimeFileFormat());
    }

    @Test
    void zipAndDeleteFile() throws Exception
    {
        Path pIn = tmp.resolve("in.txt");
        Files.writeString(pIn, "content");
        String szZip = tmp.resolve("in.zip").toString();
        // Unlike the list-based zip, this entry is named by the full path passed in.
        assertTrue(PubTools.ZipFile(pIn.toString(), szZip));
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(szZip))
        {
            assertEquals("content", new String(zf.getInputStream(zf.getEntry(pIn.toString())).readAllBytes()));
        }
        // A missing input file returns false.
        assertFalse(PubTools.ZipFile(tmp.resolve("none").toString(), tmp.resolve("x.zip").toString()));
        PubTools.DeleteFile(szZip);
        assertFalse(new File(szZip).exists());
    }

    @Test
    void quickSortSortsStrings()
    {
        Vector<String> vData = new Vector<String>(List.of("pear", "apple", "fig", "apple", "banana", "Zebra"));
        QuickSort.Sort(vData);
        // Ordering goes by char code, so upper-case "Zebra" sorts before the lower-case words, and
        // the duplicate "apple" is kept.
        assertEquals(List.of("Zebra", "apple", "apple", "banana", "fig", "pear"), vData);
        Vector<String> vOne = new Vector<String>(List.of("x"));
        QuickSort.Sort(vOne);
        assertEquals(List.of("x"), vOne);
    }
}
