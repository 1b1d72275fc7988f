/*
 * Tests ClsGeocodeAddress against the sample databases that GeoTestData writes once per class into
 * a JUnit temp folder. Each test builds its own geocoder through Open, which fails the test with
 * the geocoder's last error if initGeocoder returns false. The Geocode helper turns a result list
 * into one string, so a whole answer, including how many hits there are and their order, is
 * checked with a single assertEquals. The cases run from exact house hits through street, postal
 * and city centres to ambiguous, misspelt, missing and broken input.
 */
package GarteVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import WelroRel.ClsUtils;

class ClsGeocodeAddressTest
{
    @TempDir
    static Path tmp;

    static String szIni;

    @BeforeAll
    static void WriteData() throws Exception
    {
        // Points the shared static error log into the temp folder before any geocoder code runs,
        // so log output lands inside the folder JUnit removes.
        ClsUtils.szErrLogFileName = tmp.resolve("srverror.log").toString();
        // Plain data set: no UTM32N columns and no bounding box.
        szIni = GeoTestData.Write(tmp.toFile(), false, false);
    }

    /** postal code/part of city|street|house number|quality|probability|precision|rating/info|KENN|X_WGS of each result */
    static String Geocode(ClsGeocodeAddress geo, String szZip, String szCity, String szStreet, String szHouseNo)
    {
        List<ClsGeocodeAddress.GeocodingResult> lResults = geo.geocode(szZip, szCity, szStreet, szHouseNo);
        // Results are joined with "\n", so one hit gives a single line and an empty list gives "",
        // which geocodeNotFoundAndErrors relies on.
        return lResults.stream().map(r -> r.POSTALCODE + "/" + r.DEPENDENTLOCALITY + "|" + r.STREET + "|" + r.HOUSENUMBER + "|"
            + r.HIT_QUALITY + "|" + r.HIT_PROBABILITY + "|" + r.HIT_PRECISION + "|" + r.HIT_RATING + "/" + r.HIT_INFO + "|"
            + r.KENN + "|" + r.X_WGS).collect(Collectors.joining("\n"));
    }

    static ClsGeocodeAddress Open()
    {
        ClsGeocodeAddress geo = new ClsGeocodeAddress();
        // The last error is used as the failure message, so a failed init shows its reason.
        assertTrue(geo.initGeocoder(szIni), geo.getLastError());
        return geo;
    }

    @Test
    void geocodeHouseNumberExact()
    {
        ClsGeocodeAddress geo = Open();
        List<ClsGeocodeAddress.GeocodingResult> lResults = geo.geocode("10115", "Berlin", "Invalidenstraße", "43");
        // A successful geocode is expected to leave the last error empty.
        assertEquals("", geo.getLastError());
        assertEquals(1, lResults.size());
        // The long key is the House key built by GeoTestData: the 40-digit base plus "43" padded
        // to "0043".
        assertEquals("10115;Berlin;Mitte;Invalidenstraße;43;A;A;A;A;korrekt;100;hausnummerngenau;AAAA;;11000000;1100000000000001;"
            + "1100000000000001001000;110000000000000100100000000000000001;11000000000000010010000000000000000100000043;"
            + "13.37950;52.53030;3797096.82;5830771.14;4593603.96;5822646.07;10", lResults.get(0).toString());
    }

    @Test
    void geocodeStreetAndCentreLevels()
    {
        ClsGeocodeAddress geo = Open();
        // With no house number the street record is returned with an empty house number and
        // quality AAAD.
        assertEquals("10115/Mitte|Invalidenstraße||AAAD|95|strassengenau|korrekt/|20|13.38500",
                     Geocode(geo, "10115", "Berlin", "Invalidenstraße", ""));
        // 47 lies in the range 1 - 99 but has no house record, so the answer is the range point,
        // with probability 97 and the hint "nur Straßen-Mittelpunkt".
        assertEquals("10115/Mitte|Invalidenstraße|1 - 99|AAAE|97|strassengenau|korrekt/nur Straßen-Mittelpunkt|20|13.38500",
                     Geocode(geo, "10115", "Berlin", "Invalidenstraße", "47"));
        // 200 lies outside 1 - 99, so the same range point comes back marked "Fehler bei
        // Hausnummer".
        assertEquals("10115/Mitte|Invalidenstraße|1 - 99|AAAC|95|strassengenau|korrekt/Fehler bei Hausnummer|20|13.38500",
                     Geocode(geo, "10115", "Berlin", "Invalidenstraße", "200"));
        // A city alone falls back to the city centre from Dir000, whose postal code is 10117 and
        // whose Kenn is 60.
        assertEquals("10117/|||DADD|95|ortgenau oder postleitzahlengenau|korrekt/PLZ oder Ortsmittelpunkt|60|13.40495",
                     Geocode(geo, "", "Berlin", "", ""));
        assertEquals("10115/Mitte|||ADDD|95|ortgenau oder postleitzahlengenau|korrekt/PLZ oder Ortsmittelpunkt|50|13.38490",
                     Geocode(geo, "10115", "", "", ""));
        assertEquals("10115/Mitte|||AADD|94|ortgenau oder postleitzahlengenau|korrekt/PLZ oder Ortsmittelpunkt|50|13.38490",
                     Geocode(geo, "10115", "Berlin", "", ""));
        // An unknown street falls back to the postal centre of 10115 (Kenn 50), with probability
        // 60 and "Fehler/Straße nicht gefunden".
        assertEquals("10115/Mitte|||AACD|60|ortgenau oder postleitzahlengenau|Fehler/Straße nicht gefunden|50|13.38490",
                     Geocode(geo, "10115", "Berlin", "Xyzweg", "1"));
        // Postal codes starting 14 are answered from the Potsdam database, which has no part of
        // city.
        assertEquals("14467/|Brandenburger Straße|3|AAAA|100|hausnummerngenau|korrekt/|10|13.06150",
                     Geocode(geo, "14467", "Potsdam", "Brandenburger Straße", "3"));
        assertEquals("10115/Mitte|Invalidenstraße|43|ADAA|100|hausnummerngenau|korrigiert/Ort nicht angegeben|10|13.37950",
                     Geocode(geo, "10115", "", "Invalidenstraße", "43"));
    }

