/*
 * Covers the general helpers: splitting text into quoted fields and lines, converting text for
 * HTML, XML and file names, and comparing, copying, zipping and deleting files. It also covers
 * checking directories, handling path strings and writing log lines. Every file is created under a
 * JUnit temporary directory. The error-log name is a shared static, so its test restores the old
 * value afterwards.
 */
package WelroRel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClsUtilsTest
{
    @TempDir
    Path tmp;

    /**
     * ISO-8859-1 writes each char as one byte, so file sizes equal text lengths in the compare and
     * copy checks.
     */
    private String write(String szName, String szText) throws Exception
    {
        Path p = tmp.resolve(szName);
        Files.write(p, szText.getBytes(StandardCharsets.ISO_8859_1));
        return p.toString();
    }

    @Test
    void splitStringParamKeepsQuotedSeparators()
    {
        String[] szParams = new String[5];
        // The quotes protect the ";" inside "b;c" and are removed because the flag is true; the
        // blanks around " d " are trimmed away.
        assertEquals(3, ClsUtils.SplitStringParam("a;\"b;c\"; d ".toCharArray(), '"', ';', true, szParams));
        assertArrayEquals(new String[] {"a", "b;c", "d"}, new String[] {szParams[0], szParams[1], szParams[2]});
        // quote kept in the field when bTesteCFquote is false, empty fields count
        assertEquals(3, ClsUtils.SplitStringParam("\"x\";;y".toCharArray(), '"', ';', false, szParams));
        assertEquals("\"x\"", szParams[0]);
        assertEquals("", szParams[1]);
        // blanks as separator: runs of blanks are one separator
        assertEquals(2, ClsUtils.SplitStringParam("  a   b ".toCharArray(), '"', ' ', true, szParams));
        assertEquals("b", szParams[1]);
        // more fields than the array holds
        assertEquals(1, ClsUtils.SplitStringParam("1;2;3".toCharArray(), '"', ';', true, new String[2]));
    }

    @Test
    void splitStringParamExBothForms()
    {
        Vector<String> vParams = new Vector<String>();
        // A quoted tab stays inside field 1, and the trailing tab adds an empty third field.
        assertEquals(3, ClsUtils.SplitStringParamEx("a\t\"b\tc\"\t".toCharArray(), '"', '\t', true, vParams));
        assertEquals("b\tc", vParams.get(1));
        assertEquals("", vParams.get(2));
        List<String> lParams = new ArrayList<String>();
        // Any List is accepted; the quote char here is "'", kept in the field since the flag is
        // false.
        assertEquals(2, ClsUtils.SplitStringParamEx(" x  'y z' ".toCharArray(), '\'', ' ', false, lParams));
        assertEquals("'y z'", lParams.get(1));
    }

    @Test
    void splitStringParamMaxGivesLastFieldTheRest()
    {
        String[] szParams = new String[2];
        // The limit of 2 stops splitting after the first "=", so the later "=" and "?" stay in the
        // last field.
        assertEquals(2, ClsUtils.SplitStringParamMax("Url=jdbc:x://h/db?user=a".toCharArray(), '"', '=', true, 2, szParams));
        assertEquals("Url", szParams[0]);
        assertEquals("jdbc:x://h/db?user=a", szParams[1]);
        // With no separator in the text the count is 1.
        assertEquals(1, ClsUtils.SplitStringParamMax("Name".toCharArray(), '"', '=', true, 2, szParams));
    }

    @Test
    void getStringParamAndLinesAndTrim()
    {
        // Fields are picked by zero-based index after the same quote handling as the split; an
        // index past the end, such as 5, yields "".
        assertEquals("b;c", ClsUtils.GetStringParam("a;\"b;c\";d".toCharArray(), '"', ';', true, 1));
        assertEquals("d", ClsUtils.GetStringParam("a;\"b;c\";d".toCharArray(), '"', ';', true, 2));
        assertEquals("", ClsUtils.GetStringParam("a;b".toCharArray(), '"', ';', true, 5));
        assertEquals("two", ClsUtils.GetStringParam(" one  two ".toCharArray(), '"', ' ', true, 1));

        Vector<String> vLines = new Vector<String>();
        String szText = "l1" + ClsUtils.szNewLine + "\"q" + ClsUtils.szNewLine + "q\"" + ClsUtils.szNewLine + "l3";
        // A newline inside quotes does not end a line, so the quoted part becomes one entry with
        // its quotes removed.
        assertEquals(3, ClsUtils.SplitStringLinesEx(szText.toCharArray(), '"', true, vLines));
        assertEquals("l1", vLines.get(0));
        assertEquals("q" + ClsUtils.szNewLine + "q", vLines.get(1));
        assertEquals("l3", vLines.get(2));

        // Every occurrence of the char is removed, not only those at the ends.
        assertEquals("123", ClsUtils.TrimCharacter("\"1\"2\"3".toCharArray(), '"'));
    }

    @Test
    void textConversions()
    {
        // Umlauts and ß become named entities, and an existing "&amp;" comes out unchanged instead
        // of double-escaped.
        assertEquals("M&uuml;ller &amp; &Auml;&szlig;", ClsUtils.TransLine2Html("Müller &amp; Äß".toCharArray()));
        // The five markup chars become the predefined XML entities, and non-ASCII chars become hex
        // references: ü becomes &#xFC;.
        assertEquals("&lt;a b=&apos;1&apos;&gt;&amp;&quot;&#xFC;&#xDF;", ClsUtils.TransLine2XML("<a b='1'>&\"üß".toCharArray()));
        // Upper-case entity names are turned into their lower-case forms.
        assertEquals("&lt;b&gt;&amp;&quot;&apos;&lt;", ClsUtils.ConvertUpperXMLTag("&LT;b&GT;&AMP;&QUOT;&APOS;&LT;"));
        // Umlauts become two letters keeping the case of the first ("Ä" to "AE"), and ß becomes
        // "SS".
        assertEquals("GroeSSe-aeueAEOEUE", ClsUtils.ConvertSimpleFileName("Größe-äüÄÖÜ".toCharArray()));
        assertTrue(ClsUtils.GetCurLogDateTime().matches("\\d{14}"));
    }

    @Test
    void compareAndCopyFiles() throws Exception
    {
        String szSrc = write("src.txt", "abc");
        String szDst = write("dst.txt", "abcdefgh");
        String szEmpty = write("empty.txt", "");
        // Files of different size, an empty file and a missing file all compare as unequal, with
        // no exception thrown.
        assertFalse(ClsUtils.compareFile(szSrc, szDst));
        assertFalse(ClsUtils.compareFile(szEmpty, szDst));
        assertFalse(ClsUtils.compareFile(szSrc, tmp.resolve("none").toString()));
        // Copying over the longer destination leaves exactly "abc", so the old tail is not kept.
        assertTrue(ClsUtils.copyFile(szSrc, szDst));
        assertEquals("abc", Files.readString(Path.of(szDst)));
        assertTrue(ClsUtils.compareFile(szSrc, szDst));
        assertFalse(ClsUtils.copyFile(tmp.resolve("none").toString(), szDst));
    }

    @Test
    void zipDeleteAndDirectories() throws Exception
    {
        Vector<String> vFiles = new Vector<String>();
        vFiles.add(write("a.txt", "AAA"));
        vFiles.add(write("b.txt", "BB"));
        String szZip = tmp.resolve("out.zip").toString();
        // Entries are stored by file name only, in list order, not under their full temporary
        // path.
        assertTrue(ClsUtils.ZipFile(vFiles, szZip));
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(szZip))
        {
            List<String> lNames = new ArrayList<String>();
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
                lNames.add(e.nextElement().getName());
            assertEquals(List.of("a.txt", "b.txt"), lNames);
            assertEquals("BB", new String(zf.getInputStream(zf.getEntry("b.txt")).readAllBytes()));
        }
        ClsUtils.DeleteFile(vFiles.get(0));
        assertFalse(new File(vFiles.get(0)).exists());

        StringBuffer szInfo = new StringBuffer();
        // An existing directory gives 0; a missing one gives 4 and adds "existiert nicht" to the
        // info; an empty name gives 1.
        assertEquals(0, ClsUtils.CheckDirs(new String[] {tmp.toString()}, szInfo));
        assertEquals(4, ClsUtils.CheckDirs(new String[] {tmp.resolve("missing").toString()}, szInfo));
        assertTrue(szInfo.toString().contains("existiert nicht"));
        assertEquals(1, ClsUtils.CheckDirs(new String[] {""}, szInfo));

        // The directory part keeps its trailing "/"; a name without a separator comes back
        // unchanged.
        assertEquals("/a/b/", ClsUtils.GetDir("/a/b/c.txt"));
        assertEquals("c.txt", ClsUtils.GetDir("c.txt"));
        // A "/" is added only when missing.
        assertEquals("/a/", ClsUtils.AddBackslash("/a"));
        assertEquals("/a/", ClsUtils.AddBackslash("/a/"));
        assertEquals("c:/x/y", ClsUtils.ReplaceFileSeparator("c:\\x\\y".toCharArray()));
    }

    @Test
    void errorLogLines() throws Exception
    {
        // Saves the shared static log name so the finally block can restore it for other tests.
        String szOld = ClsUtils.szErrLogFileName;
        try
        {
            ClsUtils.szErrLogFileName = tmp.resolve("err.log").toString();
            ClsUtils.Write2ErrLog("Head", "Desc", "Msg");
            ClsUtils.Write2Log(ClsUtils.szErrLogFileName, "second");
            // An empty file name writes nothing, which is why exactly two lines are expected.
            ClsUtils.Write2Log("", "not written");
            List<String> lLines = Files.readAllLines(Path.of(ClsUtils.szErrLogFileName), StandardCharsets.ISO_8859_1);
            assertEquals(2, lLines.size());
            // Each error line starts with two fields of its own, then "Head;Desc;Msg" separated by
            // ";".
            assertTrue(lLines.get(0).matches(".+;.+;Head;Desc;Msg"), lLines.get(0));
            assertTrue(lLines.get(1).endsWith(";second"));
        }
        finally
        {
            ClsUtils.szErrLogFileName = szOld;
        }
    }
}
