/*
 * Wraps a GeoDispatcher so that callers get address lookups back as lists of GeocodingResult
 * objects. initGeocoder must run first: it builds and initialises the dispatcher, or clears the
 * reference if that fails. geocode then queries the dispatcher and turns either each multi-hit row
 * or the dispatcher's single-hit fields into results. Both methods write szLastError, and
 * bOpenDatabase records whether initialisation was ever attempted, so that a null return can be
 * told apart as never initialised or failed to open. A null return means there is no usable
 * dispatcher, while an empty list means the query found nothing.
 */
package GarteVia;

import WelroRel.ClsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Implementiert den Zugriff auf den Geocoder aus der Java API.
 *
 *  szLastError wird für diese Klasse selektiv gesetzt:
 *      <ul>
 *      <li>Wenn Initialisierung gelingt, wird szLastError auf "" gesetzt.</li>
 *      <li>Bei geocode() wird ein Wert gesetzt, szLastError muss angefragt
 *      werden, um festzustellen ob der Wert vom null geocode() ein Fehler ist
 *      oder ein gültiges Ergebnis.</li>
 *       <li>Bei Fehlern beim Initialisieren wird der Fehler gesetzt.</li>
 *       </ul>
 *
 */
public class ClsGeocodeAddress
{
    /**
     *  Geocoder Dispatcher.
     */
    private GeoDispatcher    geoDispatcher;

    /**
     *  Erläuterungen zu der Treffergenauigkeit
     */
    private static String[] szPrecisionDef = { "hausnummerngenau",
                                               "strassengenau",
                                               "ortgenau oder postleitzahlengenau"};

    /**
     * Starts as "" and is overwritten by each initGeocoder call and by each geocode call, so it
     * only describes the most recent one of them.
     */
    private String szLastError = "";

    /**
     * Set to true at the start of initGeocoder and never reset, so after a failed init geocode
     * reports the database-open message rather than the not-initialised one.
     */
    private boolean bOpenDatabase = false;

    /**
     *  Creates a new instance of ClsGeocodeAddress
     */
    public ClsGeocodeAddress ()
    {
        // A null dispatcher is the sole condition geocode tests before returning null.
        geoDispatcher = null;
    }

    /**
     *  Liefert den letzten Fehler, wenn InitGeocoder() oder geocode() fehlgeschlagen ist.
     * 
     *  @return Text des letzten Fehlers (may be NULL)
     */
    public String getLastError ()
    {
        // A successful geocode resets this to "", so a caller checking after an empty list sees
        // "Adresse nicht gefunden." and after a hit sees "".
        return szLastError;
    }

    /**
     *  Initialisiert den Geocoder
     * 
     *  @param szConfigFile Pfad zu der Konfigurationsdatei
     *  @return <code>true</code>, wenn der Geocoder korrekt initialisiert wurde,
     *      <code>false</code> sonst
     *
     *  @see #getLastError
     */
    public boolean initGeocoder (String szConfigFile)
    {
        // Set before the dispatcher is built, so it stays true even when InitGeocoder fails below.
        bOpenDatabase = true;
        
        // Each call replaces any earlier dispatcher; if this one fails to initialise, the field
        // ends up null even if a previous call had succeeded.
        geoDispatcher = new GeoDispatcher (szConfigFile);
        if (geoDispatcher.InitGeocoder ())
        {
            szLastError = "";
            return true;
        }

        // The error text is read from the dispatcher itself, so it must be copied before the
        // reference is dropped on the next line.
        szLastError = geoDispatcher.szLastError;
        // Clearing the field makes every later geocode call take the null-returning branch until a
        // successful init.
        geoDispatcher = null;

        return false;
    }

