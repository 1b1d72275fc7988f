/*
 * Checks the ini reader and writer, the database-info helper, the default config path, temp-file
 * naming and text copying against files in a per-test temporary directory. The shared error log is
 * redirected there first, so a failed read can be looked up in it.
 */
package RallaZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import WelroRel.ClsUtils;

class RtvFileToolTest
{
    @TempDir
    Path tmp;

    @BeforeEach
    void PointErrorLog()
    {
        // The log path is static and shared, so each test points it into its own directory before
        // any call can write to it.
        ClsUtils.szErrLogFileName = tmp.resolve("err.log").toString();
    }

    @Test
    void privateProfileReadAndWrite() throws Exception
    {
        Path pIni = tmp.resolve("test.ini");
        // Section and key names match regardless of case, and spaces around [path], around the key
        // and around the value are ignored; KEYLONG must not be taken for KEY, and 1x is no
        // integer, so the default 5 comes back.
        Files.writeString(pIni, "[Other]\nKey=other\n  [path]  \n  rtvTempPath = /tmp/x \nKEYLONG=1\n[NUM]\nN=12\nBAD=1x\n");
        String szIni = pIni.toString();
        assertEquals("/tmp/x", RtvFileTool.GetPrivateProfileString("PATH", "RTVTEMPPATH", "d", szIni));
        assertEquals("other", RtvFileTool.GetPrivateProfileString("OTHER", "key", "d", szIni));
        assertEquals("d", RtvFileTool.GetPrivateProfileString("PATH", "KEY", "d", szIni));
        assertEquals("d", RtvFileTool.GetPrivateProfileString("NONE", "N", "d", szIni));
        assertEquals(12, RtvFileTool.GetPrivateProfileInt("num", "n", 5, szIni));
        assertEquals(5, RtvFileTool.GetPrivateProfileInt("NUM", "BAD", 5, szIni));
        assertEquals(5, RtvFileTool.GetPrivateProfileInt("NUM", "MISSING", 5, szIni));

        // A missing ini returns the default and logs an entry naming GetPrivateProfileString.
        assertEquals("d", RtvFileTool.GetPrivateProfileString("PATH", "X", "d", tmp.resolve("none.ini").toString()));
        assertTrue(Files.readString(Path.of(ClsUtils.szErrLogFileName)).contains("GetPrivateProfileString"));

        // Writing replaces an existing value, adds a key to an existing section without touching
        // its other keys, makes later reads of an emptied key return the default, and appends a
        // new section.
        assertTrue(RtvFileTool.WritePrivateProfileString("NUM", "N", "13", szIni));
        assertEquals(13, RtvFileTool.GetPrivateProfileInt("NUM", "N", 5, szIni));
        assertTrue(RtvFileTool.WritePrivateProfileString("Other", "Added", "v", szIni));
        assertEquals("v", RtvFileTool.GetPrivateProfileString("Other", "Added", "d", szIni));
        assertEquals("other", RtvFileTool.GetPrivateProfileString("Other", "Key", "d", szIni));
        assertTrue(RtvFileTool.WritePrivateProfileString("Other", "Key", "", szIni));
        assertEquals("d", RtvFileTool.GetPrivateProfileString("Other", "Key", "d", szIni));
        assertTrue(RtvFileTool.WritePrivateProfileString("NEW", "K", "new", szIni));
        assertEquals("new", RtvFileTool.GetPrivateProfileString("NEW", "K", "d", szIni));
        // only the key itself is replaced, not a longer key that contains it
        Path pKeys = tmp.resolve("keys.ini");
        Files.writeString(pKeys, "[S]\nMaxKey=1\nKey=2\n");
        assertTrue(RtvFileTool.WritePrivateProfileString("S", "Key", "3", pKeys.toString()));
        assertEquals("1", RtvFileTool.GetPrivateProfileString("S", "MaxKey", "d", pKeys.toString()));
        assertEquals("3", RtvFileTool.GetPrivateProfileString("S", "Key", "d", pKeys.toString()));
        String szFresh = tmp.resolve("fresh.ini").toString();
        // A file that does not exist yet is created with the section and key.
        assertTrue(RtvFileTool.WritePrivateProfileString("S", "K", "1", szFresh));
        assertEquals(1, RtvFileTool.GetPrivateProfileInt("S", "K", 0, szFresh));
    }

    @Test
    void dbFileInfoAndConfigFile() throws Exception
    {
        Path pCheck = tmp.resolve("check.dat");
        Files.writeString(pCheck, "x");
        // The check file gets a fixed modification time; GetDbFileInfo follows the [PATH]
        // geoclient entry to the second ini and its CheckFile, and returns one word followed by
        // the year of that time.
        pCheck.toFile().setLastModified(java.sql.Timestamp.valueOf("2020-03-15 12:00:00").getTime());
        Path pCsv = tmp.resolve("geoclient.ini");
        Files.writeString(pCsv, "[MULTI_ODARS]\nCheckFile=" + pCheck + "\n");
        Path pIni = tmp.resolve("main.ini");
        Files.writeString(pIni, "[PATH]\ngeoclient=" + pCsv + "\n");
        String szInfo = ClsUtils.GetDbFileInfo(pIni.toString());
        assertTrue(szInfo.matches("\\S+ 2020"), szInfo);
        // The second ini has no geoclient entry, so it yields an empty string.
        assertEquals("", ClsUtils.GetDbFileInfo(pCsv.toString()));

        // With the static config path cleared, GetConfigFile falls back to retrieve.ini in the
        // working directory.
        RtvConfigFile.szConfigFile = "";
        assertEquals(System.getProperty("user.dir") + File.separator + "retrieve.ini", RtvConfigFile.GetConfigFile());
    }

    @Test
    void tempAndTextFiles() throws Exception
    {
        // Only a name is made: it lies in the given directory and ends in the suffix, the file
        // itself does not exist, and a missing directory gives null.
        String szTemp = RtvFileTool.CreateExternTempFile(tmp.toString(), ".buf");
        assertEquals(tmp.toString(), new File(szTemp).getParent());
        assertTrue(szTemp.endsWith(".buf"));
        assertFalse(new File(szTemp).exists());
        assertNull(RtvFileTool.CreateExternTempFile(tmp.resolve("none").toString(), ".buf"));

        Path pFrom = tmp.resolve("from.txt");
        Files.writeString(pFrom, "a\r\nb\n");
        String szTo = tmp.resolve("to.txt").toString();
        // Mixed CRLF and LF endings read back as the lines a and b; a missing source returns
        // false.
        assertTrue(RtvFileTool.CopyTextFile(pFrom.toString(), szTo));
        assertEquals(List.of("a", "b"), Files.readAllLines(Path.of(szTo)));
        assertFalse(RtvFileTool.CopyTextFile(tmp.resolve("none").toString(), szTo));
    }
}
