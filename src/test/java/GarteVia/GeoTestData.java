/*
 * Builds the sample geocoder data set on disk for the tests and the example. Write fills
 * RtvTestDatabase objects through AddPoco and AddPlace, writes each one to its own folder (poco,
 * 00, 10, 14) with WriteDb, and then writes an ini that points to those folders. Field-5 house
 * blocks are made of tab-separated lines from Centre, Range and House, and Utm appends the
 * optional UTM32N and bounding-box columns. The static bBox flag set in Write is read by Utm, so
 * it has to be set before any block is built.
 */
package GarteVia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import RallaZa.RtvTestDatabase;
import WelroRel.PubTools;

/**
 * Test fixture: writes the sample geocoder data set of GEOCODER-DATA.md (POCO, the city centres Dir000 = 00 and the
 * postal regions 10 and 14) and its ini into a folder. Index terms are made with the product's own rules
 * (GeoTool.Normalize, GeoTool.Soundex, PubTools.MakeReverse).
 */
public class GeoTestData
{
    /**
     * Document fields in the order AddPlace passes its arguments: the house block goes into
     * HOUSENO, the 8-digit code into CITYCODE.
     */
    static final String[] FIELDS = {"CITY", "PARTOFCITY", "POSTALCODE", "STREET", "HOUSENO", "CITYCODE"};