    /**
     *  Geocoded eine Adresse
     * 
     *  @param szPostalCode Postleitzahl
     *  @param szCity Ort
     *  @param szStreet Straße
     *  @param szHouseNumber Hausnummer
     *  @return <code>List</code> mit <code>GeocodingResult</code> Objekten.<br>
     *      Wenn die Adresse nicht geocodiert werden konnte, ist die Liste leer.<br>
     *      Wenn der Geocoder nicht initialisiert wurde, wird <code>null</code>
     *      zurückgeliefert.<br>
     *      Siehe auch <code>szLastError</code>.
     *
     *  @see #getLastError 
     *  @see #initGeocoder
     *  @see GeocodingResult
     */
    public List <GeocodingResult> geocode (String szPostalCode, String szCity, String szStreet, String szHouseNumber)
    {
        if (geoDispatcher != null)
        {
            // This list is returned in both the hit and not-found cases, so an empty list, never
            // null, signals an address that was not found.
            List <GeocodingResult> 
                        lGeoResults = new ArrayList <GeocodingResult> ();
            // The dispatcher takes street and house number before postal code and city, unlike
            // geocode's own parameter order; a result of 0 or less means no hit.
            if (geoDispatcher.RtvQueryMultiMode (szStreet, szHouseNumber, szPostalCode, szCity) > 0)
            {
                szLastError = "";

                // Chooses where results come from: the rows in lMultiHit, or the dispatcher fields
                // filled by the last single-hit query.
                if (geoDispatcher.IsMultiHit ())
                {
                    // Multi-Hit
                    String [] aszMultiResult = new String [46];
                    GeocodingResult geoCurResult;
                    char acQuality[];
                    String aszQuality[];
                    int nIndex;
                    // Rows 0 to nLimit-1 of lMultiHit are read, so the list must hold at least
                    // GetMultiHitMax entries.
                    final int nLimit = geoDispatcher.GetMultiHitMax ();
                    
                    for (int nI = 0; nI < nLimit; nI++)
                    {
                        // Splits one row on ';' with '"' as the quote character into the shared
                        // 46-slot array; columns used are 0 postal code, 1 city, 2 street, 3 house
                        // number, 4 quality mask, 5 probability, 6 KGS8, 7 dependent locality,
                        // 8-13 coordinates, 18-21 further KGS values and 22 KENN.
                        ClsUtils.SplitStringParam (geoDispatcher.lMultiHit.get (nI).toCharArray (), '"', ';', true, aszMultiResult);

                        geoCurResult = new GeocodingResult ();
                        geoCurResult.POSTALCODE = aszMultiResult[0];
                        geoCurResult.CITY = aszMultiResult[1];
                        geoCurResult.DEPENDENTLOCALITY = aszMultiResult[7];
                        geoCurResult.STREET = aszMultiResult[2];
                        geoCurResult.HOUSENUMBER = aszMultiResult[3];
                        // The first four characters of column 4 are the quality flags for postal
                        // code, city, street and house number in that order; a column shorter than
                        // four characters makes substring throw.
                        acQuality = aszMultiResult[4].substring (0, 4).toCharArray ();
                        geoCurResult.QUAL_POSTALCODE = acQuality[0];
                        geoCurResult.QUAL_CITY = acQuality[1];
                        geoCurResult.QUAL_STREET = acQuality[2];
                        geoCurResult.QUAL_HOUSENUMBER = acQuality[3];
                        geoCurResult.KGS8 = aszMultiResult[6];
                        geoCurResult.KGS16 = aszMultiResult[18];
                        geoCurResult.KGS22 = aszMultiResult[19];
                        geoCurResult.KGS36 = aszMultiResult[20];
                        geoCurResult.KGS44 = aszMultiResult[21];
                        geoCurResult.X_WGS = aszMultiResult[8];
                        geoCurResult.Y_WGS = aszMultiResult[9];
                        geoCurResult.X_GK3 = aszMultiResult[10];
                        geoCurResult.Y_GK3 = aszMultiResult[11];
                        geoCurResult.X_GK4 = aszMultiResult[12];
                        geoCurResult.Y_GK4 = aszMultiResult[13];
                        geoCurResult.KENN = aszMultiResult[22];

                        // GetPostQuality maps the four flags to a rating in element 0 and a
                        // description in element 1.
                        aszQuality = geoDispatcher.GetPostQuality (acQuality);
                        geoCurResult.HIT_RATING = aszQuality[0];
                        // Multi-hit probability is copied as the row's text, whereas the
                        // single-hit branch converts the dispatcher's m_nProb number.
                        geoCurResult.HIT_PROBABILITY = aszMultiResult[5];
                        // Street flag is tested first: mask "AACA" gives index 2 (ortgenau oder
                        // postleitzahlengenau) despite house number 'A'; "AABA" gives index 0
                        // (hausnummerngenau); "AAAB" gives index 1 (strassengenau).
                        if (acQuality[2] == 'C' || acQuality[2] == 'D')
                        {
                            nIndex = 2;
                        }
                        else if (acQuality[3] == 'A')
                        {
                            nIndex = 0;
                        }
                        else // <> 'A' => 'B' or 'C'
                        {
                            nIndex = 1;
                        }
                        geoCurResult.HIT_PRECISION = szPrecisionDef[nIndex];
                        // Keeps the four-flag mask itself as a string, for example "AABA".
                        geoCurResult.HIT_QUALITY = String.valueOf (acQuality);
                        geoCurResult.HIT_INFO = aszQuality[1];

                        lGeoResults.add (geoCurResult);
                    }
                }
                else
                {
                    // Single-Hit
                    GeocodingResult geoCurResult = new GeocodingResult ();
                    // Single-hit values are read from public dispatcher fields that the
                    // RtvQueryMultiMode call above filled in.
                    geoCurResult.POSTALCODE = geoDispatcher.pszRtvPostalCodeFldEx;
                    geoCurResult.CITY = geoDispatcher.pszRtvCityFldEx;
                    geoCurResult.DEPENDENTLOCALITY = geoDispatcher.pszRtvPoCityFldEx;
                    geoCurResult.STREET = geoDispatcher.GetLastGeoStreetResult ();
                    geoCurResult.HOUSENUMBER = geoDispatcher.GetLastGeoHouseNumberResult ();
                    // szCurRtvQuality holds the four flags in the same postal code, city, street,
                    // house number order as the multi-hit mask.
                    geoCurResult.QUAL_POSTALCODE = geoDispatcher.szCurRtvQuality[0];
                    geoCurResult.QUAL_CITY = geoDispatcher.szCurRtvQuality[1];
                    geoCurResult.QUAL_STREET = geoDispatcher.szCurRtvQuality[2];
                    geoCurResult.QUAL_HOUSENUMBER = geoDispatcher.szCurRtvQuality[3];
                    geoCurResult.KGS8 = geoDispatcher.pszRtvCityCodeFldEx;
                    // pExtraInfo slots used here are 0-5 for the coordinate pairs, 10-13 for the
                    // KGS values and 14 for KENN.
                    geoCurResult.KGS16 = geoDispatcher.pExtraInfo[10];
                    geoCurResult.KGS22 = geoDispatcher.pExtraInfo[11];
                    geoCurResult.KGS36 = geoDispatcher.pExtraInfo[12];
                    geoCurResult.KGS44 = geoDispatcher.pExtraInfo[13];
                    geoCurResult.X_WGS = geoDispatcher.pExtraInfo[0];
                    geoCurResult.Y_WGS = geoDispatcher.pExtraInfo[1];
                    geoCurResult.X_GK3 = geoDispatcher.pExtraInfo[2];
                    geoCurResult.Y_GK3 = geoDispatcher.pExtraInfo[3];
                    geoCurResult.X_GK4 = geoDispatcher.pExtraInfo[4];
                    geoCurResult.Y_GK4 = geoDispatcher.pExtraInfo[5];
                    geoCurResult.KENN = geoDispatcher.pExtraInfo[14];

                    String [] aszQuality = geoDispatcher.GetPostQuality (geoDispatcher.szCurRtvQuality);
                    geoCurResult.HIT_RATING = aszQuality[0];
                    geoCurResult.HIT_PROBABILITY = String.valueOf (geoDispatcher.m_nProb);
                    // The dispatcher's code is used directly as an index into the three-entry
                    // szPrecisionDef, so it must be 0, 1 or 2.
                    int nPrecisionCode = geoDispatcher.GetCurPrecisionCode ();
                    geoCurResult.HIT_PRECISION = szPrecisionDef[nPrecisionCode];
                    // Takes only the first four characters, so any further content of
                    // szCurRtvQuality is left out of HIT_QUALITY.
                    geoCurResult.HIT_QUALITY = String.valueOf (geoDispatcher.szCurRtvQuality, 0, 4);
                    geoCurResult.HIT_INFO = aszQuality[1];

                    lGeoResults.add (geoCurResult);
                }
            }
            else
            {
                // The list stays empty here, and this message is what lets a caller tell "not
                // found" apart from a successful empty result.
                szLastError = "Adresse nicht gefunden.";
            }
            return lGeoResults;
        }
        else 
        {
            // bOpenDatabase separates a failed initGeocoder call from initGeocoder never having
            // been called.
            if (bOpenDatabase)
            {
                szLastError = "Die Geocoder Datenbank konnte nicht geöffnet werden, bitte überprüfen Sie Ihre Konfigurationsdatei, die Existenz der zugehörigen Dateien und (temporären) Pfaden.";
            }
            else
            {
                szLastError = "Die Geocoder Datenbank wurde noch nicht initialisiert, bitte rufen Sie die Funktion initGeocoder auf.";
            }    
        }

        // Reached only when there is no dispatcher; szLastError has just been set to explain why.
        return null;
    }

