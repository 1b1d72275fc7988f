/*
 * Unit tests for GeoTool's static string helpers, with InitGeoTool called once before any test.
 * They cover normal and phonetic forms, street and house-number splitting, wildcard search
 * expressions, street-name filters and similarity measures. ModifyCity also sets the static flag
 * bModifyCheck, so that flag is checked right after each call.
 */
package GarteVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeoToolTest
{
    @BeforeAll
    static void Init()
    {
        GeoTool.InitGeoTool();
    }

    @Test
    void normalizeAndPhoneticForms()
    {
        // Full spelling, "str." and "ss" all give one uppercase form, with the street suffix split
        // off as its own word.
        assertEquals("INVALIDEN STRAßE", GeoTool.Normalize("Invalidenstraße"));
        assertEquals("INVALIDEN STRAßE", GeoTool.Normalize("Invalidenstr."));
        assertEquals("INVALIDEN STRAßE", GeoTool.Normalize("Invalidenstrasse"));
        assertEquals("DOKTOR MÜLLER WEG", GeoTool.Normalize("Dr.-Müller-Weg"));
        assertEquals("SCHLOß ALLEE", GeoTool.Normalize("Schloßallee"));
        assertEquals("", GeoTool.Normalize(""));
        // Letters with no German replacement rule are only uppercased.
        assertEquals("\u0141\u00d3D\u0179", GeoTool.Normalize("\u0141\u00f3d\u017a"));
        assertEquals("INFLDN SDRS", GeoTool.Soundex("INVALIDEN STRAßE"));
        assertEquals("DKDR MLR WG", GeoTool.Soundex("DOKTOR MÜLLER WEG"));
        assertEquals("DOKTOR MUELLER WEG", GeoTool.ReplaceGermanLing("Dr.-Müller-Weg"));
        // Every occurrence is replaced, including at the very start and when the replacement
        // contains the search text ("A-B" becomes "A--B").
        assertEquals("A - B - C", GeoTool.ReplaceString("A.B.C", ".", " - "));
        assertEquals("YX", GeoTool.ReplaceString(".X", ".", "Y"));
        assertEquals("STRAßE", GeoTool.ReplaceString("STRASSE", "SS", "ß"));
        assertEquals("A--B", GeoTool.ReplaceString("A-B", "-", "--"));
    }

    @Test
    void splitStreetAndHouseNumber()
    {
        // The house number is split from the street, and a letter suffix is separated by a space,
        // even without a space in the input.
        assertEquals(List.of("Hauptstraße", "12 a"), GeoTool.SplitStreetNumber("Hauptstraße 12a".toCharArray()));
        assertEquals(List.of("Bahnhofstr.", "5"), GeoTool.SplitStreetNumber("Bahnhofstr.5".toCharArray()));
        assertEquals(List.of("Markt", ""), GeoTool.SplitStreetNumber("Markt".toCharArray()));
        assertEquals(List.of("Unter den Linden", ""), GeoTool.SplitStreetNumber("Unter den Linden".toCharArray()));
        String[] pszTarget = new String[2];
        // The number before the street, with or without a comma, goes into slot 1 and the street
        // into slot 0; with no number, slot 1 is empty.
        GeoTool.UKSplitStreetHno("12 High Street", pszTarget);
        assertArrayEquals(new String[] {"High Street", "12"}, pszTarget);
        GeoTool.UKSplitStreetHno("12, High Street", pszTarget);
        assertArrayEquals(new String[] {"High Street", "12"}, pszTarget);
        GeoTool.UKSplitStreetHno("High Street", pszTarget);
        assertArrayEquals(new String[] {"High Street", ""}, pszTarget);
        // TrimHouseNumberRange removes all spaces from the range.
        assertEquals("1-9a", GeoTool.TrimHouseNumberRange("1 - 9 a".toCharArray()));
    }

    @Test
    void searchExpressions()
    {
        // "/Main" is cut off and bModifyCheck becomes true; the unchanged "Berlin" sets it back to
        // false.
        assertEquals("Frankfurt", GeoTool.ModifyCity("Frankfurt/Main"));
        assertTrue(GeoTool.bModifyCheck);
        assertEquals("Bad* Homburg*", GeoTool.ModifyCity("Bad Homburg"));
        assertEquals("Berlin", GeoTool.ModifyCity("Berlin"));
        assertFalse(GeoTool.bModifyCheck);
        assertEquals("Unter* den* Linden*", GeoTool.ModifyStreet("Unter den Linden"));
        // A letter followed by a number is joined before the wildcard is added.
        assertEquals("A66*", GeoTool.ModifyStreet("A 66"));
        // The last letter of each word is cut and replaced by "*", even when the word already ends
        // in "*"; a one-letter word is left as it is.
        assertEquals("INVALIDE*", GeoTool.ModifyExp2Search("INVALIDEN"));
        assertEquals("UNTE* DE* LINDE*", GeoTool.ModifyExp2Search("UNTER DEN* LINDEN"));
        assertEquals("A", GeoTool.ModifyExp2Search("A"));
        // A space is inserted between a name and a number that follow each other directly; text
        // that already has the space is unchanged.
        assertEquals("Bundesstrasse 96", GeoTool.ModifyStreetWithNumber("Bundesstrasse96"));
        assertEquals("Hauptstr 5", GeoTool.ModifyStreetWithNumber("Hauptstr 5"));
    }

    @Test
    void streetNameFilters()
    {
        // The leading "AN DER" is dropped; a name without such a prefix is returned unchanged.
        assertEquals("ALSTER", GeoTool.FilterLeadingExpression("AN DER ALSTER"));
        assertEquals("HAUPTSTRASSE", GeoTool.FilterLeadingExpression("HAUPTSTRASSE"));
        String[] pszResult = new String[2];
        // The street word goes into slot 1 and the remaining words, in order, into slot 0; without
        // a street word the call returns false and slot 1 is empty.
        assertTrue(GeoTool.DeleteCommonNormalForm("INVALIDEN STRAßE", pszResult));
        assertArrayEquals(new String[] {"INVALIDEN", "STRAßE"}, pszResult);
        assertTrue(GeoTool.DeleteCommonNormalForm("GOETHE STRAßE NORD", pszResult));
        assertArrayEquals(new String[] {"GOETHE NORD", "STRAßE"}, pszResult);
        assertFalse(GeoTool.DeleteCommonNormalForm("AM MARKT", pszResult));
        assertArrayEquals(new String[] {"AM MARKT", ""}, pszResult);
        assertEquals("STRAßE", GeoTool.DeleteCommonStreetFilter("SANKT JOHANN STRAßE"));
        assertEquals("MUELLER WEG", GeoTool.DeleteCommonStreetFilter("DOKTOR MUELLER WEG"));
    }

    @Test
    void stringComparisons()
    {
        // The score is a percentage: 100 for equal strings, and 0 for an empty string or for
        // strings with no letters in common.
        assertEquals(100.0f, GeoTool.GetStringMatchingEx("INVALIDENSTRASSE", "INVALIDENSTRASSE"));
        float fMisspelt = GeoTool.GetStringMatchingEx("INVALIDENSTRASSE", "INVALIDNSTRASSE");
        assertTrue(fMisspelt > 80 && fMisspelt < 100, String.valueOf(fMisspelt));
        assertEquals(0.0f, GeoTool.GetStringMatchingEx("", "X"));
        assertEquals(0.0f, GeoTool.GetStringMatchingEx("ABC", "XYZ"));
        assertTrue(GeoTool.equalsN("BERLIN".toCharArray(), "BERN".toCharArray(), 3));
        assertFalse(GeoTool.equalsN("BERLIN".toCharArray(), "BERN".toCharArray(), 4));
        // Expected true although the first array holds only 3 of the 5 chars asked for.
        assertTrue(GeoTool.equalsN("BER".toCharArray(), "BERLIN".toCharArray(), 5));
        // The arrays are compared from their ends, so "NEUSTADT" matches "STADT" over 5 chars.
        assertTrue(GeoTool.equalsReverseN("NEUSTADT".toCharArray(), "STADT".toCharArray(), 8, 5, 5));
        assertFalse(GeoTool.equalsReverseN("NEUSTADT".toCharArray(), "STAAT".toCharArray(), 8, 5, 5));
    }
}