    @Test
    void geocodeAmbiguousAddress()
    {
        ClsGeocodeAddress geo = Open();
        // Without a postal code both Berlin records of the street match, and they come back as two
        // equal hits, 10115 before 10557.
        assertEquals("10115/Mitte|Invalidenstraße|1 - 99|DAAD|95|strassengenau|korrigiert/PLZ nicht angegeben|20|13.38500\n"
            + "10557/Moabit|Invalidenstraße|100 - 130|DAAD|95|strassengenau|korrigiert/PLZ nicht angegeben|20|13.36900",
                     Geocode(geo, "", "Berlin", "Invalidenstraße", ""));
        // 200 fits neither 1 - 99 nor 100 - 130, so both hits carry the house-number error.
        assertEquals("10115/Mitte|Invalidenstraße|1 - 99|DAAC|95|strassengenau|korrigiert/PLZ nicht angegeben, Fehler bei Hausnummer|20|13.38500\n"
            + "10557/Moabit|Invalidenstraße|100 - 130|DAAC|95|strassengenau|korrigiert/PLZ nicht angegeben, Fehler bei Hausnummer|20|13.36900",
                     Geocode(geo, "", "Berlin", "Invalidenstraße", "200"));
        // the best hit wins: the house record in 10557, the range that holds 47 in 10115
        assertEquals("10557/Moabit|Invalidenstraße|117|DAAA|100|hausnummerngenau|korrigiert/PLZ nicht angegeben|10|13.36700",
                     Geocode(geo, "", "Berlin", "Invalidenstraße", "117"));
        assertEquals("10115/Mitte|Invalidenstraße|1 - 99|DAAE|97|strassengenau|korrigiert/PLZ nicht angegeben, nur Straßen-Mittelpunkt|20|13.38500",
                     Geocode(geo, "", "Berlin", "Invalidenstraße", "47"));
    }

    @Test
    void geocodeMisspeltStreets()
    {
        ClsGeocodeAddress geo = Open();
        // soundex index 004
        assertEquals("10115/Mitte|Invalidenstraße|43|AABA|98|hausnummerngenau|korrigiert/|10|13.37950",
                     Geocode(geo, "10115", "Berlin", "Invalidnstraße", "43"));
        // reversed index I03
        assertEquals("10115/Mitte|Invalidenstraße|43|AAGA|98|hausnummerngenau|korrigiert/|10|13.37950",
                     Geocode(geo, "10115", "Berlin", "Nvalidenstraße", "43"));
    }

    @Test
    void geocodeNotFoundAndErrors() throws Exception
    {
        // Before initGeocoder, geocode returns null rather than an empty list.
        ClsGeocodeAddress geo = new ClsGeocodeAddress();
        assertNull(geo.geocode("10115", "Berlin", "Invalidenstraße", "43"));
        assertEquals("Die Geocoder Datenbank wurde noch nicht initialisiert, bitte rufen Sie die Funktion initGeocoder auf.",
                     geo.getLastError());

        geo = Open();
        // An unknown city, a postal code with no region in the ini, and a fully unknown address
        // each give an empty list and "Adresse nicht gefunden.".
        for (String[] pszAddress : new String[][] {{"", "Atlantis", "", ""}, {"99999", "", "", ""}, {"99999", "Atlantis", "Xyzweg", "1"}})
        {
            assertEquals("", Geocode(geo, pszAddress[0], pszAddress[1], pszAddress[2], pszAddress[3]));
            assertEquals("Adresse nicht gefunden.", geo.getLastError());
        }

        // an ini whose databases cannot be opened
        Path pIni = tmp.resolve("broken.ini");
        // Replacing the folder name together with its separator redirects only the POCO file paths
        // into a folder that does not exist.
        Files.writeString(pIni, Files.readString(Path.of(szIni)).replace("poco" + File.separator, "missing" + File.separator));
        ClsGeocodeAddress geoBroken = new ClsGeocodeAddress();
        assertFalse(geoBroken.initGeocoder(pIni.toString()));
        // After a failed init, geocode still answers null.
        assertNull(geoBroken.geocode("10115", "Berlin", "Invalidenstraße", "43"));
        assertTrue(geoBroken.getLastError().startsWith("Die Geocoder Datenbank konnte nicht geöffnet werden"));
    }

    @Test
    void streetLevelUsesTheWidestRangeFromTheFirstCall()
    {
        ClsGeocodeAddress geo = Open();
        // Torstraße has the ranges 1 - 9 and 2 - 200; the expected x of 13.41000 is the point of
        // the 2 - 200 range.
        String szFirst = Geocode(geo, "10115", "Berlin", "Torstraße", "");
        assertEquals("10115/Mitte|Torstraße||AAAD|95|strassengenau|korrekt/|20|13.41000", szFirst);
        // An identical second call must give the same string, so nothing the first call leaves
        // behind may change the answer.
        assertEquals(szFirst, Geocode(geo, "10115", "Berlin", "Torstraße", ""));
    }
}