    /**
     * Geocoding Ergebnis
     *
     * @see #geocode
     */
    public class GeocodingResult
    {
        /**
         *  Postleitzahl
         */
        public String POSTALCODE    = "";

        /**
         *  Ort
         */
        public String CITY          = "";

        /**
         *  Ortsteil
         */
        public String DEPENDENTLOCALITY   = "";

        /**
         *  Straße
         */
        public String STREET        = "";

        /**
         *  Hausnummer
         */
        public String HOUSENUMBER   = "";

        /**
         *  Postleitzahl Genauigkeit
         */
        public char QUAL_POSTALCODE   = ' ';

        /**
         *  Ort Genauigkeit
         */
        public char QUAL_CITY         = ' ';

        /**
         *  Straße Genauigkeit
         */
        public char QUAL_STREET       = ' ';

        /**
         *  Hausnummer Genauigkeit
         */
        public char QUAL_HOUSENUMBER  = ' ';

        /**
         *  Bewertung des Treffers
         */
        public String HIT_RATING    = "";

        /**
         *  Wahrscheinlichkeit des Treffers
         */
        public String HIT_PROBABILITY      = "";

        /**
         *  Genauigkeit des Treffers
         */
        public String HIT_PRECISION = "";

        /**
         *  Maskierte Verarbeitungsqualität 
         */
        public String HIT_QUALITY = "";

