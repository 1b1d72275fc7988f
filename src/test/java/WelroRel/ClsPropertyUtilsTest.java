/*
 * Checks the property-file helper against a temporary file. An instance loads every key once and
 * answers lookups with a default, while the static methods read or rewrite one key directly in the
 * file. The test expects "//" lines to be skipped and the first "=" to split key from value. A
 * repeated key is reached by its occurrence index, and a set returns the value it replaced.
 */
package WelroRel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClsPropertyUtilsTest
{
    @TempDir
    Path tmp;

    @Test
    void readAndWriteProperties() throws Exception
    {
        Path pFile = tmp.resolve("app.properties");
        // The content covers a comment line, blanks around "=", a value holding more "=", a key
        // sharing the prefix "Login", a repeated key "Multi" and a non-ASCII value.
        Files.writeString(pFile, "// comment=no\nLogin = admin\nUrl=jdbc:x://h/db?user=a\nLoginName=other\nMulti=1\nMulti=2\nStadt=K\u00f6ln\n");
        String szFile = pFile.toString();

        ClsPropertyUtils props = new ClsPropertyUtils();
        assertTrue(props.getAllProperties(szFile));
        assertEquals("admin", props.getProperty("Login", "def"));
        assertEquals("jdbc:x://h/db?user=a", props.getProperty("Url", "def"));
        assertEquals("def", props.getProperty("// comment", "def"));
        // The failed load of a missing file is expected to drop the values loaded before, so
        // "Login" falls back to the default afterwards.
        assertFalse(props.getAllProperties(tmp.resolve("none").toString()));
        assertEquals("def", props.getProperty("Login", "def"));

        assertEquals("admin", ClsPropertyUtils.getProperty(szFile, "Login", "def"));
        // Keys must match whole: "LoginName" does not answer "Login", and the prefix "Log" finds
        // nothing.
        assertEquals("other", ClsPropertyUtils.getProperty(szFile, "LoginName", "def"));
        assertEquals("def", ClsPropertyUtils.getProperty(szFile, "Log", "def"));
        assertEquals("jdbc:x://h/db?user=a", ClsPropertyUtils.getProperty(szFile, "Url", "def"));
        // The index counts occurrences from zero: index 1 is the second "Multi=2", and index 2 is
        // past the two lines, so the result is null.
        assertEquals("2", ClsPropertyUtils.getPropertyEx(szFile, "Multi", 1));
        assertNull(ClsPropertyUtils.getPropertyEx(szFile, "Multi", 2));

        // Only the second "Multi" line is replaced, and the old "2" is returned; the first line
        // keeps "1".
        assertEquals("2", ClsPropertyUtils.setProperty(szFile, "Multi", "3", 1));
        assertEquals("1", ClsPropertyUtils.getPropertyEx(szFile, "Multi", 0));
        assertEquals("3", ClsPropertyUtils.getPropertyEx(szFile, "Multi", 1));
        assertEquals("jdbc:x://h/db?user=a", ClsPropertyUtils.setProperty(szFile, "Url", "jdbc:y://h/db?user=b"));
        assertEquals("jdbc:y://h/db?user=b", ClsPropertyUtils.getProperty(szFile, "Url", "def"));
        // A key not in the file is added, and an empty string comes back as its previous value.
        assertEquals("", ClsPropertyUtils.setProperty(szFile, "New", "v"));
        assertEquals("v", ClsPropertyUtils.getProperty(szFile, "New", "def"));
        // the rewritten file keeps the other lines readable in the charset they are read with
        assertEquals("K\u00f6ln", ClsPropertyUtils.getProperty(szFile, "Stadt", "def"));
    }
}
