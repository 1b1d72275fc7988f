/*
 * Tests GeoDispatcher, which takes an ini path in its constructor and reads it only when
 * InitGeocoder runs. RtvQueryMultiMode runs a query, fills lMultiHit and the current-result
 * fields, and the getters read those fields afterwards. GetNextMultiHit steps through the hits,
 * and SelectMultiHitResult copies one of them into the current fields. Further tests cover the
 * postal-centre mode, the bounding-box and UTM32N columns, the time limit, init errors and the
 * rating text tables.
 */
package GarteVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import WelroRel.ClsUtils;

class GeoDispatcherTest
{
    @TempDir
    static Path tmp;

    static String szIni;

    @BeforeAll
    static void WriteData() throws Exception
    {
        ClsUtils.szErrLogFileName = tmp.resolve("srverror.log").toString();
        szIni = GeoTestData.Write(tmp.toFile(), false, false);
    }

    /**
     * The dispatcher's szLastError is used as the failure message when InitGeocoder fails.
     */
    static GeoDispatcher Open(String szIniFile)
    {
        GeoDispatcher geo = new GeoDispatcher(szIniFile);
        assertTrue(geo.InitGeocoder(), geo.szLastError);
        return geo;
    }

    @Test
    void queryAndBrowseMultiHits()
    {
        GeoDispatcher geo = Open(szIni);
        // A single house-level hit: the return value is 1, there is no multi-hit, and the
        // precision code is 0.
        assertEquals(1, geo.RtvQueryMultiMode("Invalidenstraße", "43", "10115", "Berlin"));
        assertFalse(geo.IsMultiHit());
        assertEquals("Invalidenstraße", geo.GetLastGeoStreetResult());
        assertEquals("43", geo.GetLastGeoHouseNumberResult());
        assertEquals("hausnummerngenau", geo.GetCurPrecision());
        assertEquals(0, geo.GetCurPrecisionCode());

        assertEquals(1, geo.RtvQueryMultiMode("Invalidenstraße", "", "", "Berlin"));
        assertTrue(geo.IsMultiHit());
        assertEquals(2, geo.GetMultiHitMax());
        List<String> lZips = new ArrayList<String>();
        // GetNextMultiHit returns null after the last hit; each hit string begins with its
        // five-digit postal code.
        for (String szHit; (szHit = geo.GetNextMultiHit()) != null;)
            lZips.add(szHit.substring(0, 5));
        assertEquals(List.of("10115", "10557"), lZips);
        // The index is zero-based, so 1 selects the second hit, the 10557 record.
        assertTrue(geo.SelectMultiHitResult(1));
        assertEquals("10557", geo.pszRtvPostalCodeFldEx);
        assertEquals("Moabit", geo.pszRtvPoCityFldEx);
        // m_szHNo holds the range of the selected street record, while the house-number result
        // stays empty at street level.
        assertEquals("100 - 130", geo.m_szHNo);
        assertEquals("", geo.GetLastGeoHouseNumberResult());
        assertEquals("straßengenau", geo.GetCurPrecision());
        // Street precision is code 1, against 0 for house level.
        assertEquals(1, geo.GetCurPrecisionCode());
        // With two hits, index 2 is out of range and is rejected.
        assertFalse(geo.SelectMultiHitResult(2));
        assertFalse(geo.IsFilterPartOfTown());

        // equal hits are sorted by postal code, city and part of city
        assertEquals(1, geo.RtvQueryMultiMode("Chausseestraße", "", "10115", "Berlin"));
        assertEquals(2, geo.GetMultiHitMax());
        // Both hits share postal code and city, so the part of city decides the order:
        // Gesundbrunnen sorts before Mitte.
        assertTrue(geo.lMultiHit.get(0).contains(";Gesundbrunnen;"));
        assertTrue(geo.lMultiHit.get(1).contains(";Mitte;"));

        // RtvQuerySingleMode searches the current postal region and answers the result slot
        assertEquals(1, geo.RtvQueryMultiMode("Invalidenstraße", "43", "10115", "Berlin"));
        // RtvQuerySingleMode declares a checked exception, so it runs inside assertDoesNotThrow;
        // it answers a positive slot when found and 0 when nothing matches.
        assertDoesNotThrow(() -> assertTrue(geo.RtvQuerySingleMode("Invalidenstraße", "10115", "Berlin") > 0));
        assertDoesNotThrow(() -> assertEquals(0, geo.RtvQuerySingleMode("Invalidenstraße", "99999", "")));
    }