    /**
     * Writes the data set into dir and returns the ini; bUtm32N adds the two UTM32N columns, bBoundingBox the
     * bounding-box columns to every field-5 record (and sets the ini's switches).
     */
    public static String Write(File dir, boolean bUtm32N, boolean bBoundingBox) throws IOException
    {
        // Set first, because Utm reads this flag rather than taking a parameter.
        bBox = bBoundingBox;
        // Runs before the Normalize and Soundex calls that build the index terms below.
        GeoTool.InitGeoTool();
        String szMain = dir.getPath() + File.separator;

        RtvTestDatabase dbPoco = new RtvTestDatabase("REGION", "CITY", "NAME2");
        AddPoco(dbPoco, "10", "Berlin");
        AddPoco(dbPoco, "14", "Potsdam");
        // The POCO paths are kept for the [POCO_ODARS] section of the ini.
        String[] pszPoco = WriteDb(dbPoco, new File(dir, "poco"));

        RtvTestDatabase dbCentre = new RtvTestDatabase(FIELDS);
        // Each centre line carries six coordinates: WGS x and y, then two further x/y pairs; Utm
        // derives its columns from the third pair.
        AddPlace(dbCentre, "Berlin", null, "10117", null, Centre("60", "13.40495\t52.52001\t3798892.35\t5829732.31\t4595353.02\t5821534.56", bUtm32N), "11000000");
        AddPlace(dbCentre, "Potsdam", null, "14467", null, Centre("60", "13.06445\t52.39060\t3776609.35\t5813986.10\t4572456.42\t5806741.38", bUtm32N), "12054000");
        WriteDb(dbCentre, new File(dir, "00"));

        // House keys are 40-digit bases; House appends the four-digit house number to them.
        String szKgsA = "1100000000000001001000000000000000010000", szKgsB = "1100000000000001001000000000000000020000";
        String szRangeA = "110000000000000100100000000000000001\t1100000000000001001000\t1100000000000001\t110000000001";
        String szRangeB = "110000000000000200200000000000000002\t1100000000000002002000\t1100000000000002\t110000000002";
        RtvTestDatabase dbBerlin = new RtvTestDatabase(FIELDS);
        AddPlace(dbBerlin, "Berlin", "Mitte", "10115", null, Centre("50", "13.38490\t52.53200\t3797451.45\t5830982.42\t4593966.72\t5822842.23", bUtm32N), "11000000");
        AddPlace(dbBerlin, "Berlin", "Moabit", "10557", null, Centre("50", "13.36000\t52.52300\t3795823.75\t5829879.34\t4592296.18\t5821808.79", bUtm32N), "11000000");
        AddPlace(dbBerlin, "Berlin", "Mitte", "10115", "Invalidenstraße",
                 Range("1\t99\tU", szRangeA, "13.38500\t52.53050\t3797468.38\t5830816.06\t4593976.70\t5822675.47", bUtm32N)
                 + House("43", szKgsA, "13.37950\t52.53030\t3797096.82\t5830771.14\t4593603.96\t5822646.07", bUtm32N), "11000000");
        AddPlace(dbBerlin, "Berlin", "Moabit", "10557", "Invalidenstraße",
                 Range("100\t130\tN", szRangeB, "13.36900\t52.52700\t3796407.12\t5830361.03\t4592898.49\t5822265.36", bUtm32N)
                 + House("117", szKgsB, "13.36700\t52.52680\t3796272.85\t5830330.57\t4592763.20\t5822240.54", bUtm32N), "11000000");
        AddPlace(dbBerlin, "Berlin", "Mitte", "10115", "Chausseestraße",
                 Range("1\t130\tN", szRangeA, "13.38350\t52.53050\t3797366.68\t5830809.87\t4593874.93\t5822673.52", bUtm32N)
                 + House("10", szKgsA, "13.38620\t52.52760\t3797569.37\t5830498.59\t4594064.32\t5822354.39", bUtm32N), "11000000");
        // a centre without part of city, a second Chausseestraße (street midpoint) and a street with two ranges
        AddPlace(dbBerlin, "Berlin", null, "10117", null, Centre("50", "13.39000\t52.51500\t3797780.00\t5829220.00\t4594300.00\t5821080.00", bUtm32N), "11000000");
        AddPlace(dbBerlin, "Berlin", "Gesundbrunnen", "10115", "Chausseestraße",
                 Range("1\t130\tN", szRangeA, "13.38300\t52.53100\t3797333.00\t5830866.00\t4593840.00\t5822730.00", bUtm32N).replace("\t20\t", "\t25\t"), "11000000");
        AddPlace(dbBerlin, "Berlin", "Mitte", "10115", "Torstraße",
                 Range("1\t9\tU", szRangeA, "13.40000\t52.52900\t3798500.00\t5830600.00\t4595000.00\t5822500.00", bUtm32N) + "\n"
                 + Range("2\t200\tG", szRangeA, "13.41000\t52.52800\t3799180.00\t5830500.00\t4595680.00\t5822400.00", bUtm32N), "11000000");
        WriteDb(dbBerlin, new File(dir, "10"));

        RtvTestDatabase dbPotsdam = new RtvTestDatabase(FIELDS);
        AddPlace(dbPotsdam, "Potsdam", null, "14467", null, Centre("50", "13.06000\t52.40000\t3776247.86\t5815014.26\t4572138.19\t5807782.75", bUtm32N), "12054000");
        AddPlace(dbPotsdam, "Potsdam", null, "14467", "Brandenburger Straße",
                 Range("1\t70\tN", "120540000000000100100000000000000001\t1205400000000001001000\t1205400000000001\t120540000001",
                       "13.05700\t52.40010\t3776043.20\t5815013.91\t4571933.87\t5807790.89", bUtm32N)
                 + House("3", "1205400000000001001000000000000000010000", "13.06150\t52.40010\t3776349.25\t5815031.12\t4572240.11\t5807795.37", bUtm32N),
                 "12054000");
        WriteDb(dbPotsdam, new File(dir, "14"));

        String szIni = new File(dir, "geocoder.ini").getPath();
        // The Dir entries name the folders written above relative to MainDataDir. The POCO keys
        // take the WriteDb paths by index, in the order idx 0, acc 1, doc 3, ref 2, and the file
        // is encoded as ISO-8859-1.
        Files.write(new File(szIni).toPath(), ("[MULTI_ODARS]\nMainDataDir=" + szMain + "\nDir000=00\nDir001=10\nDir002=14\n"
            + "[POCO_ODARS]\nIDXFILE=" + pszPoco[0] + "\nACCFILE=" + pszPoco[1] + "\nDOCFILE=" + pszPoco[3] + "\nREFFILE=" + pszPoco[2]
            + "\n[MISC]\nBoundingBox=" + (bBoundingBox ? 1 : 0) + "\nUtm32N=" + (bUtm32N ? 1 : 0) + "\n[PATH]\nRTVTEMPPATH=" + szMain + "tmp\n").getBytes(StandardCharsets.ISO_8859_1));
        return szIni;
    }

    private static void AddPoco(RtvTestDatabase db, String szRegion, String szCity)
    {
        int d = db.AddDocument(szRegion, szCity);
        // POCO index terms: 001 is the region, 002 the normalized city words, and 003 the Soundex
        // of both the normalized and the raw city name.
        db.AddTerms("001", d, szRegion);
        db.AddTerms("002", d, Words(GeoTool.Normalize(szCity)));
        db.AddTerms("003", d, Words(GeoTool.Soundex(GeoTool.Normalize(szCity))));
        db.AddTerms("003", d, Words(GeoTool.Soundex(szCity)));
    }