        /**
         *  Bezeichnung der Bewertung, Wahrscheinlichkeit und Maskierte Verarbeitungsqualität
         */
        public String HIT_INFO = "";


        /**
         * The KGS fields are filled from multi-hit columns 6 and 18-21, or from
         * pszRtvCityCodeFldEx and pExtraInfo 10-13 for a single hit.
         */
        public String KGS8 = "";
        public String KGS16 = "";
        public String KGS22 = "";
        public String KGS36 = "";
        public String KGS44 = "";
        /**
         * Coordinate fields are filled as x,y pairs from columns 8-13, or from pExtraInfo 0-5 for
         * a single hit.
         */
        public String X_WGS = "";
        public String Y_WGS = "";
        public String X_GK3 = "";
        public String Y_GK3 = "";
        public String X_GK4 = "";
        public String Y_GK4 = "";
        /**
         * Taken from column 22 for a multi hit, or from pExtraInfo 14 for a single hit.
         */
        public String KENN = "";

        /**
         *  Liefert eine detaillierte Information über das Geocoding Ergebnis
         * (<code>String<code>)
         */
        @Override
        public String toString ()
        {
            // Joins all 26 fields with ';' in declaration order, without quoting, so any value
            // that contains ';' shifts the columns for a reader that splits on it.
            StringBuffer szRes = new StringBuffer ();

            szRes.append (POSTALCODE);
            szRes.append (";");
            szRes.append (CITY);
            szRes.append (";");
            szRes.append (DEPENDENTLOCALITY);
            szRes.append (";");
            szRes.append (STREET);
            szRes.append (";");
            szRes.append (HOUSENUMBER);
            szRes.append (";");
            // The quality fields are appended as single characters and show ' ' when never set.
            szRes.append (QUAL_POSTALCODE);
            szRes.append (";");
            szRes.append (QUAL_CITY);
            szRes.append (";");
            szRes.append (QUAL_STREET);
            szRes.append (";");
            szRes.append (QUAL_HOUSENUMBER);
            szRes.append (";");
            szRes.append (HIT_RATING);
            szRes.append (";");
            szRes.append (HIT_PROBABILITY);
            szRes.append (";");
            szRes.append (HIT_PRECISION);
            szRes.append (";");
            szRes.append (HIT_QUALITY);
            szRes.append (";");
            szRes.append (HIT_INFO);
            szRes.append (";");
            szRes.append (KGS8);
            szRes.append (";");
            szRes.append (KGS16);
            szRes.append (";");
            szRes.append (KGS22);
            szRes.append (";");
            szRes.append (KGS36);
            szRes.append (";");
            szRes.append (KGS44);
            szRes.append (";");
            szRes.append (X_WGS);
            szRes.append (";");
            szRes.append (Y_WGS);
            szRes.append (";");
            szRes.append (X_GK3);
            szRes.append (";");
            szRes.append (Y_GK3);
            szRes.append (";");
            szRes.append (X_GK4);
            szRes.append (";");
            szRes.append (Y_GK4);
            szRes.append (";");
            // No separator follows the last field, so 26 values yield exactly 25 semicolons.
            szRes.append (KENN);

            return szRes.toString ();
        }
    }
}