    @Test
    void cityPostalCodeCentres()
    {
        GeoDispatcher geo = Open(szIni);
        // With SetGetZipCode(true), a city-only query lists the postal centres of the city: 10115,
        // 10557 and 10117.
        geo.SetGetZipCode(true);
        assertTrue(geo.RtvQueryMultiMode("", "", "", "Berlin") > 0);
        assertEquals(3, geo.GetMultiHitMax());
        List<String> lZips = new ArrayList<String>();
        for (String szHit : geo.lMultiHit)
            lZips.add(szHit.substring(0, 5));
        assertEquals(List.of("10115", "10557", "10117"), lZips);
        // city level only: hits with a part of city are filtered out
        assertTrue(geo.IsFilterPartOfTown());
        assertEquals(1, geo.GetMultiHitMax());
        assertTrue(geo.lMultiHit.get(0).startsWith("10117;Berlin;;;"));
    }

    @Test
    void boundingBoxAndUtmColumns() throws Exception
    {
        // The bounding-box data set goes into its own subfolder, so it does not overwrite the
        // shared files.
        GeoDispatcher geoBox = Open(GeoTestData.Write(tmp.resolve("bbox").toFile(), false, true));
        assertEquals(1, geoBox.RtvQueryMultiMode("Torstraße", "", "10115", "Berlin"));
        // minima and maxima over both ranges of the street
        assertEquals("13.3990", geoBox.pExtraInfo[15]);
        // The minimum GK4 x: 3798500.00 - 10 = 3798490.00.
        assertEquals("3798490.00", geoBox.pExtraInfo[17]);
        assertEquals("13.4110", geoBox.pExtraInfo[21]);
        // The maximum GK4 y: the larger value 5822500.00 + 10 = 5822510.00.
        assertEquals("5822510.00", geoBox.pExtraInfo[26]);
        // The bounding box adds 12 columns: a minimum and a maximum for each of the six
        // coordinates.
        assertEquals(8 + 15 + 12, geoBox.lMultiHit.get(0).split(";", -1).length);
        // Switching the format off drops the box columns from later hits, although the data still
        // holds them.
        geoBox.SetDataFormat(false, false);
        assertEquals(1, geoBox.RtvQueryMultiMode("Invalidenstraße", "43", "10115", "Berlin"));
        assertEquals(8 + 15, geoBox.lMultiHit.get(0).split(";", -1).length);

        GeoDispatcher geoUtm = Open(GeoTestData.Write(tmp.resolve("utm").toFile(), true, false));
        assertTrue(geoUtm.bUtm32N);
        assertEquals(1, geoUtm.RtvQueryMultiMode("Invalidenstraße", "43", "10115", "Berlin"));
        // The UTM32N values come from the GK4 pair 4593603.96 / 5822646.07: x - 4200000 gives
        // 393603.96 and y + 100 gives 5822746.07.
        assertEquals("393603.96", geoUtm.pExtraInfo[15]);
        assertEquals("5822746.07", geoUtm.pExtraInfo[16]);
        // UTM32N adds two columns to the 8 + 15 of the plain format.
        assertEquals(8 + 17, geoUtm.lMultiHit.get(0).split(";", -1).length);
    }

    @Test
    void timeLimit() throws Exception
    {
        GeoDispatcher geo = Open(szIni);
        // With a limit of 0, GetTimePeriod is expected to report "0".
        geo.lTimeoutProcess = 0;
        assertEquals(1, geo.RtvQueryMultiMode("Invalidenstraße", "43", "10115", "Berlin"));
        assertEquals("0", geo.GetTimePeriod());
        geo.lTimeoutProcess = 20000;
        // An unknown street still counts as one hit, because the answer falls back to the postal
        // centre, and the 20000 ms limit is not reached.
        assertEquals(1, geo.RtvQueryMultiMode("Xyzweg", "1", "10115", "Berlin"));
        assertFalse(geo.bTimeoutOccured);
        Thread.sleep(5);
        // The 5 ms sleep comes after the query, so the period is counted from the query's start up
        // to the moment of the call, not just over the query itself.
        assertTrue(Long.parseLong(geo.GetTimePeriod()) >= 5);
        // the street search of the current region checks the limit counted from the last query's start
        geo.lTimeoutProcess = 1;
        // More than 1 ms has passed since that start, so the region search throws "Timeout
        // occured" and sets bTimeoutOccured.
        Exception e = assertThrows(Exception.class, () -> geo.RtvQuerySingleMode("Xyzweg", "10115", "Berlin"));
        assertEquals("Timeout occured", e.getMessage());
        assertTrue(geo.bTimeoutOccured);
    }