    /** A document of a Dir database: centre documents have no street and so no 003, 004 and I03 terms. */
    private static void AddPlace(RtvTestDatabase db, String szCity, String szPart, String szZip, String szStreet,
                                 String szHouseBlock, String szKgs8)
    {
        int d = db.AddDocument(szCity, szPart, szZip, szStreet, szHouseBlock, szKgs8);
        // City terms go into 001 and 002 and the postal code into 005; for the Soundex, both the
        // normalized and the raw city name are indexed.
        db.AddTerms("001", d, Words(GeoTool.Normalize(szCity)));
        db.AddTerms("002", d, Words(GeoTool.Soundex(GeoTool.Normalize(szCity))));
        db.AddTerms("002", d, Words(GeoTool.Soundex(szCity)));
        db.AddTerms("005", d, szZip);
        if (szStreet != null)
        {
            String szNormal = GeoTool.Normalize(szStreet);
            db.AddTerms("003", d, Words(szNormal));
            db.AddTerms("004", d, Words(GeoTool.Soundex(szNormal)));
            // The reversed normal form fills I03, so a street misspelt at its start can still be
            // found through its ending.
            db.AddTerms("I03", d, Words(PubTools.MakeReverse(szNormal.toCharArray())));
        }
    }

    private static String Centre(String szKenn, String szCoordinates, boolean bUtm32N)
    {
        // A centre line starts with 4 and the Kenn, followed by an empty column and the
        // coordinates.
        return "4\t" + szKenn + "\t\t" + szCoordinates + Utm(szCoordinates, bUtm32N);
    }

    private static String Range(String szFromToOdd, String szKgs, String szCoordinates, boolean bUtm32N)
    {
        // A range line holds 1, from, to and the parity letter, two empty columns, the range keys,
        // Kenn 20 and the coordinates.
        return "1\t" + szFromToOdd + "\t\t\t" + szKgs + "\t20\t" + szCoordinates + Utm(szCoordinates, bUtm32N);
    }

    private static String House(String szNumber, String szKgs44Base, String szCoordinates, boolean bUtm32N)
    {
        // For example, "43" becomes the base followed by "0043". Integer.parseInt means a number
        // with a letter, such as "12a", would throw.
        String szKgs44 = szKgs44Base + String.format("%04d", Integer.parseInt(szNumber));
        // The leading "\n" puts the house line below the range it is appended to.
        return "\n0\t" + szNumber + "\t\t" + szKgs44 + "\t10\t" + szCoordinates + Utm(szCoordinates, bUtm32N);
    }

    private static boolean bBox;

    /**
     * The columns after the coordinates: UTM32N as placeholder values derived from GK4 (x - 4200000, y + 100), then the
     * bounding box: the minima of all coordinate pairs (coordinate - 0.001 for WGS, - 10 else), then the maxima.
     */
    private static String Utm(String szCoordinates, boolean bUtm32N)
    {
        // The coordinates must be six tab-separated numbers, since indexes 4 and 5 are read and
        // output starts at index 6.
        String[] pszColumns = szCoordinates.split("\t");
        java.util.List<Double> vValues = new java.util.ArrayList<Double>();
        for (String szColumn : pszColumns)
            vValues.add(Double.parseDouble(szColumn));
        if (bUtm32N)
        {
            // Only the values appended here (indexes 6 and 7) are written in the first loop,
            // because the first six are already in the line.
            vValues.add(vValues.get(4) - 4200000);
            vValues.add(vValues.get(5) + 100);
        }
        StringBuilder sbColumns = new StringBuilder();
        for (int i = 6; i < vValues.size(); i++)
            sbColumns.append(String.format(java.util.Locale.ROOT, "\t%.2f", vValues.get(i)));
        // nSign runs -1 and then +1, so all minima come before all maxima; with UTM32N the box
        // also covers the two UTM columns, giving 16 columns instead of 12.
        for (int nSign = -1; bBox && nSign <= 1; nSign += 2)
            for (int i = 0; i < vValues.size(); i++)
                sbColumns.append(String.format(java.util.Locale.ROOT, i < 2 ? "\t%.5f" : "\t%.2f", vValues.get(i) + nSign * (i < 2 ? 0.001 : 10)));
        return sbColumns.toString();
    }

    private static String[] Words(String szText)
    {
        // Trims the text and splits at runs of spaces; an empty text still gives one empty word.
        return szText.trim().split(" +");
    }

    /** Writes indplz.dgr, accplz.dgr, refplz.dgr and docplz.dgr into dir; returns their paths. */
    private static String[] WriteDb(RtvTestDatabase db, File dir) throws IOException
    {
        // Creates the folder, including parents, before the database files are written into it.
        dir.mkdirs();
        String[] pszFiles = {new File(dir, "indplz.dgr").getPath(), new File(dir, "accplz.dgr").getPath(),
                             new File(dir, "refplz.dgr").getPath(), new File(dir, "docplz.dgr").getPath()};
        db.WriteFiles(pszFiles[0], pszFiles[1], pszFiles[2], pszFiles[3]);
        return pszFiles;
    }
}