    @Test
    void initErrors() throws Exception
    {
        Path pIni = tmp.resolve("empty.ini");
        Files.writeString(pIni, "[MULTI_ODARS]\n");
        GeoDispatcher geo = new GeoDispatcher(pIni.toString());
        // An ini with only the section header makes InitGeocoder fail without setting an error
        // text.
        assertFalse(geo.InitGeocoder());
        assertEquals("", geo.szLastError);
        Files.writeString(pIni, Files.readString(Path.of(szIni)).replace("Dir000=00", "Dir000=none"));
        // The same object is initialized again after the file was rewritten, which works because
        // the ini is read inside InitGeocoder.
        assertFalse(geo.InitGeocoder());
        assertEquals("Can not open db none", geo.szLastError);
    }

    @Test
    void ratingTexts()
    {
        // The rating functions are called without InitGeocoder.
        GeoDispatcher geo = new GeoDispatcher(szIni);
        String[][] pszRatings = {
            {"AAAA", "4", "hausnummerngenau", "korrekt", ""},
            {"AAAE", "3", "strassengenau", "korrekt", "nur Straßen-Mittelpunkt"},
            {"AAEC", "3", "strassengenau", "korrekt mit Abweichung Straßennamen", "Fehler bei Hausnummer"},
            {"MAAA", "4", "hausnummerngenau", "korrigiert", ""},
            {"CCAA", "0", "nicht geocodiert", "Fehler", "Anschrift konnte nicht korrigiert werden"},
            {"DDAA", "0", "nicht geocodiert", "Fehler", "Anschrift konnte nicht korrigiert werden"},
            {"AACD", "2", "postleitzahlengenau", "Fehler", "Straße nicht gefunden"},
            {"DADD", "1", "ortsgenau", "korrekt", "PLZ oder Ortsmittelpunkt"},
            {"BADD", "2", "postleitzahlengenau", "korrigiert", "PLZ oder Ortsmittelpunkt"},
            {"DAAC", "3", "strassengenau", "korrigiert", "PLZ nicht angegeben, Fehler bei Hausnummer"},
            {"ACAE", "3", "strassengenau", "korrigiert", "Ort nicht gefunden, nur Straßen-Mittelpunkt"},
            {"CAAA", "4", "hausnummerngenau", "korrigiert", "Fehler bei der PLZ"},
            {"ADAA", "4", "hausnummerngenau", "korrigiert", "Ort nicht angegeben"}};
        for (String[] pszRating : pszRatings)
        {
            char[] pcQuality = pszRating[0].toCharArray();
            // Each row gives the quality code, the numeric rating, the rating text and the pair
            // that GetPostQuality returns, and the code is used as the failure message.
            assertEquals(Integer.parseInt(pszRating[1]), geo.GetGeoRating(pcQuality), pszRating[0]);
            assertEquals(pszRating[2], geo.GetGeoRatingString(pcQuality), pszRating[0]);
            assertArrayEquals(new String[] {pszRating[3], pszRating[4]}, geo.GetPostQuality(pcQuality), pszRating[0]);
        }
        String[][] pszKenn = {{"10", "Hausgenau"}, {"15", "Hausgenau"}, {"20", "Strassenschwerpunkt"}, {"25", "Strassenmittelpunkt"},
                              {"30", "Stimmbezirksmittelpunkt"}, {"40", "Ortsteilmittelpunkt"},
                              {"50", "Mittelpunkt des Postleitzahlgebietes"}, {"60", "Gemeindemittelpunkt"},
                              {"99", "Koordinaten-Qualit&auml;t unbekannt"}};
        // GetGeoKennString is static and maps each Kenn to a text; an unknown value such as 99
        // gets the text with an HTML entity.
        for (String[] pszPair : pszKenn)
            assertEquals(pszPair[1], GeoDispatcher.GetGeoKennString(pszPair[0]));
    }
}
