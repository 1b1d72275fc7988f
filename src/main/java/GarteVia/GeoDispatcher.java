/*
 * Geocodes an address (street, house number, postal code, city) against a set of retrieval
 * databases opened from an INI file. Slot 0 holds postal code and city combinations; further slots
 * hold address databases, picked by the first two postal code characters. RtvQueryMultiMode
 * normalizes the input and tries ever looser searches, from the exact address through street in
 * city or postal code area down to city or postal code centres. Each stage stores candidates as
 * semicolon-separated strings in lMultiHit, which are scored, filtered, sorted and unpacked into
 * the public result fields. InitGeocoder must succeed before any query, and every query overwrites
 * the instance fields that carry its state.
 */
package GarteVia;

import WelroRel.ClsUtils;
import WelroRel.PubTools;
import WelroRel.QuickSort;

import RallaZa.RtvDispatcher;
import RallaZa.RtvFileTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Most methods pass results through instance fields rather than parameters: nRtvResultId and
 * nRtvResultHit name the result set and hit count of the last index search, pRtvCurRetrieve the
 * database it ran on, szModifyCode the letters a stage assigns to city, street and postal code,
 * and szCurRtvQuality the quality letters of the current hit. Reordering calls in the search
 * cascade changes which values reach the next step.
 */
public class GeoDispatcher {
	/**
	 * The configured file paths are used unchanged because the main path is empty.
	 */
	public GeoDispatcher(String szCfgFile) {
		szIniFile = szCfgFile;
		szMainPath = "";
		InitAppVar();
	}
	
	/**
	 * szPath is joined to every configured path by plain string concatenation, so it must already
	 * end with a separator when one is needed.
	 */
	public GeoDispatcher(String szCfgFile, String szPath) {
		szIniFile = szCfgFile;
		szMainPath = szPath; 
		InitAppVar();
	}
			
	/**
	 * Returns false when MULTI_ODARS/MainDataDir is missing or a database cannot be opened, with
	 * szLastError set by CheckMultiDatabase. The field numbers and flags below are only read once
	 * the databases are open, so after a failure they keep their zero or false defaults.
	 */
	public boolean InitGeocoder() {
		szLastError = "";
		szMainDbDir = RtvFileTool.GetPrivateProfileString("MULTI_ODARS", "MainDataDir", "", szIniFile);
		if (szMainDbDir.length() > 0) {
			if ( szMainPath.length() > 0 )
				szMainDbDir = szMainPath + szMainDbDir;
			if ( CheckMultiDatabase() ) {
				// Field numbers select document fields in the address databases; the defaults 1 to
				// 6 apply when the MISC section has no entry.
				nCityFld      = RtvFileTool.GetPrivateProfileInt("MISC", "FLD_CITY", 1, szIniFile);
				nPoCityFld    = RtvFileTool.GetPrivateProfileInt("MISC", "FLD_PARTOFCITY", 2, szIniFile);
				nPostalCodeFld= RtvFileTool.GetPrivateProfileInt("MISC", "FLD_POSTALCODE", 3, szIniFile);
				nStreetFld    = RtvFileTool.GetPrivateProfileInt("MISC", "FLD_STREET", 4, szIniFile);
				nHouseNoFld   = RtvFileTool.GetPrivateProfileInt("MISC", "FLD_HOUSENO", 5, szIniFile);			
				nCityCodeFld  = RtvFileTool.GetPrivateProfileInt("MISC", "FLD_CITYCODE", 6, szIniFile);			
				// nGQuality is the minimum score, on the scale GetStringMatchingEx returns, that a
				// street comparison must reach before a street hit is kept; the default is 80.
				nGQuality     = RtvFileTool.GetPrivateProfileInt("MISC", "G_QUALITY", 80, szIniFile);
				// BoundingBox and Utm32N decide how many extra fields each hit string carries (15,
				// 17, 27 or 33, see SaveCurrentHitResult), so they must not change between a query
				// and reading its stored hits.
				if ( 1 == RtvFileTool.GetPrivateProfileInt("MISC", "BoundingBox", 0, szIniFile) )
					bBoundingBox = true;
				else 
					bBoundingBox = false;
				
				if ( 1 == RtvFileTool.GetPrivateProfileInt("MISC", "Utm32N", 0, szIniFile) )
					bUtm32N = true;
				else 
					bUtm32N = false;
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overrides both layout flags from the INI file. Changing them between a query and
	 * SetCurrentHitResult makes the extra field count disagree with the stored hit strings.
	 */
	public void SetDataFormat(boolean bBBox, boolean bUtm) {
		bBoundingBox = bBBox;
		bUtm32N = bUtm;
	}
	/**
	 * When set, a query with only a city first collects the postal code areas of that city through
	 * GetCityZipCode instead of returning the city centre.
	 */
	public void SetGetZipCode(boolean bFlag) {
		bGetZipCode = bFlag;
	}
	/**
	 * Index 3 of szCurRtvQuality is the house number letter; 'D' means the query had no house
	 * number, so no text is returned.
	 */
	public String GetLastGeoHouseNumberResult() {
		if ( szCurRtvQuality[3] != 'D' )
			return m_szHNo;
		else
			return "";
	}
	
	/**
	 * Index 2 is the street letter; 'D' means no street took part in the search.
	 */
	public String GetLastGeoStreetResult() {
		if ( szCurRtvQuality[2] != 'D' )
			return pszRtvStreetFldEx;
		else
			return "";
	}

	/**
	 * A street letter of 'C' or 'D' puts the hit at place or postal code level. Otherwise a house
	 * number letter of 'A' means an exact house number, and anything else means street level.
	 */
	public String GetCurPrecision () {
		if ( szCurRtvQuality[2] == 'C' || szCurRtvQuality[2] == 'D' )
			return "ortgenau oder postleitzahlengenau";
		else if ( szCurRtvQuality[3] == 'A' )
			return "hausnummerngenau";
		else
			return "straßengenau";
	}

	/**
	 * Same decision as GetCurPrecision as a number: 0 house number, 1 street, 2 place or postal
	 * code.
	 */
	public int GetCurPrecisionCode () {
		if ( szCurRtvQuality[2] == 'C' || szCurRtvQuality[2] == 'D' )
			return 2;
		else if ( szCurRtvQuality[3] == 'A' )
			return 0;
		else
			return 1;
	}
	
	/**
	 * Works on any four-letter quality array, such as field 4 of a stored hit string. Because &&
	 * binds tighter than ||, the first branch is taken when postal code and city are both 'C' or
	 * 'D', or when the street alone is 'C' or 'D'. Example: "AADD" enters through the street
	 * letter and, with a postal code letter of 'A', yields "postleitzahlengenau".
	 */
	public String GetGeoRatingString (char[] szQString) {
		if ( (szQString[0] == 'C' || szQString[0] == 'D' ) &&
				 (szQString[1] == 'C' || szQString[1] == 'D' ) ||
				  szQString[2] == 'C' || szQString[2] == 'D' ) {
			if (szQString[0] == 'C' || szQString[0] == 'D' ) {
				if (szQString[1] == 'C' || szQString[1] == 'D')
					return "nicht geocodiert";
				else
					return "ortsgenau";
			}
			else
				return "postleitzahlengenau";
		}
		else {
			if ( szQString[3] == 'A' )
				return "hausnummerngenau";
			else
				return "strassengenau";
		}
	}
	
	/**
	 * Returns a status text in [0] and a detail text in [1]; both stay empty when no branch sets
	 * them. The first branch covers a correct city with a correct or corrected postal code and an
	 * exact or near street: "AAAC" gives "korrekt" and "Fehler bei Hausnummer".
	 */
	public String[] GetPostQuality (char[] szQString) {
		String[] szRet = {"", ""}; 
		if ( szQString[1] == 'A' && 
				(szQString[0] == 'A' || szQString[0] == 'M') &&
				(szQString[2] == 'A' || szQString[2] == 'E')){
			if ( szQString[0] == 'A' ) {
				if ( szQString[2] == 'A' )
					szRet[0] = "korrekt";
				else
					if (szQString[2] == 'E')
						szRet[0] = "korrekt mit Abweichung Straßennamen";
			}
			else
				szRet[0] = "korrigiert";
			
			if ( szQString[3] == 'C' )
				szRet[1] = "Fehler bei Hausnummer";
			else
				if (szQString[3] == 'E')
					szRet[1] = "nur Straßen-Mittelpunkt";
		}
		else {
			// Postal code and city were both not found, so the address is reported as not
			// correctable.
			if ( szQString[0] == 'C'&& szQString[1] == 'C' ) {
				szRet[0] = "Fehler";
				szRet[1] = "Anschrift konnte nicht korrigiert werden";
			}
			else if ( (szQString[0] == 'D' || szQString[0] == 'C') &&
					  (szQString[1] == 'D' || szQString[1] == 'C') ||
							szQString[2] == 'C' || szQString[2] == 'D') {
				if ( szQString[2] == 'D' || szQString[2] == 'C' ) {
					if ( szQString[2] == 'C' ) {
						szRet[0] = "Fehler";
						szRet[1] = "Straße nicht gefunden";
					}
					else {
						// Postal code and city each correct or empty means nothing was changed, so
						// the centre counts as correct.
						if ((szQString[0] == 'A' || szQString[0] == 'D') && 
								(szQString[1] == 'A' || szQString[1] == 'D'))
							szRet[0] = "korrekt";
						else
							szRet[0] = "korrigiert";
						szRet[1] = "PLZ oder Ortsmittelpunkt";
					}
				}
				else {
					szRet[0] = "Fehler";
					szRet[1] = "Anschrift konnte nicht korrigiert werden";
				}
			}
			else {
				// The remaining cases were corrected in some part. The postal code message
				// overwrites a city message, and the house number message is appended. Example:
				// "CMAE" gives "korrigiert" with "Fehler bei der PLZ, nur Straßen-Mittelpunkt".
				szRet[0] = "korrigiert";
				szRet[1] = "";
				
				if ( szQString[1] == 'C' )
					szRet[1] = "Ort nicht gefunden";
				else
					if (szQString[1] == 'D') // Check empty City field
						szRet[1] = "Ort nicht angegeben";

				if ( szQString[0] == 'C' )
					szRet[1] = "Fehler bei der PLZ";
				else
					if (szQString[0] == 'D') 	// Check empty PQ-Field
						szRet[1] = "PLZ nicht angegeben";
				
				if ( szQString[3] == 'A' || szQString[3] == 'D' )	// Empty HouseNo not mention
					;
				else if ( szQString[3] == 'E' ) {
					if ( szRet[1].length() > 0 )
						szRet[1] = szRet[1] + ", nur Straßen-Mittelpunkt";
					else
						szRet[1] = "nur Straßen-Mittelpunkt";
				}
				else {
					if ( szRet[1].length() > 0 )
						szRet[1] = szRet[1] + ", Fehler bei Hausnummer";
					else
						szRet[1] = "Fehler bei Hausnummer";
				}
			}
		}
		return szRet;
	}
	
	// Return 0,1,2,3 or 4
	public int GetGeoRating(char[] szQString) {
		// Numeric form of GetGeoRatingString with the same conditions in the same order, so both
		// always agree: 0 nothing, 1 place, 2 postal code, 3 street, 4 house number.
		if ( (szQString[0] == 'C' || szQString[0] == 'D' ) &&
				 (szQString[1] == 'C' || szQString[1] == 'D' ) ||
				  szQString[2] == 'C' || szQString[2] == 'D' ) {
			if ( szQString[0] == 'C' || szQString[0] == 'D' ) {
				if (szQString[1] == 'C' || szQString[1] == 'D')	// "nicht geocodiert"
					return 0; 
				else
					return 1; // "ortsgenau"
			}
			else
				return 2; // "postleitzahlengenau"
		}
		else {
			if ( szQString[3] == 'A' )
				return 4; // "hausnummerngenau"
			else
				return 3; // "strassengenau"
		}
	}
	

	public static String GetGeoKennString(String code) {
		// "10" and "15" share one label. Every other code, including an empty one, yields the
		// fallback text, which contains an HTML entity rather than a plain character.
		if ( code.equals("10") || code.equals("15") )
			return "Hausgenau";
		else if ( code.equals("20") )
			return "Strassenschwerpunkt";
		else if ( code.equals("25") )
			return "Strassenmittelpunkt";
		else if ( code.equals("30") )
			return "Stimmbezirksmittelpunkt";
		else if ( code.equals("40") )
			return "Ortsteilmittelpunkt";
		else if ( code.equals("50") )
			return "Mittelpunkt des Postleitzahlgebietes";
		else if ( code.equals("60") )
			return "Gemeindemittelpunkt";
		else
			return "Koordinaten-Qualit&auml;t unbekannt";
		
	}
	
	/**
	 * Besides answering, this resets the GetNextMultiHit cursor to the first hit, but only when
	 * there are at least two hits; with one hit the cursor keeps its old value.
	 */
	public boolean IsMultiHit() {
		if (lMultiHit.size() > 1) {
			nCurMultiHit = 0;
			return true;
		}
		else
			return false;
	}
	
	public int GetMultiHitMax() {
		return lMultiHit.size();
	}
	
	// Filter hits by the part of city field (PoCity) when only city level was found
	public boolean IsFilterPartOfTown() {
		// Only the street letter of the first stored hit is examined. When it is 'C' or 'D', every
		// hit whose part-of-city field (field 7) is not empty is removed and true is returned,
		// even if the list ends up empty. The list must not be empty, since get(0) throws
		// otherwise.
		String szHitResult = lMultiHit.get(0);
		String[] szGetField = new String[32];
		ClsUtils.SplitStringParam(szHitResult.toCharArray(), '"', ';', true, szGetField);
		char cQual = szGetField[4].charAt(2);
		if ( cQual == 'C' || cQual == 'D' ) {
			int i=0;
			// The index only advances when a hit is kept, because remove shifts the following hits
			// down into the current position.
			while ( i < lMultiHit.size() ) {
				szHitResult = lMultiHit.get(i);
				String szPoCity = ClsUtils.GetStringParam(szHitResult.toCharArray(), '"', ';', true, 7);
				if ( szPoCity.length() == 0 )
					i++;
				else
					lMultiHit.remove(i);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored hits in list order, then null once the cursor reaches the end; call
	 * IsMultiHit first to put the cursor at the start.
	 */
	public String GetNextMultiHit() {
		if ( nCurMultiHit != lMultiHit.size() )
			return lMultiHit.get(nCurMultiHit++);
		return null;
	}

	/**
	 * Throws a plain Exception once more than lTimeoutProcess milliseconds have passed since
	 * RtvQueryMultiMode stored lStartProcessTime. bTimeoutOccured lets the catch block there tell
	 * a timeout from other failures; a limit of zero or less disables the check.
	 */
	private void CheckTimeoutProcess() throws Exception {
		if ( lTimeoutProcess > 0 ) {
			bTimeoutOccured = false;
			long lCurTime = System.currentTimeMillis();
			if ( (lCurTime - lStartProcessTime) > lTimeoutProcess ) {
				bTimeoutOccured = true;
				throw new Exception("Timeout occured");
			}
		}
	}

	/**
	 * Reports the elapsed milliseconds of the running or last query, or "0" when timeouts are
	 * disabled, because the start time is only recorded then.
	 */
	public String GetTimePeriod () {
		if ( lTimeoutProcess > 0 ) {
			long lCurTime = System.currentTimeMillis();
			return String.valueOf( (lCurTime - lStartProcessTime) );
		}
		return "0";
	}
	
	//-----------------------------------------------------------------------------------
	// Return value: = 0 => failed
	//				 <> 0  database Id of result, check with nCurRtvId
	//-----------------------------------------------------------------------------------
	public int RtvQueryMultiMode(String szStreet, String szHouseNo, String szZipCode, String szCity)  {
		// Returns 0 on failure, otherwise the slot of the database that produced the result (99
		// after a city centre search). A merged postal code box or a timeout returns 1, and a city
		// postal code listing returns its result set id. Each branch tries stages from most to
		// least precise and returns at the first one that stores a result. Any exception thrown by
		// a stage, timeouts included, leaves the cascade and is handled by the catch block at the
		// end.
		try {
			int nMatchedNumber = 0;
			// viFilterStreet holds document numbers accepted by the last street comparison and
			// must not carry over from an earlier query.
			viFilterStreet.clear();
			if ( lTimeoutProcess > 0) {
				bTimeoutOccured = false;
				// The start time is only recorded when timeouts are enabled, which is also the
				// only case in which GetTimePeriod reports a value.
				lStartProcessTime = System.currentTimeMillis();
			}
						
			// The trimmed postal code and its length drive bEmptyZipCode, GetZipCodeQuality and
			// the exact query in RtvQuerySimpleAddress.
			szOrgZipCode = szZipCode.trim();
			nOrgZipCodeLen = szOrgZipCode.length();
			bEmptyZipCode = nOrgZipCodeLen==0;
			
			szOrgCity = szCity;
			szOrgNFCity = GeoTool.Normalize(szCity);
			bEmptyCity = szOrgNFCity.length()==0;
			if ( !bEmptyCity ) {
				// When ConvertChar2DoubleChar lengthens the normalized city, bOrgDoubleCharCity is
				// set, so GetCityQuality also accepts database cities that equal the converted
				// form.
				szOrgNFCompareCity = pRtvArrayRetrieve[0].ConvertChar2DoubleChar(szOrgNFCity); 
				bOrgDoubleCharCity = szOrgNFCompareCity.length() > szOrgNFCity.length();
			}
			else {
				bOrgDoubleCharCity = false;
				szOrgNFCompareCity = "";
			}
			
			szOrgStreet = szStreet;
			// The normalized street feeds the exact queries and GetStreetQuality; its converted
			// form is only built further down when the street is not dropped.
			szOrgNFStreet = GeoTool.Normalize(szOrgStreet);
			
			// Working copy of the zip code, may be replaced or extended during the search
			String szCurZipCode = szOrgZipCode;
			// Without postal code and city no search runs, and control drops to the failure return
			// with the postal code, city and street letters at 'D'.
			if( bEmptyZipCode && bEmptyCity ) {
				szCurRtvQuality[0]='D'; //- Empty PostalCode Field
				szCurRtvQuality[1]='D'; //- Empty City Field
				szCurRtvQuality[2]='D';
			}
			else {
				int nStrLen = szStreet.length();
				// A one- or two-character street whose first character sorts below 'A', such as
				// "7" or "-", is treated as no street, and the house number is discarded with it.
				if ( nStrLen > 0 && nStrLen <= 2 && szStreet.charAt(0) < 'A' ) {
					szStreet = "";
					szHouseNo = "";
					nStrLen = 0;
				}

				bEmptyStreet = nStrLen==0;
				if ( !bEmptyStreet ) {
					szOrgNFCompareStreet = pRtvArrayRetrieve[0].ConvertChar2DoubleChar(szOrgNFStreet); 			
					bOrgDoubleCharStreet = szOrgNFCompareStreet.length() > szOrgNFStreet.length();
				}
				else {
					bOrgDoubleCharStreet = false;
					szOrgNFCompareStreet = "";
				}
				// Based on the raw text, so a house number without any digit, such as "a", still
				// counts as given.
				boolean bNoHouseNo = szHouseNo.length() == 0;
				nQueryMode = 0;
				szModifyCode[1] = 'D';
				// SplitHouseNo fills nRtvStreetNo and the letter extra. The parity derived here is
				// later compared with the 'G' and 'U' markers of range records.
				SplitHouseNo(szHouseNo);
				nRtvStreetNoMod = nRtvStreetNo % 2;
				
				// A '-' after the first character marks a range, and nGetHNoRange 2 makes
				// SetQuality look for the exact range record. Otherwise the value is 1 when a
				// house number was given but yields no number, which makes SetQuality store every
				// range record, and 0 for a normal number. Examples: "12-14" gives 2, "a" gives 1,
				// "12a" gives 0.
				if ( szHouseNo.indexOf('-') > 0 ) {
					szRangeHouseNo = GeoTool.TrimHouseNumberRange(szHouseNo.toCharArray());	
					nGetHNoRange = 2;
				}
				else
					nGetHNoRange = (nRtvStreetNo==0 && !bNoHouseNo)?1:0;

				// Only the numeric part is kept, so "12a" becomes "12". An empty value tells
				// SetQuality not to search house number coordinates.
				if (!bNoHouseNo )
					szOrgHouseNo = String.valueOf(nRtvStreetNo);
				else
					szOrgHouseNo = "";
				// -1 means no single document has been chosen yet, so Check2SaveMultiHit stores
				// all hits or the filtered ones.
				nCurDocNo = -1;
				lMultiHit.clear();
				
				if ( bEmptyStreet ) {
					//====== Only City or PostalCode Queries
					szCurRtvQuality[2] = 'D';
					// Modify codes start at 'D' for all three parts. The city code becomes 'A'
					// below when a city is given, and SetQuality copies it into the city letter.
					szModifyCode[0] = 'D';
					szModifyCode[1] = 'D';
					szModifyCode[2] = 'D';
					if ( bEmptyZipCode ) {//====== Only City Queries
						szCurRtvQuality[0] = 'D';
						szModifyCode[0] = 'A';
						// With bGetZipCode the postal code areas of the city are listed, and the
						// method returns nRtvResultId, the result set GetCityZipCode searched,
						// instead of a database slot.
						if ( bGetZipCode  && GetCityZipCode() > 0 )
							return nRtvResultId;
						else if ( szOrgNFCity.length() > 0 && RtvCityCenterOnly(szCity) > 0) 
							return nCurRtvId;
						else
							szCurRtvQuality[1] = 'C';
					}
					else {	//====== PostalCode, + City Queries
						if ( bEmptyCity ) {
							szCurRtvQuality[1] = 'D';
							// nZLen counts the untrimmed postal code.
							int nZLen = szZipCode.length();
							// With bounding boxes, a postal code of at most two characters returns
							// the merged box of its whole area from UnionZipcode: 1 on success, 0
							// otherwise, with no further fallback.
							if ( nZLen <= 2 && bBoundingBox ) { 
								if ( UnionZipcode(szZipCode) >  0 )
									return 1;
								else
									szCurRtvQuality[0] = 'C';
								return 0;
							}
							else if ( nZLen > 1 && RtvZipcodeCenterOnly(szZipCode) > 0 ) {
								GetZipCodeCity();		//-- Search City for zipcode
								return nCurRtvId;
							}
							else
								szCurRtvQuality[0] = 'C';
						}
						else {
							// City code 'A' first asks for the centre matching both postal code
							// and city. When that fails, code 'C' records that the city was not
							// used, and only the postal code centre is tried.
							szModifyCode[0] = 'A';
							if ( RtvZipCityCenterOnly(szZipCode, szCity) > 0)
								return nCurRtvId;
							
							CheckTimeoutProcess();	
							szModifyCode[0] = 'C';
							if ( RtvZipcodeCenterOnly(szZipCode) > 0)
								return nCurRtvId;
							else {
								szCurRtvQuality[0] = 'C';
								szCurRtvQuality[1] = 'C';
							}
						}
					}
				}
				else //====== Begin of street queries
				{
					// Street searches start with every letter at 'D'. The stages below lower them
					// to 'C' as they fail, and SetQuality overwrites them for any hit.
					szCurRtvQuality[0] = 'D';
					szCurRtvQuality[1] = 'D';
					szCurRtvQuality[2] = 'D';
					szCurRtvQuality[3] = 'D';
					szModifyCode[1]   = 'D';
					szModifyCode[2]   = 'D';
					// -1 makes the first database of every loop count as new.
					nLastCurRtvId = -1;
					if ( bEmptyZipCode ) {
						//- only street and city
						szModifyCode[0] = 'A';
						szModifyCode[1] = 'A';
						if ( SearchAtCityOnly(szStreet, szCity) > 0 ) 
							return nCurRtvId;
						
						CheckTimeoutProcess();
						szModifyCode[1] = 'C';
						if ( szOrgNFCity.length() > 0 && RtvCityCenterOnly(szCity) > 0 )
							return nCurRtvId;
						else
							szCurRtvQuality[1] = 'C';

						szCurRtvQuality[0] = 'D';
					}
					else {
						if ( !bEmptyCity) {
							// With postal code, city and street given, the first step counts how
							// many postal code and city combinations database 0 knows for the
							// input.
							szModifyCode[0] = 'A';
							int[] nCityZipInfo = new int[2];
							// nCityZipInfo receives the postal code hits in [0] and the city hits
							// in [1]. The return value is the number of combinations left in
							// result set 3 of database 0.
							int nCheckType = GetOrgCityZipCode(szCurZipCode, szOrgNFCity, nCityZipInfo);
																	
							// No combination exists for the literal city, so the city is looked up
							// more loosely and combinations are derived from the postal codes
							// stored with it.
							if ( nCheckType == 0 ) {
								nCityZipInfo[1] = GetCityHit(szCity);
								if ( nCityZipInfo[1] > 0 ) {  //---- Search correct zipcode
									nCheckType = VerifyCityZipcode(nCityZipInfo[1], szCity, szZipCode);
									// A postal code code of 'M' forces type 2 and sets the city
									// code to 'D', so SearchAtMultiHit visits every combination
									// separately.
									if ((nOrgZipCodeLen==5) && (szModifyCode[2]=='M')) {
										szModifyCode[0] = 'D'; //set for search all separate
										nCheckType = 2;
									}
									// VerifyCityZipcode found nothing, so combinations are
									// searched by shortened postal code prefixes and shortened
									// city forms.
									if ( nCheckType == 0 )
										nCheckType = GetCityPostalCodeHit(szCurZipCode, szCity);

									if ( szModifyCode[2]=='M' ) {
										szModifyCode[0] = 'D'; //set for search all separate
										nCheckType = 2;
									}
								}
							}
							
							// With several combinations, the street is searched in each matching
							// sub database, then by postal code alone, by city alone and finally
							// at the shared centre. Results with postal code letter 'C' and city
							// letter 'C' or 'B' are discarded so the next stage can try.
							if ( nCheckType > 1 ) {
								if ( SearchAtMultiHit(szStreet, szCurZipCode, szCurRtvCity, nCheckType) > 0 )
									return nCurRtvId;
								
								CheckTimeoutProcess();
								szModifyCode[0] = 'C';
								szModifyCode[2] = 'A';
								if ( SearchAtZipCodeOnly(szStreet, szZipCode) > 0 ) {
									// More than one street hit by postal code is kept as a multi
									// hit even with poor postal code and city letters.
									if ( lMultiHit.size()>1 ) {
										return nCurRtvId;
									}
									else if( szCurRtvQuality[0] == 'C' && (szCurRtvQuality[1] == 'C' || szCurRtvQuality[1] == 'B')) {
										lMultiHit.clear();
									}
									else {
										return nCurRtvId;
									}
								}
															
								CheckTimeoutProcess();
								// This stage is only tried when the city itself was found in
								// database 0.
								if ( nCityZipInfo[1] > 0 && SearchAtCityOnly(szStreet, szCity) > 0 ) {
									if( szCurRtvQuality[0] == 'C' && (szCurRtvQuality[1] == 'C' || szCurRtvQuality[1] == 'B')) {
										lMultiHit.clear();
									}
									else 
										return nCurRtvId;
								}
									
								CheckTimeoutProcess();
								// Cleared so that a failing centre search leaves no slot behind
								// from the street stages.
								nCurRtvId = 0;
								szModifyCode[1] = 'C';
								if ( RtvZipCityCenterOnly(szZipCode, szCity) > 0)
									return nCurRtvId;
							}
							else
							{
								// With nCheckType 0 (no combination), the order is: city search,
								// postal code search, city centre, postal code centre. If all
								// fail, the query ends with postal code, city and street letters
								// at 'C'.
								if ( nCheckType != 1 ) {
									if ( nCityZipInfo[1] > 0 && SearchAtCityOnly(szStreet, szCity) > 0 )
										return nCurRtvId;
																			
									CheckTimeoutProcess();
									szModifyCode[0] = 'C';
									if ( SearchAtZipCodeOnly(szStreet, szZipCode) > 0 )
										return nCurRtvId;
									
									CheckTimeoutProcess();
									szModifyCode[0] = 'A';
									szModifyCode[1] = 'C';
									szModifyCode[2] = 'C';
									// Codes 'A', 'C', 'C' describe a city centre: the city is
									// kept, while street and postal code are not used.
									if ( nCityZipInfo[1] > 0 && RtvCityCenterOnly(szCurRtvCity) > 0)
										return nCurRtvId;
									szModifyCode[0] = 'C';
									szModifyCode[2] = 'A';
									
									CheckTimeoutProcess();
									if ( RtvZipcodeCenterOnly(szZipCode) > 0)
										return nCurRtvId;
									szCurRtvQuality[0] = 'C';
									szCurRtvQuality[1] = 'C';
									szCurRtvQuality[2] = 'C';
									nCurRtvId = 0;
									return nCurRtvId;
								}
								
								// With exactly one combination, its postal code (field 1 of result
								// set 3 in database 0) selects the sub database. Unless the postal
								// code code is still 'D', it also replaces the working postal
								// code.
								if ( pRtvArrayRetrieve[0].LoadDocumentBySearchId(0, 3) ) {
									String szRet = pRtvArrayRetrieve[0].GetDocumentField(1);
									if ( szRet != null ) {
										nCurRtvId = GetRtvRetrieveId(szRet);
										if ( szModifyCode[2] != 'D' )
											szCurZipCode = szRet;
									}
								}	
							}
							
							// Reached with one combination, or after all multi-combination stages
							// failed; 0 means no sub database was found.
							if ( nCurRtvId != 0 ) {
								nLastCurRtvId = nCurRtvId;
								// Partial postal codes become prefix queries, e.g. "803" becomes
								// "803*".
								if ( szCurZipCode.length() < 5 )
									szCurZipCode = szCurZipCode + "*";
								// The exact normalized address is tried before the staged search
								// of RtvQuerySingleMode.
								nMatchedNumber = RtvQuerySimpleAddress();
								if ( nMatchedNumber == 0 )
									nMatchedNumber = RtvQuerySingleMode(szStreet, szCurZipCode, szCurRtvCity);
								
								if ( nMatchedNumber > 0 ) {
									// Hits are stored first, then reduced to the best-scored ones.
									Check2SaveMultiHit();
									SelectMultiResult(true);
									// City letter 'M' together with postal code code 'M' means
									// both were guessed. The street is then searched once more by
									// postal code alone, and if that fails control falls through
									// to the centre fallbacks.
									if ( (szCurRtvQuality[1] == 'M') && (szModifyCode[2]== 'M') ) {
										szModifyCode[0] = 'C'; //set for search all separate, no city correction
										szModifyCode[2] = 'A';
										CheckTimeoutProcess();
										if ( SearchAtZipCodeOnly(szStreet, szZipCode) > 0 ) {
											return nCurRtvId;
										}
									}
									else {
										return nCurRtvId;
									}
								}
								else {
									// The street was not found in the chosen database. A city-only
									// search follows when the city was found in database 0;
									// otherwise city code 'C' marks the city as unused.
									if ( !bEmptyCity && nCityZipInfo[1] > 0 ) {
										if ( SearchAtCityOnly(szStreet, szCity) > 0 ) {
											return nCurRtvId;
										}
										szModifyCode[0] = 'C';
									} 
									
									CheckTimeoutProcess();
									if ( !bEmptyZipCode ) {
										// The postal code code is set to 'D' before the postal
										// code search.
										szModifyCode[2] = 'D'; 
										if ( SearchAtZipCodeOnly(szStreet, szZipCode) > 0 ) 
											return nCurRtvId;
									}
									
									CheckTimeoutProcess();
									szModifyCode[1] = 'C'; 
									if ( RtvZipCityCenterOnly(szZipCode, szCity) > 0 )
										return nCurRtvId;
								}
							}
							//------ No street found, fall back to city centre
							szModifyCode[1] = 'C';
							CheckTimeoutProcess();
							// A modified postal code asks first for the city centre and then for
							// the street by postal code with the city ignored. An untouched postal
							// code asks for the joint centre of postal code and city.
							if ( szModifyCode[2] != 'D' ) {
								szModifyCode[2] = 'C';
								if ( RtvCityCenterOnly(szCity) > 0 )
									return nCurRtvId;
								szModifyCode[0] = 'C'; //set for search all separate
								szModifyCode[2] = 'D'; //set for search all separate
								CheckTimeoutProcess();
								if ( SearchAtZipCodeOnly(szStreet, szZipCode) > 0 )
									return nCurRtvId;
							}
							else {
								if ( RtvZipCityCenterOnly(szZipCode, szCity) > 0 )
									return nCurRtvId;
							}
							szCurRtvQuality[1] = 'C';
						}
						else
						{	
							//- Only PostalCode available
							szCurRtvQuality[1] = 'D'; 
							szModifyCode[0] = 'D';
							CheckTimeoutProcess();
							if ( SearchAtZipCodeOnly(szStreet, szZipCode) > 0 ) {
								return nCurRtvId;
							}
							szCurRtvQuality[2] = 'C';
							szModifyCode[1] = 'C';
							CheckTimeoutProcess();
							if ( szZipCode.length() > 1 && RtvZipcodeCenterOnly(szZipCode) > 0 )
								return nCurRtvId;
						}
						szCurRtvQuality[0] = 'C';
					}
					szCurRtvQuality[2] = 'C';
				}
			}
		}
		catch(Exception e) {
			// A timeout with stored hits sorts them with SortMultiHit on the probability field and
			// reports 1. Any other exception, or a timeout without hits, ends in the failure
			// result below.
			if ( bTimeoutOccured && lMultiHit.size() > 0 ) {
				SortMultiHit(5, 3);
				return 1;
			}
		}
		// Failure clears the probability and the database slot and marks the house number as not
		// searched.
		m_nProb = 0;
		nCurRtvId = 0;
		szCurRtvQuality[3] = 'D';
		return 0;
	}

	//-----------------------------------------------------------------------------------
	// Return value: = 0 => failed
	//				 <> 0  result set id of the current database
	//-----------------------------------------------------------------------------------
	public int RtvQuerySingleMode(String szStreet, String szZipCode, String szCity) throws Exception {
		// Searches the current database pRtvCurRetrieve in numbered result sets: _1 postal codes
		// (index 005), _2 city (index 001 normalized, 002 Soundex, or word-expanded), _5 their
		// intersection, _3 street (index 003) and _7 the common street part. psnSearchOpt records
		// which location sets exist, and RtvQueryPostalCodeCityStreet intersects the street with
		// them. Street candidates are tried exactly, by Soundex, word by word, without leading
		// words and finally by shortening, and each must pass RtvStreetCompare. Returns the id of
		// the result set holding the hits, or 0.
		String[] szFieldId = { "005", "001", "003", "006", "I03" };
		String szQue = "";

		// Each call starts with no location sets. nCheckQueryZipCity gains 1 for a postal code
		// hit, 2 for an exact city hit and 4 for their intersection, so 7 means all three.
		nRtvResultId = 0;
		psnSearchOpt[0] = 0;
		psnSearchOpt[1] = 0;
		psnSearchOpt[2] = 0;
		nRtvResultHit = 0;
		nCheckQueryZipCity = 0;
		if (szZipCode.length() > 0) {
			nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex(szFieldId[0], szZipCode, 1);
			// A postal code hit opens set _1. When it misses and no city is given, the query fails
			// immediately with 0.
			if (nRtvResultHit > 0) {
				nCheckQueryZipCity = 1;
				psnSearchOpt[0] = 1;
				nRtvResultId = 1;
			} else if ( szCity.length() == 0 )
				return 0;
		}
		
		boolean bSetShort = false;
		if (szCity.length() > 0) {
			String szNFCity = GeoTool.Normalize(szCity);
			nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("001", szNFCity, 2);
			// The exact city was not found, so Soundex goes into set _2 with city code 'B'.
			// Failing that, a modified city and the word-wise OR form are collected into one
			// query.
			if (nRtvResultHit <= 0)	{
				szQue = GeoTool.Soundex(szCity);
				nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("002", szQue, 2);
				if (nRtvResultHit > 0)	{
					szModifyCode[0] = 'B';
					psnSearchOpt[1] = 2;
					nRtvResultId = 2;
				}
				else {
					String sbBuf;
					String sz2GField = GeoTool.ModifyCity(szCity);
					sbBuf = "";
					// GeoTool.bModifyCheck reports whether ModifyCity changed the name; only then
					// is the modified form added.
					if (GeoTool.bModifyCheck)
						sbBuf = "(" + sz2GField + ") ";

					// For a multi-word city the OR form is searched alone first. When it hits,
					// psnSearchOpt[0] is raised instead of appending the form to the buffer.
					szQue = ExpandQuery(szNFCity, szOrOp, false);
					if ( szQue != null ) {
						nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex(szFieldId[1], szQue, 2);
						if (nRtvResultHit == 0)	{
							if (sbBuf.length() > 0)	
								sbBuf += szOrOp + " ";
							sbBuf += szQue;
						}
						else {
							psnSearchOpt[0] = 1;
						}
					}

					// Returns 0 when neither form produced a query and psnSearchOpt[0] is not set.
					if (sbBuf.length() > 0)	{
						nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex(szFieldId[1], sbBuf, 2);
					} else if (psnSearchOpt[0] == 0)
						return 0;
				}
			} else {
				psnSearchOpt[1] = 1;
				nRtvResultId = 2;
				nCheckQueryZipCity += 2;
			}

			// When the last city search hit and psnSearchOpt[0] is set, the city option becomes 1
			// and the intersection goes to set _5. When the intersection is empty, the postal code
			// option is cleared and bSetShort is set for a later retry.
			if (nRtvResultHit > 0 && psnSearchOpt[0] > 0) {
				psnSearchOpt[1] = 1;
				nRtvResultId = 2;
				String sz2GField = "_1 " + szAndOp + " _2";
				nRtvResultHit = pRtvCurRetrieve.SearchIndex(sz2GField, 5);
				if (nRtvResultHit > 0) {
					psnSearchOpt[2] = 1;
					nRtvResultId = 5;
					nCheckQueryZipCity += 4;
				} else if ( psnSearchOpt[1] == 2 ) {
					psnSearchOpt[1] = 0;
				}
				else {
					psnSearchOpt[0] = 0;
					bSetShort = true;
				}
			}
		}

		// The street stage only runs when some location set produced a result set id.
		if ( szStreet.length() > 0 && nRtvResultId != 0 ) {
			szModifyCode[1] = 'A';
			String szNFStreet = GeoTool.Normalize(szStreet);
			String sbStrBuf = "";
			int nSavedHit = 0;
			String[] szGetField = new String[2];
			// DeleteCommonNormalForm splits the street into a stem in [0] and a common part in
			// [1]. When that part has hits in set _7, every street query below is ANDed with it.
			GeoTool.DeleteCommonNormalForm(szNFStreet, szGetField);
			String szStreetStem = szGetField[0];		
			
			if ( szGetField[1].length() > 0 && (nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex(szFieldId[2], szGetField[1], 7)) > 0 )
				sbStrBuf = " " + szAndOp + " _7";
			
			// A one-word stem becomes a prefix query, e.g. "HAUPT" becomes "HAUPT*"; a stem of
			// several words is searched as given.
			if ( szStreetStem.indexOf(' ') < 0 )
				szQue = szStreetStem + "*";
			else 
				szQue = szStreetStem;
			
			nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex(szFieldId[2], szQue, 3);
			
			// Street hits are intersected with the location sets into set 6.
			if (nRtvResultHit > 0) {
				nRtvResultId = 3;
				RtvQueryPostalCodeCityStreet(sbStrBuf, 6, true);
				//- if not found and bSetShort is set, search street within city only
				if ( nRtvResultHit <= 0 && bSetShort ) { 
					// Retries with the postal code set _1 in place of the city set.
					psnSearchOpt[0] = 1;
					psnSearchOpt[1] = 0;
					RtvQueryPostalCodeCityStreet(sbStrBuf, 6, true);
				}
				// If nothing is found and no direct hit was recorded, the street is searched
				// without location sets into set 9. A result that passes RtvStreetCompare is kept
				// aside in nSavedHit as the last resort, not accepted yet.
				if (nRtvResultHit <= 0) { 
					if ((nQueryMode & 1) == 0) {
						RtvQueryPostalCodeCityStreet("", 9, true);
						if (nRtvResultHit > 0) {
							// A single hit gets bonus -5, which raises the effective score of
							// non-prefix matches in RtvStreetCompare by 5.
							if (RtvStreetCompare(szStreet, (nRtvResultHit < 2)?-5:0, viFilterStreet) < nGQuality)
								nRtvResultHit = 0;
							if ( nRtvResultHit > 0 ) {
								nSavedHit = nRtvResultHit;
								nRtvResultHit = 0;
							}
						}
					}
				} else if (szQue.length() < 7 && nRtvResultHit < 3) {
					if (RtvStreetCompare(szStreet, 0, viFilterStreet) < nGQuality)
						nRtvResultHit = 0;
					else
						nQueryMode |= 1;
				}
				else
					nQueryMode |= 1;
			}

			// The stem's Soundex is searched in index 004. A hit must pass RtvStreetCompare with
			// bonus 6 and marks the street code 'B'.
			if (nRtvResultHit == 0 && (nQueryMode & 1) == 0)
			{	//- Soundex search
				String szSound = GeoTool.Soundex(szStreetStem);
				if ((nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("004", szSound, 3)) > 0) {
					nRtvResultId = 3;
					RtvQueryPostalCodeCityStreet(sbStrBuf, 6, true);
					if (nRtvResultHit > 0)	{
						if (RtvStreetCompare(szStreet, 6, viFilterStreet) < nGQuality)
							nRtvResultHit = 0;
						else
							szModifyCode[1] = 'B';
					}
				}
			}

			// Runs only when no earlier stage succeeded. Word-by-word search runs in 003, the same
			// on reversed words in I03 with bonus 10, then the stem without its leading words,
			// then the OR form of the modified stem. QueryEx returns 0 for a one-word stem, which
			// skips this whole block.
			if (nRtvResultHit == 0 && nQueryMode == 0)
			{
				if (QueryEx(szStreetStem, "003", pRtvCurRetrieve, sbStrBuf, szZipCode, szCity, szStreet, 0) > 0) {
					if (nRtvResultHit <= 0)
						QueryEx(PubTools.MakeReverse(szStreetStem.toCharArray()), "I03", pRtvCurRetrieve, sbStrBuf, szZipCode, szCity, szStreet, 10);

					if (nRtvResultHit <= 0) {
						//- Filter leading expressions, e.g. "Am Ring" => "Ring"
						String sz2GStreet = GeoTool.FilterLeadingExpression(szStreetStem);
						if (sz2GStreet.length() != szStreetStem.length()) {
							String sz2GField = sz2GStreet + "*";
							nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("003", sz2GField, 3);
							if (nRtvResultHit > 0) {
								nRtvResultId = 3;
								RtvQueryPostalCodeCityStreet(sbStrBuf, 6, true);
								if (nRtvResultHit > 0) {
									if (RtvStreetCompare(GeoTool.FilterLeadingExpression(szOrgNFStreet), 0, viFilterStreet) < nGQuality)
										nRtvResultHit = 0;
									else
										nCurDocNo = -1;
								}
								else
									nRtvResultHit = 0;
							}
						}
					}

					if (nRtvResultHit <= 0) 
					{	//- 'or' mode with modified street
						String sz2GStreet = GeoTool.FilterLeadingExpression(szStreetStem);
						String sTempOld = GeoTool.ModifyStreet(sz2GStreet);
						// bRealLonger is true when ModifyStreet left the name unchanged; then a
						// one-word name is searched as it is, since ExpandQuery returns null for
						// it.
						boolean bRealLonger = sTempOld.equals(sz2GStreet);
						String sz2GField = ExpandQuery(sTempOld, szOrOp, false);	
						if ( sz2GField == null && bRealLonger ) 
							sz2GField = sTempOld;
						
						if (sz2GField != null) {
							nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("003", sz2GField, 3);
							if (nRtvResultHit > 0)	{
								nRtvResultId = 3;
								RtvQueryPostalCodeCityStreet(sbStrBuf, 6, true);
								if (nRtvResultHit > 0) {
									int nStreetQuality = RtvStreetCompare(szStreet, 0, viFilterStreet);
									// At most three hits with a score above 75 are accepted as if
									// they reached nGQuality, and bit 2 marks the street as
									// modified.
									if (nRtvResultHit <= 3 && nStreetQuality > 75) {
										nQueryMode |= 2;
										nStreetQuality = nGQuality;
									}
									if (nStreetQuality < nGQuality )
										nRtvResultHit = 0;
								}
							}
						}
					}
					
					// Street code 'M' marks any hit from these fallback stages.
					if (nRtvResultHit > 0)
						szModifyCode[1] = 'M';
				}

				//- Search by shortening the street name from the end, forward and reverse
				if (nRtvResultHit == 0 && nQueryMode == 0)	{
					// ModifyExp2Search shortens the stem step by step. Forward parts search index
					// 003 and reversed parts I03, until both directions have a hit at nGQuality or
					// the part is shorter than two characters. The best-scoring candidate keeps
					// its document, hit count, accepted ids and result set (6 forward, 8 reverse).
					String szPart = GeoTool.ModifyExp2Search(szStreetStem);
					String szReverse = PubTools.MakeReverse(szStreetStem.toCharArray());
					boolean bForward = false;
					boolean bReverse = false;
					int nBestQuality = 0;
					int nDocid = -1;
					int nBestHit = 0;
					int nBestResultId = 0;
					// nMaxQue is half the stem length; parts at or below it get the fixed bonus
					// 10.
					int nMaxQue = szStreetStem.length() / 2;
					Vector<Integer> vTemp = new Vector<>();
					
					for (; szPart.length() > 1 && (!bForward || !bReverse); szPart = GeoTool.ModifyExp2Search(szPart)) {
						CheckTimeoutProcess();
						nRtvResultHit = !bForward ? pRtvCurRetrieve.SearchPrefixIndex(szFieldId[2], szPart, 3) : 0;

						if (nRtvResultHit > 0) {
							RtvQueryPostalCodeCityStreet(sbStrBuf, 6, false);
							if (nRtvResultHit > 0) {
								// The bonus is hits/10 + 3, becomes 10 for short parts, and is one
								// less for a single hit. Example: for a stem of 12 characters, a
								// part of 8 with 5 hits gives 3.5, and a part of 5 gives 10.
								float nTempRatio = nRtvResultHit / 10.0F + 3.0F;
								if (szPart.length() <= nMaxQue)
									nTempRatio = 10.0F;
								else if (nRtvResultHit == 1)
									nTempRatio -= 1.0F;
								int nForwardQuality = RtvStreetCompare(szStreet, nTempRatio, viFilterStreet);
								if (nForwardQuality >= nGQuality) {
									bForward = true;
									szModifyCode[1] = 'G';
									// Only a strictly better score replaces the saved candidate,
									// so the first of equal scores wins.
									if (nForwardQuality > nBestQuality) {	// Keep the best quality
										nBestQuality = nForwardQuality;
										nDocid = nCurDocNo;
										nBestHit = nRtvResultHit;
										vTemp.clear();
										for (int idx=0; idx<viFilterStreet.size(); idx++)
											vTemp.add(viFilterStreet.get(idx));
										nBestResultId = 6;	
									}
								}
								else 
									nRtvResultHit = 0;
							}
						}
						
						if (nRtvResultHit <= 0) {
							szReverse = GeoTool.ModifyExp2Search(szReverse); //- cut last char
							if (szReverse.length() > 1) {
								nRtvResultHit = !bReverse ? pRtvCurRetrieve.SearchPrefixIndex(szFieldId[4], szReverse, 3) : 0;
								if (nRtvResultHit > 0) {
									RtvQueryPostalCodeCityStreet(sbStrBuf, 8, false);
									if (nRtvResultHit > 0) {
										// Reverse candidates are compared with bonus 10.
										int nReverseQuality = RtvStreetCompare(szStreet, 10, viFilterStreet);
										if (nReverseQuality >= nGQuality) {
											bReverse = true;
											szModifyCode[1] = 'G';
											if (nReverseQuality > nBestQuality) {
												nBestQuality = nReverseQuality;
												nDocid = nCurDocNo;
												nBestHit = nRtvResultHit;
												vTemp.clear();
												for (int idx=0; idx<viFilterStreet.size(); idx++)
													vTemp.add(viFilterStreet.get(idx));
												nBestResultId = 8; 
											}
										}
										else 
											nRtvResultHit = 0;
									}
								}
							}
						}
					}

					// Restores the best candidate's state, because later loop steps overwrote
					// nCurDocNo, nRtvResultHit and viFilterStreet.
					if (nBestHit > 0) {
						nCurDocNo = nDocid;
						nRtvResultHit = nBestHit;
						nRtvResultId = nBestResultId;
						viFilterStreet.clear();
						nQueryMode |= 2;
						if (vTemp.size() > 0) {
							for (int idx=0; idx<vTemp.size(); idx++)
								viFilterStreet.add(vTemp.get(idx));
						}
					}
				}
			}
			
			// With no street hit, the broad street-only result from set 9 is used with code 'M';
			// otherwise the street stage fails with result id 0.
			if (nRtvResultHit <= 0) {
				if ( nSavedHit > 0 ) {
					nRtvResultHit = nSavedHit;
					szModifyCode[1] = 'M';
					nQueryMode |= 2;
					nRtvResultId = 9;
				}
				else {
					nRtvResultHit = 0;
					nRtvResultId = 0;
				}
				nCurDocNo = -1;
			}
		}
		else
			nCurDocNo = 0;
			
		// Returns 0 when a street was given but not found, even if location sets had hits.
		return nRtvResultId;
	}

	/**
	 * Returns false for an empty list. With several hits, bFilter first reduces them with
	 * FilterBestMultiHit. If several remain they are only sorted, and the public result fields
	 * keep what the last SetQuality left; otherwise the single hit is unpacked into them.
	 */
	boolean SelectMultiResult(boolean bFilter) throws Exception {
		int nSize = lMultiHit.size();
		if ( nSize == 1 ) {
			SetCurrentHitResult( lMultiHit.get(0) );
			return true;
		}
		else if ( nSize > 0 ) {
			if ( bFilter ) FilterBestMultiHit(nSize);
			if ( lMultiHit.size() > 1 )
				SortMultiHit(5, 3);
			else
				SetCurrentHitResult( lMultiHit.get(0) );
			return true;
		}
		return false;
	}
	
	/**
	 * Unpacks stored hit nNo into the public result fields; returns false for an index outside the
	 * list.
	 */
	public boolean SelectMultiHitResult(int nNo) {
		if ( nNo >= 0 && nNo < lMultiHit.size() ) {
			SetCurrentHitResult( lMultiHit.get(nNo) );
			return true;
		}
		return false;
	}
		
	/**
	 * Serializes the current public result fields into a hit string: postal code, city, street,
	 * house number text, the seven quality characters, probability, city code, part of city, then
	 * pExtraInfo[0..n-1] from field 8 on. n is 15, 17 with Utm32N, 27 with bounding boxes and 33
	 * with both, the same count SetCurrentHitResult and GetZipCodeCity read back.
	 */
	private String SaveCurrentHitResult() {
		StringBuffer szResult = new StringBuffer();
		synchronized(szResult){
			szResult.append(pszRtvPostalCodeFldEx).append(";");
			szResult.append(pszRtvCityFldEx).append(";");
			szResult.append(pszRtvStreetFldEx).append(";");
			szResult.append(m_szHNo).append(";");
			// All seven characters are appended, including any zero characters left in slots 4 to
			// 6.
			szResult.append(szCurRtvQuality).append(";");	// char[]
			szResult.append(m_nProb).append(";"); 
			szResult.append(pszRtvCityCodeFldEx).append(";"); 
			szResult.append(pszRtvPoCityFldEx);

			int nLimitCount = 15;
			if ( bUtm32N ) {
				nLimitCount += 2;
				if ( bBoundingBox )
					nLimitCount += 16;
			}
			else if ( bBoundingBox )
				nLimitCount += 12;

			for (int idx=0; idx<nLimitCount; idx++) {
				szResult.append(";").append(pExtraInfo[idx]);
			}
		}
		return szResult.toString();
	}
	
	/**
	 * Opens database 0 from the four POCO_ODARS files, then walks the MULTI_ODARS keys Dir000,
	 * Dir001 and so on until one is missing or empty. The first directory is opened into slot 99;
	 * later ones are only checked for their four files and opened on demand by GetRtvRetrieveId.
	 * Each directory value is stored in hashPostcode with its number. Since GetRtvRetrieveId looks
	 * keys up by the first two postal code characters, directory values act as those prefixes.
	 */
	private boolean CheckMultiDatabase() {
		String szIdx, szAcc, szDoc, szRef;
		
		szIdx  = RtvFileTool.GetPrivateProfileString("POCO_ODARS", "IDXFILE", "", szIniFile);
		szAcc  = RtvFileTool.GetPrivateProfileString("POCO_ODARS", "ACCFILE", "", szIniFile);
		szDoc  = RtvFileTool.GetPrivateProfileString("POCO_ODARS", "DOCFILE", "", szIniFile);
		szRef  = RtvFileTool.GetPrivateProfileString("POCO_ODARS", "REFFILE", "", szIniFile);
		// All four file names are required; an empty one fails with "Incompleted poco files".
		if( (szIdx.length() > 0) &&
			(szAcc.length() > 0) &&
			(szDoc.length() > 0) &&
			(szRef.length() > 0) ) {
			if ( szMainPath.length() > 0 ) {
				szIdx = szMainPath + szIdx;
				szAcc = szMainPath + szAcc;
				szDoc = szMainPath + szDoc;
				szRef = szMainPath + szRef;
			}
			pRtvArrayRetrieve[0] = new RtvDispatcher();
			if ( pRtvArrayRetrieve[0].OpenDatabase(szIniFile, szMainPath, szIdx, szAcc, szRef, szDoc) ) {
				String szDir1, szDirValue;
				int nSubDbNo;

				// The sub database file names start with a separator because they are appended to
				// the directory value; defaults apply when the keys are missing.
				this.szIdx = File.separator + RtvFileTool.GetPrivateProfileString("MULTI_ODARS", "IDXFILE", "indplz.dgr", szIniFile);
				this.szAcc = File.separator + RtvFileTool.GetPrivateProfileString("MULTI_ODARS", "ACCFILE", "accplz.dgr", szIniFile);
				this.szDoc = File.separator + RtvFileTool.GetPrivateProfileString("MULTI_ODARS", "DOCFILE", "docplz.dgr", szIniFile);
				this.szRef = File.separator + RtvFileTool.GetPrivateProfileString("MULTI_ODARS", "REFFILE", "refplz.dgr", szIniFile);
				szDir1 = "Dir000";
				nSubDbNo = 0;
				szDirValue = RtvFileTool.GetPrivateProfileString("MULTI_ODARS", szDir1, "", szIniFile);
				while ( szDirValue.length() > 0 ) {
					szIdx = this.szMainDbDir + szDirValue + this.szIdx;
					szAcc = this.szMainDbDir + szDirValue + this.szAcc;
					szDoc = this.szMainDbDir + szDirValue + this.szDoc;
					szRef = this.szMainDbDir + szDirValue + this.szRef;
					// The first directory gets an open database at once, in slot 99, which
					// RtvCityCenterOnly searches; its number in hashPostcode is still 0.
					if (nSubDbNo==0) {
						pRtvArrayRetrieve[99] = new RtvDispatcher();
						if ( !pRtvArrayRetrieve[99].OpenDatabase(szIniFile, szMainPath, szIdx, szAcc, szRef, szDoc) ) {
							szLastError = "Can not open db " + szDirValue;
							return false;
						}
					}
					else if ( !(new File(szIdx)).exists() || 
							  !(new File(szAcc)).exists() || 
							  !(new File(szDoc)).exists() || 
							  !(new File(szRef)).exists() ) {
						szLastError = "File(s) from db " + szDirValue + " not completed";
						return false;
					}
					// The number is stored before it is incremented, so the first directory maps
					// to 0 and the next to 1.
					hashPostcode.put(szDirValue, nSubDbNo++);
					
					// Builds the next key by replacing the trailing digits of the current one:
					// number 1 gives "Dir001" and 10 gives "Dir010".
					szDir1 = szDir1.substring(0, szDir1.length()-String.valueOf(nSubDbNo).length());
					szDir1 += String.valueOf(nSubDbNo);
					szDirValue = RtvFileTool.GetPrivateProfileString("MULTI_ODARS", szDir1, "", szIniFile);
				}
				// The AND and OR operators come from database 0 and are pasted as text into every
				// query built later, so all queries depend on this call having run.
				szAndOp = pRtvArrayRetrieve[0].GetOperator((short)2);
				szOrOp = pRtvArrayRetrieve[0].GetOperator((short)1);
				return true; // Opened Successfully
			}
			szLastError = "Can not open poco db";
		}
		else
			szLastError = "Incompleted poco files";
			
		return false;
	}

	/**
	 * Picks the database for a postal code and stores it in pRtvCurRetrieve. The first two
	 * characters (one for a one-character code) are looked up in hashPostcode; an open slot is
	 * reused, an unopened one is opened now from its Dir key. Unknown prefixes and failed opens
	 * fall back to database 0 and return 0, which callers treat as no sub database. Example:
	 * "80331" uses key "80".
	 */
	private int GetRtvRetrieveId(String szPostalCode) {
		String szKey;
		// Needs at least one character, because substring(0, 1) throws on an empty string.
		if (szPostalCode.length() > 1)
			szKey = szPostalCode.substring(0, 2);
		else
			szKey = szPostalCode.substring(0, 1);
		Integer intNo = hashPostcode.get(szKey);
		if ( intNo != null ) {
			int nDirNo = intNo.intValue();
			if ( null != pRtvArrayRetrieve[nDirNo] ) {
				pRtvCurRetrieve = pRtvArrayRetrieve[nDirNo];
				return nDirNo;
			}
			String szIdx2, szAcc2, szDoc2, szRef2, szDir;
			szDir = "Dir000";
			// Rebuilds the key from the number the same way CheckMultiDatabase does, e.g. 7 gives
			// "Dir007".
			szDir = szDir.substring(0, szDir.length()-(intNo.toString()).length()) + intNo.toString();
			szDir = RtvFileTool.GetPrivateProfileString("MULTI_ODARS", szDir, "", szIniFile);
			szIdx2 = this.szMainDbDir + szDir + this.szIdx;
			szAcc2 = this.szMainDbDir + szDir + this.szAcc;
			szDoc2 = this.szMainDbDir + szDir + this.szDoc;
			szRef2 = this.szMainDbDir + szDir + this.szRef;
			
			pRtvArrayRetrieve[nDirNo] = new RtvDispatcher();
			if ( pRtvArrayRetrieve[nDirNo].OpenDatabase(szIniFile, szMainPath, szIdx2, szAcc2, szRef2, szDoc2) ) {
				pRtvCurRetrieve = pRtvArrayRetrieve[nDirNo];
				return nDirNo;
			}
			pRtvArrayRetrieve[nDirNo] = null;	// not opened: try again at the next lookup
		}
		// default sub db
		pRtvCurRetrieve = pRtvArrayRetrieve[0];
		return 0;
	}

	/**
	 * Visits the postal code and city combinations in result set 3 of database 0, ordered by
	 * GetSortedQueryDb, and searches the street in each sub database they lead to. A database is
	 * skipped only when it equals the one just searched, and slot 0 is never searched here.
	 * Returns 1 when SelectMultiResult finds stored hits.
	 */
	private int SearchAtMultiHit(String szStreet, String szZipCode, String szCity, int nCheckType) throws Exception {
		if ( nCheckType > 0 ) {
			String szTmpZip;
			// Short postal codes become prefix queries.
			if ( szZipCode.length() < 5 )
				szTmpZip = szZipCode + "*";
			else
				szTmpZip = szZipCode;

			nLastCurRtvId = -1;
			Vector<String> vSortList = new Vector<>();
			GetSortedQueryDb(vSortList, 3, nCheckType);
			for(int idx=0; idx<vSortList.size(); idx++) {
				CheckTimeoutProcess();
				// Characters 2 and 3 of a sorted entry are the first two postal code characters,
				// because every entry starts with a two-digit type.
				String szZipArea = vSortList.get(idx).substring(2, 4);
				nCurRtvId = GetRtvRetrieveId( szZipArea );
				if ( nLastCurRtvId != nCurRtvId && nCurRtvId != 0 ) {
					nCurDocNo = -1;
					nLastCurRtvId = nCurRtvId;
					int nMatchedNumber = RtvQuerySimpleAddress();
					if ( nMatchedNumber == 0 )
						nMatchedNumber = RtvQuerySingleMode(szStreet, szTmpZip, szCity);
					if ( nMatchedNumber > 0 ) {
						Check2SaveMultiHit();
					}
				}
			}

			if ( SelectMultiResult(true) )
				return 1;
		}
		return 0;
	}

	/**
	 * Counts postal code and city combinations in result set 3 of database 0 by loosening the
	 * postal code step by step. A four-digit code is first read as missing a leading zero ("8033"
	 * tries "08*"), then the two-character prefix is tried, then shorter prefixes, and finally
	 * shorter forms of the city. Postal code code 'M' marks a prefix-based result; a city-based
	 * result sets city code 'M', postal code code 'D' and szCurRtvCity.
	 */
	private int GetCityPostalCodeHit(String szZipCode, String szCity) {
		int nCheckType = 0;
		boolean sucCheck = false;
		
		if ( szZipCode.length() == 4 )
		{
			String szTemp = "0" + szZipCode.substring(0, 1) + "*";
			if ( pRtvArrayRetrieve[0].SearchPrefixIndex("001", szTemp, 2) > 0 ) {
				szTemp = "_1 " + szAndOp + " _2"; 
				nCheckType = pRtvArrayRetrieve[0].SearchIndex(szTemp, 3);
				if ( nCheckType > 0 ) {
					szModifyCode[2] = 'M';
					return nCheckType;
				}
			}
		}

		if (szZipCode.length() > 2) 
			szZipCode = szZipCode.substring(0, 2);
				
		if (pRtvArrayRetrieve[0].SearchPrefixIndex("001", (szZipCode + "*"), 2) > 0) {
			String szTemp = "_1 " + szAndOp + " _2"; 
			sucCheck = true;
			nCheckType = pRtvArrayRetrieve[0].SearchIndex(szTemp, 3);
		}

		// Shortens the prefix one character at a time, so "80" tries "8*" as the last step.
		while((nCheckType == 0) && (szZipCode.length() > 1)) {
			szZipCode = szZipCode.substring(0, szZipCode.length()-1);
			if (pRtvArrayRetrieve[0].SearchPrefixIndex("001", (szZipCode + "*"), 4) > 0) {
				String sbBuf = "_1 " + szAndOp + " _4"; 
				if ( (nCheckType = pRtvArrayRetrieve[0].SearchIndex(sbBuf, 3)) > 0 )					
					szModifyCode[2] = 'M'; //set for search all separate
			}
		}
		
		if (nCheckType == 0 && sucCheck) {
			String szTemp = "_2 " + szAndOp + " _4"; 
			// Each step removes one letter before the '*': "ABCDE*" becomes "ABCD*", down to three
			// characters.
			for (String szCityPart = szOrgNFCity + '*'; szCityPart.length() > 2; szCityPart = szCityPart.substring(0, szCityPart.length()-2) + '*') {
				if (pRtvArrayRetrieve[0].SearchPrefixIndex("002", szCityPart, 4) > 0) {
					nCheckType = pRtvArrayRetrieve[0].SearchIndex(szTemp, 3);
					if ( nCheckType > 0 ) {
						szModifyCode[2] = 'D';
						szModifyCode[0] = 'M';
						szCurRtvCity = szCityPart;
						break;
					}
				}
			}
		}

		// When the combinations come from a one-character prefix, each candidate's city is scored
		// against the input. Only a single best candidate above 80 whose postal code is compatible
		// with the prefix is searched again as an exact combination. If no candidate reaches 50
		// the result is 0; several equal best ones keep the full count.
		if (nCheckType > 1 && szZipCode.length() < 2 ) {
			//--- Check that city name and postal code correspond
			int nFind = 50;
			String szCityText = "";
			String szPostalCode = "";
			int nHit = 0;
			
			for(int idx=0; idx<nCheckType; idx++) {
				if ( pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, 3) ) {
					this.pszRtvCityFldEx = pRtvArrayRetrieve[0].GetDocumentFieldEx(2);
					int nMask = (int)GeoTool.GetStringMatchingEx(szCity.toUpperCase(), this.pszRtvCityFldEx.toUpperCase());
					// nFind starts at 50, so weaker candidates are ignored. Equal scores count as
					// ties, and a higher score restarts the count.
					if ( nMask >= nFind ) {
						if ( nMask == nFind ) {
							nHit++;
							if ( nMask == 100 ) break;
						}
						else
							nHit = 1;

						nFind  = nMask;
						szPostalCode = pRtvArrayRetrieve[0].GetDocumentFieldEx(1);
						szCityText = this.pszRtvCityFldEx;
					}
				}
			}

			if ( nFind > 80 && nHit == 1 &&
				 ( szZipCode.regionMatches(false, 0, szPostalCode, 0, szPostalCode.length()) ||				
				   szPostalCode.regionMatches(false, 0, szZipCode, 0, szZipCode.length()) ) ) {
				pRtvArrayRetrieve[0].SearchPrefixIndex("001", szPostalCode, 2);
				pRtvArrayRetrieve[0].SearchPrefixIndex("002", szCityText, 1);
				String szText = "_1 " + szAndOp + " _2";
				return pRtvArrayRetrieve[0].SearchIndex(szText, 3);
			}
			if ( nHit == 0 )
				nCheckType = 0;
			return nCheckType;
		}

		return nCheckType;
	}
	
	/**
	 * Tries a multi-word city in index 002 of database 0 (result set 1): all words with wildcards
	 * ANDed, then the name without leading words, then those words ANDed and ORed. Wildcard-free
	 * and OR forms are only accepted below 64 hits. Any success sets szCurRtvCity to the
	 * normalized input, not to the query that hit. A one-word city returns 0, because ExpandQuery
	 * returns null for it.
	 */
	int GetMaxCityHit(String szOrgCityField) {
		String szGetField = GeoTool.Normalize(szOrgCityField);
				
		if (szGetField.length() > 0) {
			String szQuery = ExpandQuery(szGetField, szAndOp, true);
			if ( szQuery != null ) {
				int nMaxReturn = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
				if (nMaxReturn > 0) {
					szCurRtvCity = szOrgNFCity;
					return nMaxReturn;
				}
				
				String szFiltered = GeoTool.FilterLeadingExpression(szOrgNFCity);
				if (!szFiltered.equals(szOrgNFCity)) {
					nMaxReturn = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szFiltered, 1);
					if (nMaxReturn > 0 && nMaxReturn < 64) {
						szCurRtvCity = szOrgNFCity;
						return nMaxReturn;
					}
					
					szQuery = ExpandQuery(szFiltered, szAndOp, true);	
					if ( szQuery != null ) {
						nMaxReturn = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
						if (nMaxReturn > 0) {
							szCurRtvCity = szOrgNFCity;
							return nMaxReturn;
						}
						
						szQuery = ExpandQuery(szFiltered, szOrOp, true);
						if ( szQuery != null ) {
							nMaxReturn = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
							if (nMaxReturn > 0 && nMaxReturn < 64) {
								szCurRtvCity = szOrgNFCity;
								return nMaxReturn;
							}
						}
					}
				}
				else	// 'or' mode
				{
					szQuery = ExpandQuery(szOrgNFCity, szOrOp, true);
					if ( szQuery != null ) {
						nMaxReturn = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
						if (nMaxReturn > 0 && nMaxReturn < 64) {
							szCurRtvCity = szOrgNFCity;
							return nMaxReturn;
						}
					}
				}
			}
		}
		return 0; 
	}

	/**
	 * Finds the city in index 002 of database 0 (result set 1) through a chain of looser forms and
	 * returns the hit count. szCurRtvCity receives the form that hit. The city code starts at 'C'
	 * and becomes 'M' after the wildcard, OR and shortening forms, or 'B' after a Soundex match.
	 * GetCityQuality, called here to rank candidates, also writes the city letters of
	 * szCurRtvQuality.
	 */
	private int GetCityHit(String szOrgCityField) {
		szModifyCode[0] = 'C';
		szCurRtvCity = "";
		int nFieldHit = 0;
		String szGetField = GeoTool.Normalize(szOrgCityField);
				
		if (szGetField.length() > 0) {
			String szQueryCity = szOrgNFCity;
			nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQueryCity, 1);
			
			if (nFieldHit <= 0){
				boolean bModifyMode = false;
				char[] cChar = szOrgNFCity.toCharArray();
				for (int i=0; i<cChar.length; i++)	{
					// Every O, A and U is replaced by the single-character wildcard '?', e.g.
					// "ROTH" becomes "R?TH". The result is only kept if some hit reaches a
					// GetCityQuality of 70.
					if (cChar[i]=='O' || cChar[i]=='A' || cChar[i]=='U') {
						bModifyMode = true;
						cChar[i]='?'; //- wildcard for possible umlaut spellings
					}
				}
					
				if (bModifyMode) {
					szQueryCity = String.valueOf(cChar);
					nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQueryCity, 1);
					if (nFieldHit > 0)	{
						int nRealHit = 0;
						for( int idx=0; idx<nFieldHit; idx++ ) {
							if ( pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, 1) ) {
								int nMask = GetCityQuality( szCurRtvQuality[1], pRtvArrayRetrieve[0].GetDocumentFieldEx(2),
														   pRtvArrayRetrieve[0].GetDocumentFieldEx(3), szModifyCode[1]); 
								if (nMask > nRealHit)
									nRealHit = nMask;
							}
						}
						if (nRealHit >= 70)
							szModifyCode[0] = 'M';
						else
							nFieldHit = 0;
					}
				}
				
				if ( nFieldHit <= 0 ) {
					if (bModifyMode)
						szQueryCity = szOrgNFCity;
					
					// A single word gets a '*' suffix; a name with '.' or ' ' after its first
					// character goes through ModifyStreet instead.
					if ( szOrgNFCity.indexOf('.') <= 0 && szOrgNFCity.indexOf(' ') <= 0 )
						szQueryCity += "*";
					else
						szQueryCity = GeoTool.ModifyStreet(szGetField);
					nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQueryCity, 1);
				}
				else
					szModifyCode[0] = 'M';
			}

			if (nFieldHit > 0){
				szCurRtvCity = szQueryCity;
			}
			else {
				String szModCity = GeoTool.ModifyCity(szGetField);
				if (GeoTool.bModifyCheck && szQueryCity != szModCity) {
					nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szModCity, 1);
					if (nFieldHit > 0)
						szCurRtvCity = szModCity;
				}
				
				// Names with leading words are retried without them, first literally, then with
				// ANDed and then ORed words. Other names try the OR form, then Soundex in index
				// 003 of database 0.
				if ( nFieldHit == 0 ) {
					String szFiltered = GeoTool.FilterLeadingExpression(szOrgNFCity);
					if (!szFiltered.equals(szOrgNFCity)) {
						nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szFiltered, 1);
						if (nFieldHit==0) {
							String szQuery = ExpandQuery(szFiltered, szAndOp, true);
							if (szQuery != null)
								nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
						
							if (nFieldHit==0) {
								szQuery = ExpandQuery(szFiltered, szOrOp, true);	
								if (szQuery != null)
									nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
							}
						}
					}
					else {
						String szQuery = ExpandQuery(szFiltered, szOrOp, false);	
						if (szQuery != null)
							nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szQuery, 1);
					
						if (nFieldHit > 0) {
							szCurRtvCity = szQuery;
							szModifyCode[0] = 'M';
						}
						else {
							String szSound = GeoTool.Soundex(szOrgNFCity);
							nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("003", szSound, 1);
							if (nFieldHit <= 0) {
								//- shorten the city name step by step and take the best matching city
								String szCityPart = szOrgNFCity + '*';
								String szTempOld = "";
								int nHMask = 0;
								// Shortens one letter at a time. A unique hit is taken at once;
								// several hits are ranked with GetCityQuality, and a best score
								// above 80 is searched by its own normalized name. Otherwise the
								// shortened prefix itself is returned with code 'M'.
								for (; szCityPart.length() > 2; szCityPart = szCityPart.substring(0, szCityPart.length()-2) + '*') {
									int nTemp;
									if ((nTemp = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szCityPart, 1)) > 0) {
										if (nTemp==1) {
											nFieldHit = 1;
											szModifyCode[0] = 'M';
											szCurRtvCity = szCityPart;
											return nFieldHit;
										}
										for (int i=0; i<nTemp; i++)	{
											if (pRtvArrayRetrieve[0].LoadDocumentBySearchId(i, 1)) {
												int nMask = GetCityQuality(szCurRtvQuality[1], pRtvArrayRetrieve[0].GetDocumentFieldEx(2),
													pRtvArrayRetrieve[0].GetDocumentFieldEx(3), szModifyCode[1]);
												if (nMask > nHMask) {
													nHMask = nMask;
													szTempOld = pRtvArrayRetrieve[0].GetDocumentFieldEx(2);
												}
											}
										}
										if (nHMask > 80) {
											szModifyCode[0] = 'M';
											String szNFTemp = GeoTool.Normalize(szTempOld);
											nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szNFTemp, 1);
											if ( nFieldHit > 0 ) {
												szCurRtvCity = szNFTemp;
												return nFieldHit;
											}
											nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szCityPart, 1);
											szCurRtvCity = szCityPart;
											return nFieldHit;
										}
										nFieldHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szCityPart, 1);
										szModifyCode[0] = 'M';
										szCurRtvCity = szCityPart;
										return nFieldHit;
									}
								}
								return nFieldHit;
							}
							szCurRtvCity = szSound;
							szModifyCode[0] = 'B';
						}
					}
				}
			}
		}
		
		return nFieldHit;
	}

	/**
	 * Exact query of normalized city and street into result set 1 of the current database. A hit
	 * sets bit 1 of nQueryMode (direct match) and city and street codes 'A'.
	 */
	private int RtvQuerySimpleCityStreet() {
		nCheckQueryZipCity = 0;
		String s = "(001=" + szOrgNFCity + ") " + szAndOp + " (003=" + szOrgNFStreet + ")";
		nRtvResultHit = pRtvCurRetrieve.SearchIndex(s, 1);
		if(nRtvResultHit > 0) {
			nRtvResultId = 1;
			nQueryMode |= 1;
			szModifyCode[1] = 'A';
			szModifyCode[0] = 'A';
		} else {
			nRtvResultId = 0;
		}
		return nRtvResultId;
	}
	
	/**
	 * Same for a postal code key and street; the key is taken as passed and may end in '*'.
	 */
	private int RtvQuerySimpleZipStreet(String s2) {
		nCheckQueryZipCity = 0;
		String s = "005=" + s2 + " "+szAndOp+" (003=" + szOrgNFStreet + ")";
		nRtvResultHit = pRtvCurRetrieve.SearchIndex(s, 1);
		if (nRtvResultHit > 0) {
			nRtvResultId = 1;
			nQueryMode |= 1;
			szModifyCode[2] = 'A';
			szModifyCode[1] = 'A';
		} else {
			nRtvResultId = 0;
		}
		return nRtvResultId;
	}

	/**
	 * Exact query of trimmed postal code, city and street, so a literal match needs only this one
	 * query.
	 */
	int RtvQuerySimpleAddress() {
		nCheckQueryZipCity = 0;
		String s = "005=" + szOrgZipCode + " " + szAndOp + " (001=" + szOrgNFCity + ") "+szAndOp+" (003=" + szOrgNFStreet + ")";
		nRtvResultHit = pRtvCurRetrieve.SearchIndex(s, 1);
		if(nRtvResultHit > 0) {
			nRtvResultId = 1;
			nQueryMode |= 1;
			szModifyCode[2] = 'A';
			szModifyCode[1] = 'A';
			szModifyCode[0] = 'A';
		} else {
			nRtvResultId = 0;
		}
		return nRtvResultId;
	}
	

	/**
	 * Finds the city in database 0 (set 1), multi-word forms first, then searches the street in
	 * each sub database of the sorted combinations. The exact city-street query is tried first.
	 * Otherwise RtvQuerySingleMode gets the city in the form the city code calls for: szCurRtvCity
	 * after 'A', the input after 'B', else the city text stored after ';' in the sort entry.
	 */
	private int SearchAtCityOnly(String szStreet, String szCity) throws Exception {
		int nGetHit = GetMaxCityHit(szCity);
		if (nGetHit == 0)
			nGetHit = GetCityHit(szCity);
		
		if ( nGetHit > 0 ) {
			nLastCurRtvId = -1;
			Vector<String> vSortList = new Vector<>();
			GetSortedQueryDb(vSortList, 1, nGetHit);
			for(int idx=0; idx<vSortList.size(); idx++) {
				CheckTimeoutProcess();
				// Characters 2 and 3 are the first two postal code characters after the two-digit
				// type.
				String szZipArea = vSortList.get(idx).substring(2, 4);
				nCurRtvId = GetRtvRetrieveId(szZipArea);
				if ( nLastCurRtvId != nCurRtvId ) {
					nCurDocNo = -1;
					nLastCurRtvId = nCurRtvId;
					int nMatchedNumber = RtvQuerySimpleCityStreet();
					if ( nMatchedNumber == 0 ) {
						if ( szModifyCode[0] == 'A' )
							nMatchedNumber = RtvQuerySingleMode(szStreet, "", szCurRtvCity);
						else if ( szModifyCode[0] == 'B' )
							nMatchedNumber = RtvQuerySingleMode(szStreet, "", szCity);
						else
							nMatchedNumber = RtvQuerySingleMode(szStreet, "", vSortList.get(idx).substring(vSortList.get(idx).indexOf(';')+1));
					}
										
					if ( nMatchedNumber > 0 )
						Check2SaveMultiHit();
				}
			}
			if ( SelectMultiResult(true) )
				return 1;
		}
		return 0;
	}

	/**
	 * Turns the postal code into search keys and searches the street in each sub database reached.
	 * One character expands to ten two-character prefixes, five or more characters use the first
	 * five, four characters try both the leading-zero form and a prefix, and others use a prefix.
	 * Example: "8" gives "80" to "89", and "8033" gives "08033" and "8033*". Keys come out in
	 * Hashtable order, not insertion order.
	 */
	private int SearchAtZipCodeOnly(String szStreet, String szZipCode) throws Exception {
		Hashtable<String, Integer> hash = new Hashtable<>();
		int nLen = szZipCode.length();
		if ( nLen == 1 ) {
			//----- One character of postalcode ----
			for ( int i = 0; i < 10; i++ )
				hash.put(szZipCode+(char)( '0'+i ), 0);
		}
		else if ( nLen >= 5 )
			hash.put(szZipCode.substring(0, 5), 0);
		else if ( nLen == 4 ) {
			hash.put(("0" + szZipCode), 0) ;
			hash.put(szZipCode + "*", 0);
		}
		else {
			hash.put((szZipCode + "*"), 0);
		}
			
		Enumeration<String> enu = hash.keys();
		String szZipArea;
		while ( enu.hasMoreElements() ){
			szZipArea = enu.nextElement();
			CheckTimeoutProcess();
			nCurRtvId = GetRtvRetrieveId( szZipArea );
			if ( nLastCurRtvId != nCurRtvId ) {
				nCurDocNo = -1;
				nLastCurRtvId = nCurRtvId;
				int nMatchedNumber = RtvQuerySimpleZipStreet(szZipArea);
				if ( nMatchedNumber == 0 )
					nMatchedNumber = RtvQuerySingleMode(szStreet, szZipArea, "");
				if ( nMatchedNumber > 0 ) {
					Check2SaveMultiHit();
					continue;
				}
				
				// Nothing was found under the key, so the first two characters are retried as a
				// prefix in the same database.
				String szPrefix;
				if (nLen > 2)
					szPrefix = szZipCode.substring(0, 2) + "*";
				else
					szPrefix = szZipCode + "*";
				if ( RtvQuerySingleMode(szStreet, szPrefix, "") > 0 )
					Check2SaveMultiHit();
			}
		}
		if ( SelectMultiResult(true) )
			return 1;
		return 0;
	}
	
	/**
	 * Intersects the street set _3, plus szAddStreet such as the _7 term, with the best available
	 * location set and stores the result in set nFldId. It tries _5 first, falling back to (_1 OR
	 * _2); otherwise _2 or _1. When that finds nothing and bCheckFail is set, the street set alone
	 * is accepted only with one or two hits.
	 */
	private void RtvQueryPostalCodeCityStreet(String szAddStreet, int nFldId, boolean bCheckFail) {
		if ( psnSearchOpt[2] > 0 ) {
			String sz2 = "_5 " + szAndOp + " _3" + szAddStreet;
			nRtvResultId = nFldId;
			nRtvResultHit = pRtvCurRetrieve.SearchIndex(sz2, nRtvResultId);
			//- if nothing found, check postal code or city with street
			if (nRtvResultHit == 0) {
				String sz3 = "(_1 " + szOrOp + " _2) " + szAndOp + " _3" + szAddStreet;
				nRtvResultHit = pRtvCurRetrieve.SearchIndex(sz3, nRtvResultId);
			}
		}
		else {
			if (psnSearchOpt[1] > 0) {
				nRtvResultId = nFldId;
				String sz = "_2 " + szAndOp + " _3" + szAddStreet;
				nRtvResultHit = pRtvCurRetrieve.SearchIndex(sz, nRtvResultId);

			} else {
				if (psnSearchOpt[0] > 0) {
					nRtvResultId = nFldId;
					String sz = "_1 " + szAndOp + " _3" + szAddStreet;
					nRtvResultHit = pRtvCurRetrieve.SearchIndex(sz, nRtvResultId);
				} 
			}
			
			if ( nRtvResultHit == 0 && bCheckFail ) {
				String sz = "_3" + szAddStreet;
				nRtvResultHit = pRtvCurRetrieve.SearchIndex(sz, nRtvResultId);
				if ( nRtvResultHit > 2 )
					nRtvResultHit = 0;
			}
		}
	}
	
	//********************************************************************************
	//** Compare the found streets with the query street, returns the best quality
	//********************************************************************************
	private int  RtvStreetCompare(String szInStreet, float nPreQuality, Vector<Integer> vCorrectId) {	
		// Scores up to 1000 documents of set nRtvResultId against the input street. Documents
		// where one street is a prefix of the other count as near matches; others take the best of
		// several string comparisons. nPreQuality is added and subtracted again, so it only
		// changes scores built without it: a bonus of 10 lowers such a document by 10. Scores of
		// at least nGQuality go to vCorrectId, and nCurDocNo becomes the single best document or
		// -1 when several compete.
		vCorrectId.clear();
		
		String szNFStreet = GeoTool.Normalize(szInStreet);
		String[] szGetField = new String[2];
		GeoTool.DeleteCommonNormalForm(szNFStreet, szGetField);
		
		String szDouble = pRtvCurRetrieve.ConvertChar2DoubleChar(szGetField[0]);
		// bIsSimple means the stem has no characters that ConvertChar2DoubleChar expands.
		boolean bIsSimple = szDouble.length() == szGetField[0].length();
		boolean bHasBlank = szNFStreet.indexOf(' ') >= 0;
		String szLeadingFilter = GeoTool.FilterLeadingExpression(szGetField[0]);
		// bTruncHere means the input starts with a leading expression that FilterLeadingExpression
		// removes.
		boolean bTruncHere = (szLeadingFilter.length() != szGetField[0].length());

		float nRealQuality = -1.0F;
		int nFilterCount = 0;
		int nCount = 0;
		int nRealSameQuality = 0;
		int nRefFldRealQuality = -1;
		boolean bHasBlackField = false;
		Vector<Integer> vExact = new Vector<>();

		int nRefFldRealHit = nRtvResultHit;
		if (nRtvResultHit > 1000)
			nRefFldRealHit = 1000;

		for (int nIdx=0; nIdx < nRefFldRealHit; nIdx++) {
			if ( pRtvCurRetrieve.LoadDocumentBySearchId(nIdx, nRtvResultId) ) {
				String s1 = GeoTool.Normalize(pRtvCurRetrieve.GetDocumentFieldEx(nStreetFld));
				float nMask;

				// Neither string starts with the other. Input "HAUPTSTR" against "HAUPTSTRASSE"
				// does not enter this branch, because the field starts with the input.
				if (szNFStreet.indexOf(s1) != 0 && s1.indexOf(szNFStreet) != 0 ) {
					String[] szCompared = new String[2];
					if (GeoTool.DeleteCommonNormalForm(s1, szCompared)) {
						String szTemp = pRtvCurRetrieve.ConvertChar2DoubleChar(szCompared[0]);
						if ( szTemp.length() != szCompared[0].length() && !bIsSimple ) {
							nMask = GeoTool.GetStringMatchingEx(szCompared[0], szGetField[0]);
						}
						else {
							float nFlag = GeoTool.GetStringMatchingEx(szDouble, szTemp);
							nMask = GeoTool.GetStringMatchingEx(szCompared[0], szGetField[0]);						
							if (nMask < nFlag)
								nMask = nFlag;
						}
						
						float nFlag = GeoTool.GetStringMatchingEx(s1, szNFStreet);
						if (nFlag > nMask)
							nMask = nFlag;
						
						// When both carry a leading expression, a weaker match of the remaining
						// words pulls the score to the average: 90 and 70 give 80.
						if (nMask >= nGQuality && bTruncHere) {
							String szFiltered = GeoTool.FilterLeadingExpression(szCompared[0]);
							if (szFiltered.length() != szCompared[0].length()) {
								float nFlag2 = GeoTool.GetStringMatchingEx(szFiltered, szLeadingFilter);
								if (nFlag2 < nMask) 
									nMask = (nFlag2 + nMask) / 2.0F;
							}
						}
					}
					else {
						String szTemp = pRtvCurRetrieve.ConvertChar2DoubleChar(s1);
						if (szTemp.length() != s1.length() && !bIsSimple) {
							nMask = GeoTool.GetStringMatchingEx(szCompared[0], szGetField[0]);
						}
						else {
							float nFlag = GeoTool.GetStringMatchingEx(szDouble, szTemp);						
							nMask = GeoTool.GetStringMatchingEx(s1, szGetField[0]);						
							if (nMask < nFlag)
								nMask = nFlag;
						}

						// With a common part, the full forms are compared as well. Without one, a
						// positive bonus is added only for a multi-word input.
						if ( szCompared[1].length() > 0 ) {
							float nFlag = GeoTool.GetStringMatchingEx(s1, szNFStreet);
							if (nMask < nFlag)
								nMask = nFlag;
						}
						else if ( nPreQuality > 0 && bHasBlank )
							nMask += nPreQuality;
					}
				}
				else {
					// Prefix relation: the score is raised to at least nGQuality plus the bonus,
					// so the document qualifies unless the postal code penalty below applies. A
					// score of 96 or more sets bHasBlackField, and each such document is counted
					// in nRealSameQuality.
					nMask = GeoTool.GetStringMatchingEx(szNFStreet, s1) + nPreQuality;
					if (nMask < nGQuality)
						nMask = nGQuality + nPreQuality;
					else if ( nMask >= 96.0F )
						bHasBlackField = true;
					
					nRealSameQuality++;
					nRefFldRealQuality = nIdx;
				}

				// Scores of 96 or more count as exact.
				if (nMask >= 96.0F)
					vExact.add(Integer.valueOf(nIdx));
				float nQual = nMask - nPreQuality;

				// A document in another postal code loses 2 points, e.g. 81 drops to 79, below the
				// default 80.
				if (!bEmptyZipCode && nQual >= nGQuality) {
					String szZip = pRtvCurRetrieve.GetDocumentFieldEx(nPostalCodeFld);
					if ( !szOrgZipCode.equals(szZip) ) {
						nQual -= 2.0F;
					}
				}

				if ( nQual >= nGQuality ) {
					nCount++;
					vCorrectId.add(Integer.valueOf(nIdx));
				}

				// Ties are counted on the integer part, so 85.3 and 85.9 are equal here.
				if ( nQual > nRealQuality ) {
					nRealQuality = nQual;
					nCurDocNo = nIdx;
					nFilterCount = 1;
				}
				else if ((int)nQual == (int)nRealQuality)
					nFilterCount++;
			}
		}
		
		// Exactly one prefix-related document wins, unless some document is exact while it is not.
		// Otherwise, with several qualifying or tied documents and not exactly one exact one, no
		// document is chosen, and vCorrectId shrinks to the exact ones if there are any.
		if (nRealSameQuality == 1 && (vExact.size() == 0 || bHasBlackField))	// Has only one same
			nCurDocNo = nRefFldRealQuality;
		else if ((nFilterCount > 1 || nCount > 1) && vExact.size() != 1) {
			if (vExact.size() > 0) {
				vCorrectId.clear();
				for (int idx=0; idx<vExact.size(); idx++)
					vCorrectId.add(vExact.get(idx));
			}
			nCurDocNo = -1;
		}
		
		// The float score is truncated, e.g. 79.9 returns 79.
		return (int)nRealQuality;
	}
	
	/**
	 * Rebuilds lMultiHit from up to 1000 documents of the last city search, keeping those whose
	 * city words best match szDiffCity. Each input word equal, ignoring case, to a word of the
	 * city field adds 100/n - 1 for n input words, e.g. 49 per word for two words; a city letter
	 * 'A' gives 100. Part-of-city words count only until a city field word matches or a letter 'A'
	 * appears, and the first city field match clears the list. All hits with the best score are
	 * kept.
	 */
	private void SaveCityMultiHit(String szDiffCity) throws Exception {
		lMultiHit.clear();
		if ( nRtvResultHit < 1 ) return;

		String s1 = GeoTool.ReplaceGermanLing(szDiffCity);
		String[] szGetField = new String[10];
		int nCount = ClsUtils.SplitStringParam(s1.toCharArray(), '"', ' ', true, szGetField);
		boolean bPoPart = false;
		int nBestQuality = 0;
		int nShareCount = 100/nCount; // Average share for each word
		int nOldDocNo = nCurDocNo; // come back current position
		
		if (nRtvResultHit > 1000)
			nRtvResultHit = 1000;
		
		for ( int idx=0; idx<nRtvResultHit; idx++ ) {
			if ( (idx % 1000) == 0 )
				CheckTimeoutProcess();
			nCurDocNo = idx;
			SetQuality(szOrgStreet, szOrgZipCode, szOrgCity, 0);
			int nQuality = 0;
			if (szCurRtvQuality[1] != 'A') {
				for( int j=0; j<2; j++) {
					String s2;
					if (j==0)	{
						s2 = GeoTool.ReplaceGermanLing(pszRtvCityFldEx);
					}
					else {
						if (bPoPart || pszRtvPoCityFldEx.length() == 0)
							break;
						s2 = GeoTool.ReplaceGermanLing(pszRtvPoCityFldEx);
					}
					
					int nTempCount = ClsUtils.SplitStringParam( s2.toCharArray(), '"', ' ', true, pSplitParam);
					for ( int i=0; i<nCount; i++ ) {
						for (int k=0; k<nTempCount; k++) {
							// The two regionMatches calls together test equality ignoring case.
							if ( szGetField[i].regionMatches(true, 0, pSplitParam[k], 0, pSplitParam[k].length()) &&
								 pSplitParam[k].regionMatches(true, 0, szGetField[i], 0, szGetField[i].length()) ) {
								if ( j==0 ) {
									if (!bPoPart)
										lMultiHit.clear();
									bPoPart = true;
								}
								nQuality += nShareCount;
								nQuality--;	// Match by pieces is worse than gross comparison.
								break;
							}
						}
					}
				}
			}
			else {
				bPoPart = true;
				nQuality = 100;
			}

			if (nQuality >= nBestQuality)	{
				if (nQuality > nBestQuality) {
					lMultiHit.clear();
					nBestQuality = nQuality;
				}

				String s = SaveCurrentHitResult();	// Included all extra-fields
				if (!lMultiHit.contains(s))
					lMultiHit.add(s);
			}
		}
		
		// nCurDocNo is restored because the loop used it to load every document.
		nCurDocNo = nOldDocNo;
	}
	
	/**
	 * Unpacks a hit string from SaveCurrentHitResult into the public fields. Only the first four
	 * quality characters are taken back, and slots 4 to 6 become zero characters, so the match
	 * flags stored there are not restored. The extra field count must be computed with the same
	 * flags as when the hit was stored.
	 */
	private void SetCurrentHitResult(String s) {
		ClsUtils.SplitStringParam(s.toCharArray(), '"', ';', true, pSplitParam);

		pszRtvPostalCodeFldEx = pSplitParam[0];
		pszRtvCityFldEx = pSplitParam[1];
		pszRtvStreetFldEx = pSplitParam[2];
		m_szHNo = pSplitParam[3];
		char[] cLine = pSplitParam[4].substring(0, 4).toCharArray();
		szCurRtvQuality[0] = cLine[0];
		szCurRtvQuality[1] = cLine[1];
		szCurRtvQuality[2] = cLine[2];
		szCurRtvQuality[3] = cLine[3];
		szCurRtvQuality[4] = '\0';
		szCurRtvQuality[5] = '\0';
		szCurRtvQuality[6] = '\0';
		m_nProb = Integer.parseInt( pSplitParam[5] );
		pszRtvCityCodeFldEx = pSplitParam[6];
		pszRtvPoCityFldEx = pSplitParam[7];				
		int nLimitCount = 15; // Extra fields begin at index 8
		if ( bUtm32N ) {
			nLimitCount = 17;
			if ( bBoundingBox )
				nLimitCount += 16;
		}
		else if ( bBoundingBox )
			nLimitCount += 12;
			
		for (int idx=0; idx<nLimitCount; idx++) {
			pExtraInfo[idx] = pSplitParam[8+idx];
		}
	}

	/**
	 * Stores the current fields as a hit unless an identical string is already in the list.
	 */
	private void AppendHitResult() {
		String s = SaveCurrentHitResult();
		if (!lMultiHit.contains(s))
			lMultiHit.add(s);
	}

	/**
	 * Scores document nCurNo with SetQuality, where nGetHNoRange controls house number handling,
	 * and stores it if it passes, restoring nCurDocNo afterwards. When postal code, exact city and
	 * their intersection all hit (nCheckQueryZipCity 7), the street must be good: 'B' or 'E', or a
	 * found street scoring at least nGQuality or marked modified, with a correct city or postal
	 * code, or both correct with any street not 'C'. Otherwise a hit is stored when its city is
	 * not 'C' or its postal code is neither 'C' nor 'D'.
	 */
	private void SaveCurrentMultiHit(int nCurNo) {
		int nOldDocNo = nCurDocNo;
		nCurDocNo = nCurNo;
		SetQuality(szOrgStreet, szOrgZipCode, szOrgCity, nGetHNoRange);
		nCurDocNo = nOldDocNo;
		if ( nCheckQueryZipCity == 7 ) {
			if ((((szCurRtvQuality[1] == 'A') || (szCurRtvQuality[0] == 'A')) &&
					((szCurRtvQuality[2] == 'B') || (szCurRtvQuality[2] == 'E') || ((szCurRtvQuality[2] != 'C') && (szCurRtvQuality[2] != 'D') && ((nCurStreetQual >= nGQuality) || ((nQueryMode & 2) > 0))))
				|| (szCurRtvQuality[1] == 'A') && (szCurRtvQuality[0] == 'A') && (szCurRtvQuality[2] != 'C'))) {
				// Street 'G' (found by shortening) needs postal code and city each correct,
				// modified or empty. Street 'M' needs a postal code that is not 'C', or a
				// full-length input whose first four characters match, e.g. input "80331" accepts
				// "80339".
				if ((szCurRtvQuality[2] == 'G') || (szCurRtvQuality[2] == 'M')) {
					if (szCurRtvQuality[2] == 'G') {
						if ( (szCurRtvQuality[0] == 'A' || szCurRtvQuality[0] == 'M' || bEmptyZipCode) &&
							 (szCurRtvQuality[1] == 'A' || szCurRtvQuality[1] == 'M' || bEmptyCity) ) 
							AppendHitResult();
					}
					else {
						if ( szCurRtvQuality[0] != 'C' )
							AppendHitResult();
						else if (nOrgZipCodeLen == nMaxPostalCodeLen && 
								 pszRtvPostalCodeFldEx.regionMatches(0, szOrgZipCode, 0, nOrgZipCodeLen - 1)) {
							AppendHitResult();
						}
					}
				}
				else
					AppendHitResult();
			}
		}
		else if ((szCurRtvQuality[1] != 'C') || ((szCurRtvQuality[0] != 'C') && (szCurRtvQuality[0] != 'D'))) {
			AppendHitResult();
		}
	}
	
	/**
	 * Loads document nCurDocNo of set nRtvResultId, copies the city and street codes into the
	 * quality letters and lets the quality functions overwrite them. m_nProb = 0.3 * (postal code
	 * + city) + 0.35 * street + 0.05 * house number. Example: 100, 100, 100 and an exact house
	 * number give 100; house letter 'C' gives 95. nGetInfos 1 stores every range record as its own
	 * hit and returns, and 2 tries the exact range first.
	 */
	private void SetQuality(String szStreet, String szZipCode, String szCity, int nGetInfos) {
		pRtvCurRetrieve.LoadDocumentBySearchId(nCurDocNo, nRtvResultId);
		szCurRtvQuality[1] = szModifyCode[0];
		szCurRtvQuality[2] = szModifyCode[1];
				
		pszRtvStreetFldEx = pRtvCurRetrieve.GetDocumentFieldEx(nStreetFld);
		pszRtvHouseNoFld = pRtvCurRetrieve.GetDocumentFieldEx(nHouseNoFld);
		pszRtvPostalCodeFldEx = pRtvCurRetrieve.GetDocumentFieldEx(nPostalCodeFld);
		pszRtvCityFldEx = pRtvCurRetrieve.GetDocumentFieldEx(nCityFld);
		pszRtvPoCityFldEx = pRtvCurRetrieve.GetDocumentFieldEx(nPoCityFld);
		pszRtvCityCodeFldEx = pRtvCurRetrieve.GetDocumentFieldEx(nCityCodeFld);
		

		int nCQual = 100;
		szCurRtvQuality[6] = '0';
		if ( !bEmptyCity ) {	// if has city field
			nCQual = GetCityQuality(szCurRtvQuality[1], pszRtvCityFldEx, pszRtvPoCityFldEx, szModifyCode[1]); 
		}
		else
			szCurRtvQuality[1] = 'D';
		
		nCurStreetQual = (szCurRtvQuality[2] == 'D')? 100 : 
							GetStreetQuality(szCurRtvQuality[2], pszRtvStreetFldEx);
		
		int nZipQual = 100;
		if ( !bEmptyZipCode )
			nZipQual = GetZipCodeQuality(pszRtvPostalCodeFldEx);
		else
			szCurRtvQuality[0] = 'D';
		
		// The house number field holds one record per line. Each record is tab separated, with its
		// type in the first character: '1' a range, '0' a single number following its range; other
		// types go to SetCurrentInfasFields_4 or _Rest.
		int nMaxRet = ClsUtils.SplitStringParamEx(pszRtvHouseNoFld.toCharArray(), '"', '\n', true, vSplitParam);
		if ( (szCurRtvQuality[2] != 'C') && (szCurRtvQuality[2] != 'D') ) {
			if ( nGetInfos == 1 ) {
				if ( nMaxRet > 0 ) {
					// For a range listing the house part contributes 2.5, so full scores give 97.
					m_nProb = (int)((nZipQual + nCQual)*0.3 + nCurStreetQual*0.35 + 2.5);
					szCurRtvQuality[3] = 'E';
					for( int idx=0; idx<nMaxRet; idx++ ) {
						String s = vSplitParam.elementAt(idx);
						if ( s.charAt(0)=='1' ) {
							ClsUtils.SplitStringParam(s.toCharArray(), '"', '\t', true, pSplitHno);
							SetCurrentInfasFields_1();
							AppendHitResult();
						}
					}
					return;
				}
			}
			else {
				if ( nGetInfos == 2 && CheckHouseNumberRange(nMaxRet) ){
					szCurRtvQuality[3] = 'A';
					// For an exact range match the house part contributes 5, so full scores give
					// 100.
					m_nProb = (int)((nZipQual + nCQual)*0.3 + nCurStreetQual*0.35 + 5.0);
					return;
				}
				if ( szOrgHouseNo.length() > 0 )
					szCurRtvQuality[3] = GetCurrentHouseNumberCoordinate(nMaxRet);
				else {
					szCurRtvQuality[3] = 'D';
					GetBoundingBoxes();
				}
			}
		}
		else {
			// Without a street, the first record's coordinates are taken by treating the house
			// number as 0; nRtvStreetNo stays 0 for the rest of the query.
			szOrgHouseNo = "0";
			nRtvStreetNo = 0;
			GetCurrentHouseNumberCoordinate(nMaxRet);
			szCurRtvQuality[3] = 'D';
			szOrgHouseNo = "";
		}
		
		int nHQual = GetHouseNoQuality(szCurRtvQuality[3]);

		m_nProb = (int)( (nZipQual+nCQual)*0.3 + nCurStreetQual*0.35 + nHQual*0.05 );
		// A probability of zero is reported as 30.
		if (m_nProb <= 0)
			m_nProb = 30;
	}
	
	// Search the single house numbers ('0' records) following the range record at nIdx
	private char GetHouseNumber(int nIdx, int nMax, String szCurData, boolean bSameHno) {
		// Called with pSplitHno holding the range record at nIdx; scans the following
		// single-number records ('0') for nRtvStreetNo. With bSameHno or a matching letter extra,
		// that record is loaded and 'A' returned. Otherwise the equal number without extra (else
		// the first equal number) is loaded and gives 'A', or 'C' when the query had an extra.
		// With no equal number, an area record returns 'A'; otherwise the result is 'E' inside the
		// range with fitting parity, else 'C'. nQueryNextHouseRange receives the index of the next
		// non-'0' record.
		bQueryHouseNoFound = false;
		nQueryNextHouseRange = -1;
		int nFastRetIdx = nIdx;
		// The range fields are copied now, because the single records read below overwrite
		// pSplitHno.
		pExtraInfo[8] = pSplitHno[3];
		pExtraInfo[9] = pSplitHno[9];
		pExtraInfo[10] = pSplitHno[8];
		pExtraInfo[11] = pSplitHno[7];
		pExtraInfo[12] = pSplitHno[6];
			
		nIdx++;
		char cKey = '1';
		// With no following record cKey stays '1', so the scan ends at once.
		if (nIdx<nMax) {
			szCurData = vSplitParam.elementAt(nIdx);
			ClsUtils.SplitStringParam(szCurData.toCharArray(), '"', '\t', true, pSplitHno);
			cKey = szCurData.charAt(0);
		}
		
		int nLast = nMax - 1;
		String szFound = "";
		boolean bFound = false;
		while (true) {
			if (cKey != '0') {
				nQueryNextHouseRange = nIdx;
				break;
			}
			int nTabPos = szCurData.indexOf('\t', 2);
			// The number sits between index 2 and the next tab, after the one-character type and
			// its tab; "0\t12\t..." reads 12.
			if (nTabPos > 0 && PubTools.String2Int(szCurData.substring(2, nTabPos).toCharArray()) == nRtvStreetNo ) {
				ClsUtils.SplitStringParam(szCurData.toCharArray(), '"', '\t', true, pSplitHno);
				if (pSplitHno[2].length() == 0)	{ 
					bQueryHouseNoFound = true;
					szFound = szCurData;
					bFound = true;
				}

				if (bSameHno || bQueryHouseNoExtra && szQueryHouseNoExtra.equalsIgnoreCase(pSplitHno[2])) {
					SetCurrentInfasFields_0();
					return 'A';
				}
				if (!bFound) {
					szFound = szCurData;
					bFound = true;
				}
			}
			
			if (nIdx++ >= nLast)
				break;
			szCurData = vSplitParam.elementAt(nIdx);
			cKey = szCurData.charAt(0);
		}
		
		if ( szFound.length() > 0 ) {
			ClsUtils.SplitStringParam(szFound.toCharArray(), '"', '\t', true, pSplitHno);
			SetCurrentInfasFields_0();
			// A query like "12a" where only "12" exists returns 'C' with the coordinates of 12.
			if (bQueryHouseNoExtra)
				return 'C';
			else
				return 'A';
		}
		
		if ( GetInfasFields(vSplitParam.elementAt(nFastRetIdx)) )
			return 'A';
		
		int nFROM = PubTools.String2Int(pSplitHno[1].toCharArray());
		int nTO = PubTools.String2Int(pSplitHno[2].toCharArray());
		char cODD = pSplitHno[3].charAt(0);
		// Parity rule: 'N' accepts any number, 'G' even and 'U' odd. Example: 15 in 11 to 21 'U'
		// gives 'E'; in 10 to 20 'G' it gives 'C'.
		boolean bEven= (nRtvStreetNo >= nFROM &&
						nRtvStreetNo <= nTO && 
						(cODD=='N' || (nRtvStreetNoMod == 0 && cODD=='G') ||
						(nRtvStreetNoMod == 1 && cODD=='U')));
		
		return (bEven)?'E':'C';
	}

	/**
	 * Keeps, for each parity class, the range whose nearer end lies closest to the house number:
	 * slot 0 for ranges whose parity fits, slot 1 for the rest. Using <= lets a later range at
	 * equal distance replace an earlier one. Example: 15 against 20 to 30 'G' goes to slot 1 with
	 * distance 5.
	 */
	private void  SaveBestHouseNumber(int nFROM,   int nTO, char cODD, String szCurData, int nIdx, 
				String[] varrQuality, int[] aBestIdx, int[] aDistance) {
		int nF, nT;
		if (nFROM > nRtvStreetNo)	
			nF = (nFROM - nRtvStreetNo);
		else
			nF = (nRtvStreetNo - nFROM);

		if (nTO > nRtvStreetNo)	
			nT = (nTO - nRtvStreetNo);
		else
			nT = (nRtvStreetNo - nTO);

		if (nRtvStreetNoMod == 0 && cODD == 'G' || nRtvStreetNoMod == 1 && cODD == 'U' 
			|| cODD == 'N')
		{
			if (nF <= aDistance[0])	{
				varrQuality[0] = szCurData;
				aBestIdx[0] = nIdx;
				aDistance[0] = nF;
			}
			
			if (nT <= aDistance[0])	{
				varrQuality[0] = szCurData;
				aBestIdx[0] = nIdx;
				aDistance[0] = nT;
			}
		}
		else
		{
			if (nF <= aDistance[1])	{
				aDistance[1] = nF;
				varrQuality[1] = szCurData;
				aBestIdx[1] = nIdx;
			}
			
			if (nT <= aDistance[1])	{
				aDistance[1] = nT;
				varrQuality[1] = szCurData;
				aBestIdx[1] = nIdx;
			}
		}
	}

	/**
	 * Looks for a range record whose "from-to" text, suffixes included, equals the query range,
	 * e.g. "12-14", loads it and returns true. pExtraInfo 6 and 7 are overwritten for every range
	 * checked, matched or not. An ArrayIndexOutOfBoundsException is logged and treated as no
	 * match.
	 */
	private boolean CheckHouseNumberRange(int nMax) {
		try {
			if ( nMax > 0 ) {
				for (int idx = 0; idx<nMax; idx++) {
					String s = vSplitParam.elementAt(idx);
					if ( s.charAt(0)=='1' ) {
						ClsUtils.SplitStringParam(s.toCharArray(), '"', '\t', true, pSplitHno);

						pExtraInfo[6] = pSplitHno[1] + pSplitHno[4];
						pExtraInfo[7] = pSplitHno[2] + pSplitHno[5];
						if ( szRangeHouseNo.equals(pExtraInfo[6] + "-" + pExtraInfo[7]) ) {
							SetCurrentInfasFields_1();
							return true;
						}
					}
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e) {
			ClsUtils.Write2ErrLog("GeoDispatcher.CheckHouseNumberRange (ArrayIndexOutOfBoundsException)", PubTools.GetCatchMessage("DB_ERR"), e.getMessage());
		}
		return false;
	}
			
	
	/**
	 * Chooses house number coordinates among the records in vSplitParam. The first record that is
	 * not a range ends the walk with its own coordinates ('A'), and without a house number the
	 * first range gives 'E'. Ranges not containing the number are remembered by
	 * SaveBestHouseNumber; containing ones are scanned by GetHouseNumber. Afterwards an exact
	 * single number wins, then the nearest range of fitting parity, then one of other parity; none
	 * gives 'C', and no records give 'D'.
	 */
	private char GetCurrentHouseNumberCoordinate(int nMax)	{
		try {
			m_szHNo = "0";
			m_szX = "";
			m_szY = "";
				
			if ( nMax > 0 ) {
				int nFirstFind = -1;
				String[] varrQuality = {"", ""}; // 0 is best for matching parity; 1 is best for other parity
				// Distances start at 100000, so the first candidate of each class replaces them.
				int[] aDistance = {100000, 100000};
				int[] aBestIdx = {-1, -1};
				
				for (int idx = 0; idx<nMax; idx++) {
					String s = vSplitParam.elementAt(idx);
					pSplitHno[7] = "";
					ClsUtils.SplitStringParam(s.toCharArray(), '"', '\t', true, pSplitHno);
					char c = pSplitHno[0].charAt(0);
					if (c != '1') {
						if (c == '4') {
							SetCurrentInfasFields_4();
							return 'A';
						}
						SetCurrentInfasFields_Rest();
						return 'A';
					}
					
					if (nRtvStreetNo == 0) {
						SetCurrentInfasFields_1();
						return 'E';	// only street is searched
					}
					
					int nFROM = PubTools.String2Int( pSplitHno[1].toCharArray() );
					int nTO = PubTools.String2Int( pSplitHno[2].toCharArray() );
					char cODD = pSplitHno[3].charAt(0);
					// The number is outside the range or has the wrong parity: the range is kept
					// as a candidate, and the single-number records belonging to it are skipped.
					if (nRtvStreetNo < nFROM || nRtvStreetNo > nTO || cODD != 'N' &&
						(nRtvStreetNoMod != 0 || cODD != 'G') && (nRtvStreetNoMod != 1 || cODD != 'U')) {
						SaveBestHouseNumber(nFROM, nTO, cODD, s, idx, varrQuality, aBestIdx, aDistance);
						//- skip the single house numbers of this range
						idx++;
						while (idx < nMax && vSplitParam.elementAt(idx).charAt(0) == '0')
							idx++;
						idx--;
					}
					else {
						// Reset to 1000 after a containing range, so any later candidate within
						// 1000 replaces the earlier ones.
						aDistance[0] = 1000;
						aDistance[1] = 1000;
						
						c = GetHouseNumber(idx, nMax, s, false);
						// 'E' means inside this range but without a matching single record. 'A'
						// returns at once only when the found record's extra agrees with whether
						// the query had one.
						if (c == 'E') {
							SaveBestHouseNumber(nFROM, nTO, cODD, s, idx, varrQuality, aBestIdx, aDistance);
						}
						else if (c == 'A' && ( (!bQueryHouseNoExtra && pSplitHno[2].length() == 0) ||
									 ( bQueryHouseNoExtra && pSplitHno[2].length() > 0 ) )) {
							//---- user house number has an extra and this one is the fitting one
							return c;
						}
						
						if ( bQueryHouseNoFound )
							nFirstFind = idx;

						// With no next range index, this range's single records are skipped as
						// above; otherwise the loop continues just before the next range.
						if (nQueryNextHouseRange <= 0) {
							idx++;
							while (idx < nMax && vSplitParam.elementAt(idx).charAt(0) == '0')
								idx++;
							idx--;
							continue;
						}
						idx = nQueryNextHouseRange - 1;
					}
				}
		
				// Reloads the range of the first exact number found and resolves it with bSameHno,
				// which accepts the first equal number regardless of its extra.
				if ( nFirstFind >= 0 ) {
					String s = vSplitParam.elementAt(nFirstFind);
					ClsUtils.SplitStringParam(s.toCharArray(), '"', '\t', true, pSplitHno);
					return GetHouseNumber(nFirstFind, nMax, s, true);
				}

				if (varrQuality[0].length() > 0) {	// matching parity precedes other parity
					ClsUtils.SplitStringParam(varrQuality[0].toCharArray(), '"', '\t', true, pSplitHno);
					return GetHouseNumber(aBestIdx[0], nMax, varrQuality[0], false);
				}
				if (varrQuality[1].length() > 0) {
					ClsUtils.SplitStringParam(varrQuality[1].toCharArray(), '"', '\t', true, pSplitHno);
					return GetHouseNumber(aBestIdx[1], nMax, varrQuality[1], false);
				}				
				return 'C';
			}
			return 'D';
		}
		catch(ArrayIndexOutOfBoundsException e) {
			ClsUtils.Write2ErrLog("GeoDispatcher.GetCurrentHouseNumberCoordinate (ArrayIndexOutOfBoundsException)", PubTools.GetCatchMessage("DB_ERR"), e.getMessage());
			return 'D';
		}
	}
	
	/**
	 * Loads coordinates from one record according to its type. Returns true only for a type '4'
	 * record, the case in which GetHouseNumber stops with 'A'.
	 */
	private boolean GetInfasFields(String szText) {
		if ( !bBoundingBox ) {
			if ( bUtm32N )
				pSplitHno[9] = "";
			else
				pSplitHno[7] = "";
		}
		
		ClsUtils.SplitStringParam(szText.toCharArray(), '"', '\t', true, pSplitHno);
		char c = pSplitHno[0].charAt(0);
		if (c=='1')
			SetCurrentInfasFields_1();
		else if ( c == '0' ) {
			SetCurrentInfasFields_0();
		} else {
			if ( c=='4' ) {
				SetCurrentInfasFields_4();
				return true;
			}
			SetCurrentInfasFields_Rest();
		}
		return false;
	}
	
	/**
	 * Searches the city without street and postal code in slot 99 and fills lMultiHit through
	 * SaveCityMultiHit. When the name fails there, it is looked up in database 0 with GetCityHit.
	 * Then the corrected name and the first city stored in result set 1 of database 0 (text before
	 * any tab) are tried, both with city code 'M'. Results are selected without filtering, and
	 * callers return nCurRtvId, which is 99 here.
	 */
	private int RtvCityCenterOnly(String szCity) throws Exception {
		nCurRtvId = 99;
		pRtvCurRetrieve = pRtvArrayRetrieve[99];
		boolean bFound = false;
		if (RtvQuerySingleMode("","",szCity) > 0) {
			SaveCityMultiHit(szCity);
			if ( lMultiHit.size() > 0 )
				bFound = true;
		}
		else {
			if (GetCityHit(szCity) > 0) {
				// szCurRtvCity from GetCityHit may be a wildcard or Soundex form.
				if ( szCurRtvCity.length() > 0 && RtvQuerySingleMode("","",szCurRtvCity) > 0) {
					szModifyCode[0] = 'M';
					bFound = true;
					nCurDocNo = 0;
					SaveCityMultiHit(szCurRtvCity);
				}
				
				// Do we have a changed city from retrieve?
				String szRetCity;
				if ( pRtvArrayRetrieve[0].LoadDocumentBySearchId(0, 1) ) {
					szRetCity = pRtvArrayRetrieve[0].GetDocumentField(2);
					if (szRetCity != null) {
						int nEnd = szRetCity.indexOf('\t');
						if (nEnd >= 0)
							szRetCity = szRetCity.substring(0, nEnd);
						if ( RtvQuerySingleMode("", "", szRetCity)>0 ) {
							szModifyCode[0] = 'M';
							SaveCityMultiHit(szCity);
							if (lMultiHit.size() > 0)
								bFound = true;
						}
					}
				}
			}
		}

		if (bFound) {
			if ( SelectMultiResult(false) )
				return 1;
		}
		
		return 0;
	}

	/**
	 * Collects the postal code centre. In the code's sub database, documents matching the code (as
	 * a prefix below five characters) and the street index term "NOTALL *" form set 3, and each
	 * one goes through SaveCurrentMultiHit. A one-character code instead walks every postal code
	 * of database 0 starting with it and searches each new sub database. Returns 1 when a search
	 * produced documents.
	 */
	private int RtvZipcodeCenterOnly(String szZipCode) throws Exception {
		String s;
		lMultiHit.clear();
		boolean bFound = false;
		
		if( szZipCode.length() > 1 ) {
			nCurRtvId = GetRtvRetrieveId(szZipCode);
			if ( nCurRtvId != 0 ) {
				String szTmpZip;
				if ( szZipCode.length() < 5 )
					szTmpZip = szZipCode + "*";
				else
					szTmpZip = szZipCode;
				nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("005", szTmpZip, 1);
				pRtvCurRetrieve.SearchPrefixIndex("003", "NOTALL *", 2);
				s = "_1 " + szAndOp + " _2";
				nRtvResultHit = pRtvCurRetrieve.SearchIndex(s, 3);
				if( nRtvResultHit > 0 ) {
					nRtvResultId = 3;
					for(int idx=0; idx<nRtvResultHit; idx++)
						SaveCurrentMultiHit(idx);
					bFound = true;
				}
			}
		}
		else {
			String szTmpZip = szZipCode + "*";
			int nZipMax = pRtvArrayRetrieve[0].SearchPrefixIndex("001", szTmpZip, 2);
			if ( nZipMax > 0 ) {
				nLastCurRtvId = -1;
				for(int idx=0; idx<nZipMax; idx++) {
					if (pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, 2)) {
						String szPcd = pRtvArrayRetrieve[0].GetDocumentField(1);
						if (szPcd != null) {
							nCurRtvId = GetRtvRetrieveId(szPcd);
							if ( nLastCurRtvId != nCurRtvId ) {
								nLastCurRtvId = nCurRtvId;
								nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("005", szTmpZip, 1);
								pRtvCurRetrieve.SearchPrefixIndex("003", "NOTALL *", 2);
								s = "_1 " + szAndOp + " _2";
								nRtvResultHit = pRtvCurRetrieve.SearchIndex(s, 3);
								if( nRtvResultHit > 0 ) {
									nRtvResultId = 3;
									for(int j=0; j<nRtvResultHit; j++)
										SaveCurrentMultiHit(j);
									bFound = true;
								}
							}
						}
					}
				}
			}
		}
		
		if (bFound) {
			SelectMultiResult(false);
			return 1;
		}
		
		return 0;	
	}
	
	/**
	 * Finds the centre of a postal code and city pair. For each combination from
	 * GetCityPostalCodeHit, it intersects postal code, city (index 001, or 002 after a Soundex
	 * city) and the street term "NOTALL *" into set 8, storing every document scored without
	 * street. With nothing stored, it retries with the city cut at its first blank, then with the
	 * postal code shortened while longer than three characters, then falls back to the postal code
	 * centre. Example: "80331" with "BAD XY" retries "BAD", then "8033" and "803".
	 */
	private int RtvZipCityCenterOnly(String szZipCode, String szCity) throws Exception {
		lMultiHit.clear();
		if ( GetCityHit(szCity) > 0) {
			int nResultHit = GetCityPostalCodeHit(szZipCode, szCity);
			if( nResultHit > 0) {
				nLastCurRtvId = -1;
				String szTmpZip;
				if ( szZipCode.length() < 5 )
					szTmpZip = szZipCode + "*";
				else
					szTmpZip = szZipCode;

				for (int idx=0; idx<nResultHit; idx++) {
					if(pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, 3) ) { 
						String szPcd = pRtvArrayRetrieve[0].GetDocumentField(1);
						if (szPcd != null) {
							nCurRtvId = GetRtvRetrieveId(szPcd);
							if ( nLastCurRtvId != nCurRtvId ) {
								nLastCurRtvId = nCurRtvId;
								
								nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("005", szTmpZip, 1);
								if(nRtvResultHit == 0)
									nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("005", szPcd + "*", 1);
								if(nRtvResultHit > 0 )	{
									if (szModifyCode[0] != 'B')
										nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("001", szCurRtvCity, 2);
									else
										nRtvResultHit = pRtvCurRetrieve.SearchPrefixIndex("002", szCurRtvCity, 2);
									if(nRtvResultHit > 0)	{
										pRtvCurRetrieve.SearchPrefixIndex("003", "NOTALL *", 3);
										String s2 = "_1 " + szAndOp + " _2 " + szAndOp +" _3";
										nRtvResultHit = pRtvCurRetrieve.SearchIndex(s2, 8);
										if (nRtvResultHit > 0 ) {
											nRtvResultId = 8;
											for (int j=0; j<nRtvResultHit; j++) {
												pRtvCurRetrieve.LoadDocumentBySearchId(j, nRtvResultId);
												nCurDocNo = j;
												SetQuality("", szOrgZipCode, szOrgCity, 0);
												String s = SaveCurrentHitResult();
												if (!lMultiHit.contains(s))
													lMultiHit.add(s);
											}
										}
									}
								}
							}
						}
					}
				}
				
				if (lMultiHit.size() == 0)	{//------- nothing found, retry with shorter city or zip code
					int nBlankPos = szCity.indexOf(' ');
					if (nBlankPos > 0)
						return RtvZipCityCenterOnly(szZipCode, szCity.substring(0, nBlankPos));
					if (szZipCode.length() > 3)
						return RtvZipCityCenterOnly(szZipCode.substring(0, szZipCode.length()-1), szCity);
					szModifyCode[0] = 'C'; //set for search all separate
					// The postal code centre uses the original input code, not the shortened one.
					if (RtvZipcodeCenterOnly(szOrgZipCode) > 0)
						return nCurRtvId;
				}
				else if( lMultiHit.size() > 0 ) {
					SelectMultiResult(false);
					return 1;
				}
				
				return 0;
			} 
			else
				return RtvCityCenterOnly(szCity);
		}
		
		return 0;
	}
	
	/**
	 * Stores the current search result. With bit 1 of nQueryMode (direct match), a chosen document
	 * is stored alone only when a house number was given, otherwise all hits are stored. Without
	 * that bit, a chosen document is stored alone, else the ids accepted by RtvStreetCompare, else
	 * all hits.
	 */
	private void  Check2SaveMultiHit() throws Exception {
		if ((nQueryMode & 1) > 0) {
			if (nCurDocNo >= 0 && nRtvStreetNo != 0) {
				SaveCurrentMultiHit(nCurDocNo);
				return;
			}

			for ( int idx=0; idx<nRtvResultHit; idx++ )
				SaveCurrentMultiHit(idx);
		}
		else {
			if ( nCurDocNo >= 0 )
				SaveCurrentMultiHit(nCurDocNo);
			else {
				if (nRtvResultHit != 1) {
					if (viFilterStreet.size() > 0) {
						for ( int idx=0; idx<viFilterStreet.size(); idx++ ){
							SaveCurrentMultiHit((viFilterStreet.get(idx)).intValue());
						}							
						return;
					}
					for ( int j=0; j<nRtvResultHit; j++ ) {
						SaveCurrentMultiHit(j);
					}
				} else {//- i.e. nRtvResultHit = 1
					SaveCurrentMultiHit(0);
				}
			}
		}
	}

	/**
	 * Counts postal code and city combinations of database 0 for the literal city (index 002, set
	 * 1, retried in word-wise OR form with code 'M') and a postal code prefix (index 001, set 2);
	 * the intersection goes to set 3. Prefix forms: four digits "8033" become "80 <or> 08", empty
	 * gives "*", one digit gives "8*", and others use the first two characters.
	 */
	private int GetOrgCityZipCode(String szPostalCode, String szOrgCity, int[] nCityZipHit) {
		String s1;
		int nMulHit = 0;
		
		nCityZipHit[1] = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szOrgCity, 1);
		if (nCityZipHit[1] == 0) {
			s1 = ExpandQuery(szOrgCity, szOrOp, true);
			if ( s1 != null && (nCityZipHit[1] = pRtvArrayRetrieve[0].SearchPrefixIndex("002", s1, 1))>0)
				szModifyCode[0] = 'M';
		}

		if ( nCityZipHit[1] > 0 ) {
			int nLen = szPostalCode.length();
			if (nLen == 4)
				s1 = szPostalCode.substring(0, 2) + " " + szOrOp + " 0" + szPostalCode.substring(0, 1);
			else if (nLen == 0)
			    s1 = "*";
			else if (nLen== 1)
				s1 = szPostalCode + "*";
			else
				s1 = szPostalCode.substring(0, 2);

			nCityZipHit[0] = pRtvArrayRetrieve[0].SearchPrefixIndex("001", s1, 2);
			if (nCityZipHit[0] > 0) {
				szCurRtvCity = szOrgCity;
				String sz2G = "_1 " + szAndOp + " _2";
				nMulHit = pRtvArrayRetrieve[0].SearchIndex(sz2G, 3);
			}
		}
		
		return nMulHit;
	}

	/**
	 * Checks the city hits against the first two input digits. Field 1 of each hit in database 0
	 * is parsed as a number, and equality ends the scan. A four-digit input also accepts its first
	 * digit ("8033" accepts 8), and neighbours one above or below are kept when the city scores
	 * over 50. The values are ORed and intersected with set 1 into set 3: input "80331" with hits
	 * 81, 79, 80 in that order builds "_1 <and> (001=81 <or> 001=80 <or> 001=79)". Non-numeric
	 * text gives 0.
	 */
	private int VerifyCityZipcode(int nResultHit, String szOrgCity, String szZipCode) {
		int nRet = 0;
		if(nOrgZipCodeLen > 1) {
			try {
				int nCode = Integer.parseInt(szZipCode.substring(0, 2));
				int nZip = -1;
				if(nOrgZipCodeLen == 4)
					nZip = Integer.parseInt(szZipCode.substring(0, 1));
				boolean bFound = false;
				boolean bNext = false;
				boolean bPrev = false;
				String szNext = "";
				String szPrev = "";
				String szMatch = "";
				for (int i=0; i<nResultHit; i++) {
					if (pRtvArrayRetrieve[0].LoadDocumentBySearchId(i, 1)) {
						String s3 = pRtvArrayRetrieve[0].GetDocumentField(1);
						if (s3 != null) {
							int j = Integer.parseInt(s3);
							if (j == nCode) {
								szMatch = s3;
								bFound = true;
								break;
							}
							if (nZip == j) {
								szMatch = s3;
								bFound = true;
							} else {
								float nMask = GeoTool.GetStringMatchingEx(pRtvArrayRetrieve[0].GetDocumentFieldEx(2), szOrgCity);
								if(j - nCode == 1 && nMask > 50.0F) {
									szNext = s3;
									bNext = true;
								} else if(j - nCode == -1 && nMask > 50.0F) {
									szPrev = s3;
									bPrev = true;
								}
							}
							
							if (bFound && bNext && bPrev)
								break;
						}
					}
				}
				
				if (bFound) {
					String s;
					if (!bNext && !bPrev)
						s = "_1 "+szAndOp+" 001="+szMatch;
					else if (bNext && bPrev)
						s = "_1 "+szAndOp+" (001="+szNext+" "+szOrOp+" 001="+szMatch+" "+szOrOp+" 001="+szPrev+")";
					else if (bNext)
						s = "_1 "+szAndOp+" (001="+szNext+" "+szOrOp+" 001="+szMatch+")";
					else
						s = "_1 "+szAndOp+" (001="+szMatch+" "+szOrOp+" 001="+szPrev+")";
					
					nRet = pRtvArrayRetrieve[0].SearchIndex(s, 3);
				}
				return nRet;
			}
			catch(NumberFormatException e) {}
		}
		return nRet;
	}

	/**
	 * With several hits, keeps those whose city field is not empty, and loads a single survivor
	 * into the public fields. Unlike SetCurrentHitResult, the whole quality field replaces
	 * szCurRtvQuality.
	 */
	private boolean GetZipCodeCity() {
		if( lMultiHit.size() > 1 ) {
			List<String> vTemp = new ArrayList<>();
			for (int i=0; i<lMultiHit.size(); i++) {
				try {
					String s = lMultiHit.get(i);
					ClsUtils.SplitStringParam(s.toCharArray(), '"', ';', true, pSplitParam);
					if( pSplitParam[1].length() > 0 )
						vTemp.add(s);
				}
				catch(Exception e) {}
			}
			
			if ( vTemp.size() > 0 ) {
				lMultiHit.clear();
				for (int idx=0; idx<vTemp.size(); idx++)
					lMultiHit.add(vTemp.get(idx));
				if ( vTemp.size() == 1 ) {
					ClsUtils.SplitStringParam(lMultiHit.get(0).toCharArray(), '"', ';', true, pSplitParam);
					pszRtvPostalCodeFldEx = pSplitParam[0];
					pszRtvCityFldEx = pSplitParam[1];
					pszRtvStreetFldEx = pSplitParam[2];
					m_szHNo = pSplitParam[3];
					szCurRtvQuality = pSplitParam[4].toCharArray();
					m_nProb = PubTools.String2Int(pSplitParam[5].toCharArray());
					pszRtvCityCodeFldEx = pSplitParam[6];
					pszRtvPoCityFldEx = pSplitParam[7];
					int nLimitCount = 15;
					if ( bUtm32N ) {
						nLimitCount += 2;
						if ( bBoundingBox )
							nLimitCount += 16;
					}
					else if ( bBoundingBox )
						nLimitCount += 12;
					for (int idx=0; idx<nLimitCount; idx++)
						pExtraInfo[idx] = pSplitParam[8+idx];
					return true;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the house number: digits are collected and blanks skipped, and the first other
	 * character after a digit starts the letter extra. Examples: "12a" gives 12 and "a", "12-14"
	 * gives 12 and "-14", "1 2" gives 12, and "a12" gives 0 with no extra. A number too large for
	 * int gives 0.
	 */
	private void SplitHouseNo(String szText) {
		nRtvStreetNo = 0;
		szQueryHouseNoExtra = "";
		bQueryHouseNoExtra = false;
		try {
			char[] cTemp = szText.toCharArray();
			int nCounter = 0;
			if (cTemp.length > 0) {
				char s2[] = new char[cTemp.length];
				for (int idx=0; idx<cTemp.length; idx++) {
					if ( cTemp[idx] >= '0' && cTemp[idx]<='9' ) {
						s2[nCounter++] = cTemp[idx];
					}
					else {
						if (cTemp[idx] != ' ') {
							if (nCounter > 0){
								szQueryHouseNoExtra = szText.substring(idx);
								bQueryHouseNoExtra = true;
							}
							break;
						}
					}
				}
				
				if ( nCounter>0 )
					nRtvStreetNo = Integer.parseInt( String.valueOf(s2, 0, nCounter) );
				else
					nRtvStreetNo = 0;
			}
		} catch(NumberFormatException e) {
			nRtvStreetNo = 0;
		}
	}

	/**
	 * Orders the hits by field nIndex, which is the probability for the callers here. The sort key
	 * is the first word of that field left-padded to nPreHit characters, followed by postal code,
	 * city, part of city and street, the marker "<%-%>" and the hit itself. The list is rebuilt
	 * from the end of the sorted vector in groups of equal leading number, each group reversed
	 * once more. Groups therefore come out opposite to the sort order, while hits inside a group
	 * keep it.
	 */
	private void SortMultiHit(int nIndex, int nPreHit) {
		String s;
		String s1;
		String sa2[] = new String[64];
		int nSortInt;
		int i = lMultiHit.size();
		
		if ( i > 1 ) {
			Vector<String> vSort = new Vector<>();
			for ( int j=0; j<i; j++ ){
				s1 = lMultiHit.get(j);
				ClsUtils.SplitStringParam(s1.toCharArray(), '"', ';', true, sa2);
				s = sa2[nIndex];
				int k = s.indexOf(' ');
				if (k > 0)
					s = s.substring(0, k);
				
				nSortInt = s.length();
				StringBuffer sb = new StringBuffer();
				while ( nSortInt++ < nPreHit )
					sb.append(' ');
				sb.append(s);
				sb.append(sa2[0]);
				sb.append(GeoTool.Normalize(sa2[1]));
				sb.append(GeoTool.Normalize(sa2[7]));
				sb.append(GeoTool.Normalize(sa2[2]));
				sb.append("<%-%>");
				sb.append(s1);
				vSort.addElement(sb.toString());
			}
			
			QuickSort.Sort(vSort);
			lMultiHit.clear();
			
			Vector<String> vSort2 = new Vector<>();
			nSortInt = 0;
			int j = vSort.size();
			for ( int idx = j-1; idx>=0; idx-- ) {
				s1 = vSort.elementAt(idx);
				// The first three characters hold the padded number, so the field must have at
				// most three digits.
				int nValue = Integer.parseInt(s1.substring(0, 3).trim());
				if (nValue != nSortInt) {
					nSortInt = nValue;
					for ( int i1 = vSort2.size()-1; i1>=0; i1-- ){
						s = vSort2.elementAt(i1);
						lMultiHit.add(s.substring(s.indexOf("<%-%>")+5));
					}
					vSort2.removeAllElements();
				}
				vSort2.add(s1);
			}
							
			for ( int idx = vSort2.size()-1; idx>=0; idx-- ) {
				s = vSort2.elementAt(idx);
				lMultiHit.add(s.substring(s.indexOf("<%-%>")+5));
			}
		}
	}

	/**
	 * Lists the first nHitMax documents of set nSearchId in database 0 as "type + postal code ;
	 * city". The type starts at 90, loses 40 when one postal code is a prefix of the other and 30
	 * when one city contains the other. It is therefore always two digits (90, 60, 50 or 20) and
	 * is the leading sort key.
	 */
	private void GetSortedQueryDb(Vector<String> vList, int nSearchId, int nHitMax) {
		String szCity;
		String szZipCode;
		for( int idx=0; idx<nHitMax; idx++ ) {
			if ( pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, nSearchId) ) {
				szZipCode = pRtvArrayRetrieve[0].GetDocumentField(1);
				szCity = pRtvArrayRetrieve[0].GetDocumentField(2);
				if ( (szZipCode != null) && (szCity != null) ) {
					int nType = 90;
					if (szZipCode.indexOf(szOrgZipCode) == 0 || szOrgZipCode.indexOf(szZipCode) == 0)
						nType = nType - 40;

					szCity = GeoTool.Normalize(szCity);
					if ( (szOrgNFCity.indexOf(szCity) >= 0) || (szCity.indexOf(szOrgNFCity) >= 0) )
						nType = nType - 30;
					vList.addElement( String.valueOf(nType)+szZipCode+";"+szCity );
				}
			}
		}
		QuickSort.Sort(vList);
	}

	/**
	 * Looks the city up in database 0 (raw input, then normalized) and collects its distinct
	 * postal codes. For each code that leads to a sub database, documents of the city with the
	 * street term "NOTALL *" are scored, and only those whose pExtraInfo[14] is "50" are stored.
	 * Codes in the same sub database repeat the search, and AppendHitResult drops the duplicates.
	 * Returns the number of stored hits.
	 */
	private int GetCityZipCode() {
		int nMaxHit = 0;
		int nNFHit = 0;
		
		if ( (nMaxHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szOrgCity, 1)) > 0
				|| (nNFHit = pRtvArrayRetrieve[0].SearchPrefixIndex("002", szOrgNFCity, 1)) > 0 ) {
			int nHit = 0;
			String szCityCode = "";
			if (nMaxHit > 0) {
				nHit = nMaxHit;
				szCityCode = szOrgCity;
			} else if (nNFHit > 0) {
				nHit = nNFHit;
				szCityCode = szOrgNFCity;
			}

			//---- collect the postal codes of the city
			Vector<String> vSortList = new Vector<>();
			for(int idx=0; idx<nHit; idx++) {
				if ( pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, 1) ) {
					String szPcd = pRtvArrayRetrieve[0].GetDocumentField(1);
					if ( !vSortList.contains(szPcd) )
					   vSortList.add(szPcd);
				}
			}
			QuickSort.Sort(vSortList);
			
			for(int idx=0; idx<vSortList.size(); idx++) {
				if (GetRtvRetrieveId(vSortList.elementAt(idx)) != 0) {
					String sz2GField = "001=" + szCityCode + " " + szAndOp + " 003=NOTALL *";
					int nResultHit = pRtvCurRetrieve.SearchIndex(sz2GField, 3);
					if( nResultHit > 0) {
						nRtvResultId = 3;
						for(int nCount=0; nCount<nResultHit; nCount++) {
							nCurDocNo = nCount;
							SetQuality(szOrgStreet, szOrgZipCode, szOrgCity, 0);
							if ( pExtraInfo[14].equals("50") )
								AppendHitResult();
						}
					}
				}
			}
		}
		
		return lMultiHit.size();
	}
	
	/**
	 * Scores the first nTestMax hits from their quality field (field 4) and house number fields 14
	 * to 16 (from, to, parity) and keeps all hits tied at the best score; returns false below two
	 * hits. Example: postal code, city, street and house number all 'A', no part of city, and
	 * exact street and city flags give 2 + 2 + 2 + 1 + 0.2 + 0.1 + 0.1 = 7.4.
	 */
	private boolean FilterBestMultiHit(int nTestMax)	{
		if (nTestMax > 1) {
			double dBest = 0.0;
			Vector<String> vList = new Vector<>();
			
			for (int idx=0; idx<nTestMax; idx++) {
				String s = lMultiHit.get(idx);
				char[] cResult = s.toCharArray();
				char[] sa = ClsUtils.GetStringParam(cResult, '"', ';', true, 4).toCharArray();
				double nCount = 0.0;
				boolean bZip = false;
				
				// A correct postal code only counts when one was given.
				if ( !bEmptyZipCode && sa[0] == 'A' ) {
					bZip = true;
					nCount = 2.0;
				}
				
				boolean bCity = false;
				char c = sa[3];
				if ( bEmptyStreet ) {
					if ( !bEmptyCity ) {
						if (sa[1] == 'A') 
							nCount = nCount + 2.005;
						else if (sa[1] == 'M')
							nCount += 2.0;
					}
				} else {
					if ( !bEmptyCity ) {
						if (sa[1] == 'A') {
							bCity = true;
							nCount = nCount + 2.0;
						} else if (bZip && sa[1] == 'M') {
							// With a correct postal code, a modified city adds 1.8 when the house
							// number is 'A' and 2 otherwise.
							if (c == 'A')
								nCount = nCount + 1.8;
							else
								nCount = nCount + 2.0;
						}
					}
					
					if (sa[2] == 'A')
						nCount = nCount + 2.0;
				}

				if (c == 'A') {
					nCount = nCount + 1.0;
					if ((bCity || bEmptyCity || sa[1] == 'B') && sa[6] == '0')
						nCount = nCount + 0.2;
				}
				else if (c == 'E') {
					// A range hit gets small bonuses for no house number, an exact single-value
					// range, a containing range and fitting parity.
					if ( nRtvStreetNo == 0 )
						nCount = nCount + 0.1;
					int j1 = PubTools.ParseInteger(ClsUtils.GetStringParam(cResult, '"', ';', true, 14), -1);
					int k1 = PubTools.ParseInteger(ClsUtils.GetStringParam(cResult, '"', ';', true, 15), -1);
					if ((j1 == nRtvStreetNo) && (k1 == nRtvStreetNo)) {
						nCount = nCount + 0.2;
					} else if ((j1 <= nRtvStreetNo) && (k1 >= nRtvStreetNo)) {
						nCount = nCount + 0.1;
						char cOdd = ClsUtils.GetStringParam(cResult, '"', ';', true, 16).charAt(0);
						if ( (nRtvStreetNoMod == 0 && cOdd == 'G') ||
								(nRtvStreetNoMod == 1 && cOdd == 'U') ) {
							nCount = nCount + 0.05;
						}
					}
				}
				else if (c == 'C') {
					if (nRtvStreetNo != 0 ) {
						nCount = nCount + 0.1;

						// Single number (field 15 empty): nearer numbers score higher. For query
						// 15, number 17 (distance 2, same parity) adds 0.1 + 0.2 + 0.1 = 0.4, and
						// number 19 adds 0.1 + 0.1 + 0.05 = 0.25.
						String sTemp1 = ClsUtils.GetStringParam(cResult, '"', ';', true, 15);
						if (sTemp1.length() == 0) {
							//- single house number: prefer the nearest one
							int j1 = PubTools.ParseInteger(ClsUtils.GetStringParam(cResult,'"', ';', true, 14), -1);
							int i1;
							if (j1 <= nRtvStreetNo) {
								i1 = nRtvStreetNo - j1;
							} else {
								i1 = j1 - nRtvStreetNo;
							}
															
							if (j1 != 0)	{
								if ((nHnoTolerance > 0) && (i1 <= nHnoTolerance)) {
									if ( bGetNeighborMod && j1 % 2 == nRtvStreetNoMod )
										nCount = nCount + 0.2;
									else
										nCount = nCount + 0.1;
								}
								else if ((j1%2) == nRtvStreetNoMod) {
									nCount = nCount + 0.1;
								}
								
								if (i1 == 0)
									nCount = nCount + 0.25;
								else
									nCount = nCount + 0.2/(double)i1;
							} else if (i1 == 0) {
								nCount = nCount + 0.25;
							}
						}
						else {
							int j1 = PubTools.ParseInteger(ClsUtils.GetStringParam(cResult, '"', ';', true, 14), -1);
							int k1 = PubTools.ParseInteger(sTemp1, -1);
							if ((j1 == nRtvStreetNo) && (k1 == nRtvStreetNo)) {
								nCount = nCount + 0.2;
							} else if ((j1 <= nRtvStreetNo) && (k1 >= nRtvStreetNo)) {
								nCount = nCount + 0.1;
								char cOdd = ClsUtils.GetStringParam(cResult, '"', ';', true, 16).charAt(0);
								if ( (nRtvStreetNoMod == 0 && cOdd == 'G') ||
										(nRtvStreetNoMod == 1 && cOdd == 'U') ) {
									nCount = nCount + 0.05;
								}
							}
						}
					}
					// A hit string ending in ';' (empty last extra field) gets 1e-7, which only
					// separates otherwise equal scores.
					if (cResult[cResult.length-1] == ';')
						nCount = nCount + 1e-07;
				} else if (c == 'U') {
					// 0.7f is a float constant, so the value added differs slightly from 0.7.
					nCount = nCount + 0.7f;
				}
				
				// Slots 4 and 5 of the quality field are the exact street and city flags set by
				// GetStreetQuality and GetCityQuality.
				if (sa.length > 4)	{
					if (sa[4] == '1')
						nCount = nCount + 0.1;	// equal to
				
					if (sa[5] == '1')	{
						nCount = nCount + 0.1; // equal to
					}
					else if (sa[5] == '2') {
						nCount = nCount + 0.05; // Near to
					}
				}
				
				if (nCount > dBest) {
					vList.clear();
					vList.add(s);
					dBest = nCount;
				}
				else if (nCount == dBest)
					vList.add(s);
			}
			
			int nMax2 = vList.size();
			if (nMax2 > 0) {
                // The list is only rebuilt when some hits were dropped.
                if (nMax2 != lMultiHit.size()) {
					lMultiHit.clear();
					for ( int idx=0; idx<nMax2; idx++ )
						lMultiHit.add(vList.elementAt(idx));					
				}
				
				return true;
			}
		}
		return false;
	}

	// Joins the words of szSearch with the operator, returns null for a single word
	private String ExpandQuery(String szSearch, String szOperator, boolean bWildcard) {
		// Example with wildcards and the OR operator: "BAD XY" becomes "BAD* <or> XY*".
		if (szSearch.indexOf(' ') >= 0) {
			String[] sa = new String[32];
			int nCount = ClsUtils.SplitStringParam(szSearch.toCharArray(), '"', ' ', true, sa);
			String szRet = "";
			boolean bNext = false;
			for (int idx=0; idx<nCount; idx++) {
				if (bNext)
					szRet = szRet + " " + szOperator + " ";
				szRet = szRet + sa[idx];
				if (bWildcard)
					szRet = szRet + "*";
				bNext = true;
			}
			return szRet;
		}
		return null;
	}

	// Word by word search for streets with several words, using full and partial word prefixes
	private int QueryEx(String szSearch, String szIndex, RtvDispatcher dispatcher, String szAddStreet, String szZipCode,
			String szCity, String szStreet, float fHitBonus) {
		// For a multi-word stem, each word is searched as a full prefix into set 10+i and as a
		// short prefix into set 20+i. Modes 0 to 5 then combine them: all full, longest full with
		// others short, longest short with others full, all short, and two pairings of shortest
		// and longest. The first combination that survives RtvQueryPostalCodeCityStreet and
		// RtvStreetCompare ends the search. Returns 1 for every multi-word stem, so callers check
		// nRtvResultHit; returns 0 for one word.
		if (szSearch.indexOf(' ') >= 0) {
			String[] sa = new String[32];
			int nCount = ClsUtils.SplitStringParam(szSearch.toCharArray(), '"', ' ', true, sa);
			int[] nFullHit = new int[nCount];
			int[] nPartHit = new int[nCount];
			int nLongIdx = -1;
			int nLongLen = -1;
			int nShortIdx = -1;
			int nShortLen = 99;
			for (int idx=0; idx<nCount; idx++) {
				String szWord = sa[idx];
				if (szWord.length() >= nLongLen) {
					nLongLen = szWord.length();
					nLongIdx = idx;
				}
				if (szWord.length() < nShortLen) {
					nShortLen = szWord.length();
					nShortIdx = idx;
				}
				String szPrefix = szWord + "*";
				nFullHit[idx] = dispatcher.SearchPrefixIndex(szIndex, szPrefix, 10 + idx);
				if (idx == 0 || idx == nCount - 1) {
					int j = 0;
					String szOther = idx == 0 ? sa[nCount - 1] : sa[0];
					// The short prefix of the first and last word grows until it no longer occurs
					// in the word at the other end. For "AM ALTEN MARKT", "AM" stays "A" because
					// the next step would be the whole word, "MARKT" grows to "MA" since "M"
					// occurs in "AM", and the middle word "ALTEN" uses "A".
					do {
						j++;
						if (j >= sa[idx].length())
							break;
						szPrefix = sa[idx].substring(0, j);
					} while (szOther.indexOf(szPrefix) >= 0);
				}
				else
					szPrefix = sa[idx].substring(0, 1);
				nPartHit[idx] = dispatcher.SearchPrefixIndex(szIndex, szPrefix + "*", 20 + idx);
			}

			for (int nMode=0; nMode<6; nMode++) {
				String szQuery = "";
				float fBonus = fHitBonus;
				switch (nMode) {
				case 0: {
					int nHits = 0;
					for (int i=0; i<nCount; i++) {
						if (nFullHit[i] > 0) {
							nHits++;
							if (szQuery.length() > 0)
								szQuery = szQuery + szAndOp + " ";
							szQuery = szQuery + "_" + (10 + i) + " ";
						}
					}
					if (nHits != nCount) {
						szQuery = "";
						break;
					}
					// fBonus only shifts the RtvStreetCompare score when the caller passed no
					// bonus; the reversed-word call passes 10 and keeps it in every mode.
					if (fHitBonus == 0.0F)
						fBonus -= 10.0F;
					break;
				}
				case 1:
				case 2: {
					int nHits = 1;
					if (nMode == 1 && nFullHit[nLongIdx] > 0 || nMode == 2 && nPartHit[nLongIdx] > 0) {
						szQuery = "_" + ((nMode == 1 ? 10 : 20) + nLongIdx) + " ";
						for (int i=0; i<nCount; i++) {
							if (i != nLongIdx && (nMode == 1 && nPartHit[i] > 0 || nMode == 2 && nFullHit[i] > 0)) {
								nHits++;
								szQuery = szQuery + szAndOp + " _" + ((nMode == 1 ? 20 : 10) + i) + " ";
							}
						}
					}
					if (nHits != nCount && nCount == 2) {
						szQuery = "";
						break;
					}
					if (fHitBonus == 0.0F) {
						// Mode 1 subtracts the longest word's length, capped at 7, and more for
						// more words: three matched words with a longest of 5 letters give 0 - 5 -
						// 3 = -8.
						int nLen = nMode == 1 ? sa[nLongIdx].length() : 0;
						float f2 = fBonus - (nLen > 7 ? 7 : nLen);
						if (nHits > 4)
							fBonus = f2 - 8.0F;
						else if (nHits > 3)
							fBonus = f2 - 4.0F;
						else if (nHits > 2)
							fBonus = f2 - 3.0F;
						else
							fBonus = f2 + 2.0F;
					}
					break;
				}
				case 3: {
					int nHits = 0;
					for (int i=0; i<nCount; i++) {
						if (nPartHit[i] > 0) {
							nHits++;
							if (szQuery.length() > 0)
								szQuery = szQuery + szAndOp + " ";
							szQuery = szQuery + "_" + (20 + i) + " ";
						}
					}
					if (nHits != nCount) {
						szQuery = "";
						break;
					}
					if (fHitBonus == 0.0F) {
						if (nHits > 4)
							fBonus -= 10.0F;
						else if (nHits > 3)
							fBonus -= 7.0F;
						else if (nHits > 2)
							fBonus -= 5.0F;
					}
					break;
				}
				case 4:
				case 5: {
					// Modes 4 and 5 need at least three words.
					if (nCount > 2) {
						int nPartIdx;
						int nFullIdx;
						if (nMode == 4) {
							nPartIdx = nShortIdx;
							nFullIdx = nLongIdx;
						} else {
							nFullIdx = nShortIdx;
							nPartIdx = nLongIdx;
						}
						if (nPartHit[nPartIdx] > 0 && nFullHit[nFullIdx] > 0) {
							szQuery = "_" + (20 + nPartIdx) + " " + szAndOp + " _" + (10 + nFullIdx);
							if (fHitBonus == 0.0F)
								fBonus -= (float) (nMode == 4 ? 5 : 3);
						}
					}
					break;
				}
				default:
					break;
				}

				if (szQuery.length() > 0) {
					nRtvResultHit = dispatcher.SearchIndex(szQuery, 3);
					if (nRtvResultHit > 0) {
						nRtvResultId = 3;
						RtvQueryPostalCodeCityStreet(szAddStreet, 6, true);
						if (nRtvResultHit > 0) {
							// Each hit adds a tenth to the bonus, e.g. -8 with 20 hits becomes -6.
							if (RtvStreetCompare(szStreet, fBonus + nRtvResultHit / 10.0F, viFilterStreet) < nGQuality)
								nRtvResultHit = 0;
							else
								nQueryMode |= 2;
						}
						if (nRtvResultHit > 0)
							return 1;
					}
				}
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Merges the bounding boxes of area records under a postal code prefix. Each record of the
	 * street term "NOTALL *" that has no street field, whose house number field starts with type
	 * '4' and whose column 1 is not "55" contributes its box values. A one-character code visits
	 * every sub database reached by the postal codes of database 0. The first half of pdBox keeps
	 * minimums and the second maximums, seeded with ±9.9999999E07 so the first value replaces
	 * them. The result goes straight into the public fields with quality "ADDD" and probability
	 * 100; lMultiHit is not touched.
	 */
	private int UnionZipcode(String szZipCode) {
		try {
			double[] pdBox = new double[16];
			int nPaddingLen = 12;
			int nPosNum = 15; 	// first bounding box field in pExtraInfo
			if ( bUtm32N ) {
				nPaddingLen = 16;
				nPosNum = 17;
			}
			int nExtrLen = nPaddingLen/2;
			for (int i=0; i<nPaddingLen; i++) {
				if (i<nExtrLen)
					pdBox[i] = 9.9999999E07;
				else
					pdBox[i] = -9.9999999E07;
			}
		
			if (szZipCode.length() <= 1) {
				String s = szZipCode + "*";
				int nMax = pRtvArrayRetrieve[0].SearchPrefixIndex("001", s, 2);
				if ( nMax <= 0 ) 
					return 0;
				
				nLastCurRtvId = -1;
				for(int idx=0; idx<nMax; idx++)	{
					if (pRtvArrayRetrieve[0].LoadDocumentBySearchId(idx, 2)) { 
						String szPcd = pRtvArrayRetrieve[0].GetDocumentField(1);
						if (szPcd != null) {
							nCurRtvId = GetRtvRetrieveId( szPcd );
							if ( nLastCurRtvId != nCurRtvId ) {
								nLastCurRtvId = nCurRtvId;
								String sTempString = "005=" + szZipCode + "* " + szAndOp + " 003=NOTALL *";
								nRtvResultHit = pRtvCurRetrieve.SearchIndex(sTempString, 3);
								for(int k=0; k<nRtvResultHit; k++) {			
									pRtvCurRetrieve.LoadDocumentBySearchId(k, 3);						
									if (pRtvCurRetrieve.GetDocumentField(nStreetFld)==null) {
										pszRtvHouseNoFld = pRtvCurRetrieve.GetDocumentFieldEx(nHouseNoFld);
										if (pszRtvHouseNoFld.charAt(0) == '4') {
											// Only the first line, up to a carriage return, is
											// parsed.
											int nEnd = pszRtvHouseNoFld.indexOf(0x0d);
											if ( nEnd > 0 )
												pszRtvHouseNoFld = pszRtvHouseNoFld.substring(0, nEnd);
											ClsUtils.SplitStringParam(pszRtvHouseNoFld.toCharArray(), '"', '\t', true, pSplitHno);
											if ( pSplitHno[0].charAt(0)=='4' && !pSplitHno[1].equals("55")) {
												SetCurrentInfasFields_4();
												try
												{
													for ( int l=0; l<nPaddingLen; l++ ) {
														double f1 = Double.valueOf(pExtraInfo[nPosNum+l]);
														if (l < nExtrLen) {
															if (f1 < pdBox[l]) 
																pdBox[l] = f1;	// Get Minimum
														} else if (f1 > pdBox[l]) 
															pdBox[l] = f1;	// Get Maximum
													}
												} catch(NumberFormatException e) {}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else {
				nCurRtvId = GetRtvRetrieveId(szZipCode);
				if (nCurRtvId == 0) {
					return 0;
				}
				String sTempString1 = "005=" + szZipCode + "* " + szAndOp + " 003=NOTALL *";
				nRtvResultHit = pRtvCurRetrieve.SearchIndex(sTempString1, 3);			
				if (nRtvResultHit > 0) {
					for (int k=0; k<nRtvResultHit; k++) {			
						pRtvCurRetrieve.LoadDocumentBySearchId(k, 3);						
						if (pRtvCurRetrieve.GetDocumentField(nStreetFld)==null) {							
							pszRtvHouseNoFld = pRtvCurRetrieve.GetDocumentFieldEx(nHouseNoFld);
							if (pszRtvHouseNoFld.charAt(0) == '4') {
								int nEnd = pszRtvHouseNoFld.indexOf(0x0d);
								if (nEnd > 0)
									pszRtvHouseNoFld = pszRtvHouseNoFld.substring(0, nEnd);
								ClsUtils.SplitStringParam(pszRtvHouseNoFld.toCharArray(), '"', '\t', true, pSplitHno);
								if ( pSplitHno[0].charAt(0) == '4' && !pSplitHno[1].equals("55") ) {
									SetCurrentInfasFields_4();
									try
									{
										for (int l=0; l<nPaddingLen; l++) {
											double f = Double.valueOf(pExtraInfo[nPosNum+l]);
											if (l < nExtrLen ) {
												if (f < pdBox[l]) 
													pdBox[l] = f;	// Get Minimum
											}
											else if (f > pdBox[l]) 
												pdBox[l] = f;	// Get Maximum
										}
									}
									catch(NumberFormatException e) {}
								}
							}
						}
					}
				}
			}
							
			pszRtvPostalCodeFldEx = szOrgZipCode;
			pszRtvCityFldEx = "";
			pszRtvStreetFldEx = "";
			pszRtvPoCityFldEx = "";
			m_szHNo = "";
			szCurRtvQuality[0] = 'A';
			szCurRtvQuality[1] = 'D';
			szCurRtvQuality[2] = 'D';
			szCurRtvQuality[3] = 'D';
			szCurRtvQuality[4] = '\0';
			szCurRtvQuality[5] = '\0';
			szCurRtvQuality[6] = '\0';
			m_nProb = 100;
			pszRtvCityCodeFldEx = "";
			// Centre values are the averages of the matching minimum and maximum, e.g. 47.0 and
			// 48.0 give 47.5.
			pExtraInfo[0] = TrimCoordinatePrecision( String.valueOf((pdBox[0] + pdBox[nExtrLen]) / 2.0), 7 );
			pExtraInfo[1] = TrimCoordinatePrecision( String.valueOf((pdBox[1] + pdBox[nExtrLen + 1]) / 2.0), 7 );
			pExtraInfo[2] = TrimCoordinatePrecision( String.valueOf((pdBox[2] + pdBox[nExtrLen + 2]) / 2.0), 2 );
			pExtraInfo[3] = TrimCoordinatePrecision( String.valueOf((pdBox[3] + pdBox[nExtrLen + 3]) / 2.0), 2 );
			pExtraInfo[4] = TrimCoordinatePrecision( String.valueOf((pdBox[4] + pdBox[nExtrLen + 4]) / 2.0), 2 );
			pExtraInfo[5] = TrimCoordinatePrecision( String.valueOf((pdBox[5] + pdBox[nExtrLen + 5]) / 2.0), 2 );
			// Extra fields 6 to 14 carry no house number data for a box result.
			for ( int i=6; i<15; i++ )
				pExtraInfo[i] = "";

			if ( bUtm32N ) {
				pExtraInfo[15] = TrimCoordinatePrecision( String.valueOf((pdBox[6] + pdBox[nExtrLen + 6]) / 2.0), 2 );
				pExtraInfo[16] = TrimCoordinatePrecision( String.valueOf((pdBox[7] + pdBox[nExtrLen + 7]) / 2.0), 2 );
				
				// With Utm32N the box values go to extra 17 onward, otherwise to extra 15 onward,
				// after the centre values.
				int[] nSplitLen = {7, 7, 2, 2, 2, 2, 2, 2, 7, 7, 2, 2, 2, 2, 2, 2};								
				for ( int i=0; i<16; i++ ) {
					pExtraInfo[17+i] = TrimCoordinatePrecision( String.valueOf(pdBox[i]), nSplitLen[i] );
				}
				return 1;
			}
			int[] nSplitLen = {7, 7, 2, 2, 2, 2, 7, 7, 2, 2, 2, 2};								
			for ( int i=0; i<12; i++ ) {
				pExtraInfo[15+i] = TrimCoordinatePrecision( String.valueOf(pdBox[i]), nSplitLen[i] );
			}
			return 1;
		}
		catch(Exception e1) {
			return 0;
		}
	}
		
	/**
	 * Merges the boxes of all range records of the current street into pExtraInfo, min and max as
	 * in UnionZipcode. The range with the largest from-to span is loaded as the current house
	 * number fields. Records whose box values do not parse are skipped; when none parse, or on any
	 * exception, the box fields are cleared.
	 */
	private void GetBoundingBoxes() {
		double[] pdBox = new double[16];
		int nExtrLen = 12;
		int nPosNum = 15;
		if ( bUtm32N ) {
			nExtrLen = 16;
			nPosNum = 17;
		}

		int nExtrLen1 = nExtrLen/2;
		for (int i=0; i<nExtrLen; i++) {
			if (i<nExtrLen1)
				pdBox[i] = 9.9999999E07;
			else
				pdBox[i] = -9.9999999E07;
		}
		
		int nMaxRange = -1;
		String szMaxHouseNo = "";		
		try {
			if ( pszRtvHouseNoFld.length() > 0 ) {
				int nMaxRet = ClsUtils.SplitStringParamEx(pszRtvHouseNoFld.toCharArray(), '"', '\n', true, vSplitParam);
				boolean bNoBox = true;
				for( int idx=0; idx<nMaxRet; idx++ ) {
					String s = vSplitParam.elementAt(idx);
					// Only range records with more than four columns take part.
					if ( s.charAt(0)=='1' && ClsUtils.SplitStringParam(s.toCharArray(), '"', '\t', true, pSplitHno) > 4 ) {
						int nFrom = PubTools.String2Int(pSplitHno[1].toCharArray());
						int nNoRange = PubTools.String2Int(pSplitHno[2].toCharArray()) - nFrom;
						if ( nNoRange > nMaxRange ) {
							szMaxHouseNo = s;
							nMaxRange = nNoRange;
						}

						SetCurrentInfasFields_1();
						try {
							for ( int l=0; l<nExtrLen; l++ ) {
								double f = Double.valueOf(pExtraInfo[nPosNum+l]);
								if (l < nExtrLen1) {
									if (f < pdBox[l]) 
										pdBox[l] = f;	// Get Minimum
								}
								else if (f > pdBox[l]) 
									pdBox[l] = f;	// Get Maximum
							}
							bNoBox = false;
						}
						catch(NumberFormatException e) {}
					}
				}
				
				if ( szMaxHouseNo.length() > 0 ) {
					ClsUtils.SplitStringParam(szMaxHouseNo.toCharArray(), '"', '\t', true, pSplitHno);
					SetCurrentInfasFields_1();
				}

				if ( !bNoBox ) {	
					if ( bUtm32N ) {
						int[] nSplitLen = {7, 7, 2, 2, 2, 2, 2, 2, 7, 7, 2, 2, 2, 2, 2, 2};								
						for ( int i=0; i<16; i++ )
							pExtraInfo[17+i] = TrimCoordinatePrecision( String.valueOf(pdBox[i]), nSplitLen[i] );
						return;
					}
					int[] nSplitLen = {7, 7, 2, 2, 2, 2, 7, 7, 2, 2, 2, 2};								
					for ( int i=0; i<12; i++ )
						pExtraInfo[15+i] = TrimCoordinatePrecision( String.valueOf(pdBox[i]), nSplitLen[i] );
					return;
				}
				ResetBoundingBoxes();
				return;
			}
			ResetBoundingBoxes();
		}
		catch(Exception e) {
			ResetBoundingBoxes();
		}
	}
	
	/**
	 * Empties the box slots: 15 to 26, or 17 to 32 with Utm32N.
	 */
	private void ResetBoundingBoxes() {
		int nExtrLen = 12;
		int nPosNum = 15;
		if ( bUtm32N ) {
			nExtrLen = 16;
			nPosNum = 17;
		}
		for ( int i=0; i<nExtrLen; i++ )
			pExtraInfo[nPosNum+i] = "";
	}

	/**
	 * Truncates to nDigits decimals without rounding, or appends a single '0' when fewer digits
	 * are present. Examples: ("48.1371234567", 7) gives "48.1371234", while ("48.5", 2) and
	 * ("48.5", 7) both give "48.50". A string without '.' is returned unchanged.
	 */
	private String TrimCoordinatePrecision (String sCoordinate, int nDigits) {
		int nDot = sCoordinate.indexOf('.');
		if ( nDot>0 ) {
			if ((nDot + nDigits + 1) <= sCoordinate.length()) {
				sCoordinate = sCoordinate.substring(0, nDot+nDigits+1);
			} else
				sCoordinate = sCoordinate + "0";
		}
		return sCoordinate;
	}
	
	/**
	 * Allocates the shared buffers: 100 database slots (0 and 99 have fixed roles), 35 extra
	 * fields, enough for the 33 used with Utm32N and bounding boxes, and split arrays of 256 and
	 * 64 slots. The query timeout defaults to 20000 ms.
	 */
	private void InitAppVar() {
		pRtvArrayRetrieve = new RtvDispatcher[100];
		pSplitParam = new String[256];
		pExtraInfo = new String[35];
		java.util.Arrays.fill(pExtraInfo, "");
		vSplitParam = new Vector<>();
		pSplitHno = new String[64];
		GeoTool.InitGeoTool();
		hashPostcode = new Hashtable<>();
		lMultiHit = new ArrayList<>();
		viFilterStreet = new Vector<>();
		pRtvCurRetrieve = null;
		for (int idx=0; idx<100; idx++)
			pRtvArrayRetrieve[idx] = null;
		
		psnSearchOpt = new short[3];
		szModifyCode = new char[3];
		szCurRtvQuality = new char[7];
		lTimeoutProcess = 20000L;
		bTimeoutOccured = false;
		bGetZipCode = false;
	}
	
	/**
	 * Sets the postal code letter and returns 0 to 100. Input "803" against "80331" is a prefix
	 * two characters shorter, giving 'M' and 96. Input "8033" found at position 1 of "08033", one
	 * character longer, gives 'A' and 98. An equal code gives 'A' and 100. A field GeoTool.equalsN
	 * accepts over the input length gives 'M' and 90; anything else gives 'C' and 0.
	 */
	private int GetZipCodeQuality(String szZip) {
		int nQual = 0;
		if (nOrgZipCodeLen > 0) { // if have PostalCode
			int nEx = szZip.indexOf(szOrgZipCode);
			if (nEx == 0) {
				int nLen = szZip.length();
				if (nOrgZipCodeLen == nLen) {
					szCurRtvQuality[0] = 'A';
					nQual = 100;
				} else {
					szCurRtvQuality[0] = 'M';
					nQual = 100 - 2 * (nLen-nOrgZipCodeLen);
				}
			} else if (nOrgZipCodeLen == (szZip.length()-1) && nEx == 1) {
				nQual = 98;
				szCurRtvQuality[0] = 'A';
			} else if (szOrgZipCode.equals(szZip)) {
				szCurRtvQuality[0] = 'A'; 
				nQual = 100;
			} else if (GeoTool.equalsN(szZip.toCharArray(), szOrgZipCode.toCharArray(), nOrgZipCodeLen)) {
				szCurRtvQuality[0] = 'M'; 
				nQual = 90;
			} else {
				szCurRtvQuality[0] = 'C';	// does not match the original postal code
			}
		} else {
			szCurRtvQuality[0] = (bEmptyZipCode==true)?'D':'C';
		}
		return nQual;
	}
	
	/**
	 * Sets the city letter, slot 5 (which field matched: '1' city, '2' part of city, '0' none) and
	 * slot 6 (part of city present), and returns a score. An exact city scores 100, or 98 when a
	 * part of city exists and the street code is 'D'; an exact part of city scores 69. The same
	 * holds for ConvertChar2DoubleChar forms and for "city part-of-city" joined with a blank.
	 * Prefix or suffix agreement gives 'M' and 70 to 80. City code 'C' returns the better
	 * similarity, 'B' the raw one, any other code 0.
	 */
	private int GetCityQuality(char cHasQuality, String szOrgField, String szPoCityField, char cModify) {
		if ( bEmptyCity == false ) {		// if has city field
			String szNorField = GeoTool.Normalize(szOrgField);

			String szTmpPo = GeoTool.Normalize(szPoCityField);
			int nLenPo = szTmpPo.length();
			szCurRtvQuality[6] = (nLenPo==0)? '0' : '1';
			int nLenOrg = szNorField.length();
			
			if ( nLenOrg > 0 || nLenPo > 0 ) {
				szCurRtvQuality[5] = '0';
				if (cHasQuality != 'B')
					szCurRtvQuality[1] = 'C';

				if (szOrgNFCity.equals(szNorField))	{
					szCurRtvQuality[5] = '1';
					szCurRtvQuality[1] = 'A';
					if (nLenPo > 0 && cModify == 'D')
						return 98;
						
					return 100;
				}
				else if (szOrgNFCity.equals(szTmpPo))
				{
					szCurRtvQuality[5] = '2';
					szCurRtvQuality[1] = 'A';
					return 69;
				}
				else
				{
					boolean bOrgVariant = false;
					boolean bPoVariant = false;
					if (nLenOrg > 0 || nLenPo > 0)
					{
						if (nLenOrg > 0)
						{
							String szTemp = pRtvCurRetrieve.ConvertChar2DoubleChar(szNorField);
							if (szTemp.length() > nLenOrg)
							{
								szNorField = szTemp;
								nLenOrg = szTemp.length();
								bOrgVariant = true;
							}
						}
						
						if (nLenPo > 0)
						{
							String szTemp = pRtvCurRetrieve.ConvertChar2DoubleChar(szTmpPo);
							if (szTemp.length() > nLenPo)
							{
								szTmpPo = szTemp;
								nLenPo = szTemp.length();
								bPoVariant = true;
							}
						}
					}
					if ((bOrgVariant || bOrgDoubleCharCity) && szOrgNFCompareCity.equals(szNorField))
					{
						szCurRtvQuality[1] = 'A';
						if ((nLenPo > 0) && (cModify == 'D'))
							return 98;							
						
						return 100;
					}
					else if ((bPoVariant || bOrgDoubleCharCity) && szOrgNFCompareCity.equals(szTmpPo))
					{
						szCurRtvQuality[1] = 'A';
						return 69;
					}
					else
					{
						boolean bHasPoCity = false;
						boolean b2CityHasCy = true;
						String szOrSourceField;
						if (nLenPo > 0) {
							bHasPoCity = true;
							if (nLenOrg > 0) {
								szOrSourceField = szNorField + " " + szTmpPo;
							}
							else {
								szOrSourceField = szTmpPo;
								b2CityHasCy = false;
							}
						}
						else
							szOrSourceField = szNorField;
						
						if (szOrgNFCompareCity.equals(szOrSourceField))
						{
							szCurRtvQuality[1] = 'A';
							return b2CityHasCy?100:98;
						}				
						
						char cQuery[] = szOrgNFCompareCity.toCharArray();
						if (b2CityHasCy)
						{
							int nCmpLen = (szOrgNFCompareCity.length() > nLenOrg)? nLenOrg:szOrgNFCompareCity.length();
							char cTemp[] = szNorField.toCharArray();
							if (GeoTool.equalsN(cQuery, cTemp, nCmpLen) || 
								GeoTool.equalsReverseN(cQuery, cTemp, szOrgNFCompareCity.length(), nLenOrg, nCmpLen)) {
								szCurRtvQuality[1] = 'M';
								float nFlag = GeoTool.GetStringMatchingEx(szNorField, szOrgNFCompareCity);
								if (bHasPoCity)
									return (nFlag - 5.0F > 75.0F) ? 75 : 70;
								return (nFlag > 80.0F) ? 80 : 75;
							}
						}						
						
						if (bHasPoCity)
						{
							int nCmpLen = (szOrgNFCompareCity.length() > nLenPo)? nLenPo:szOrgNFCompareCity.length();
							if (GeoTool.equalsN(cQuery, szTmpPo.toCharArray(), nCmpLen)) {
								szCurRtvQuality[1] = 'M';
								return 70;
							}
						}
						
						if (cHasQuality == 'C')
						{
							float nCityRet = GeoTool.GetStringMatchingEx(szNorField, szOrgNFCompareCity);
							float nPoRet = GeoTool.GetStringMatchingEx(szTmpPo, szOrgNFCompareCity);
							// Part-of-city similarity is capped at 68 so it stays below the exact
							// part-of-city score of 69, and a weaker city score is lifted to 2
							// below it.
							if (nPoRet >= 70)
								nPoRet = 68;
							if (nCityRet < nPoRet && nCityRet < (nPoRet - 2))
								nCityRet = nPoRet - 2;

							float nTempRet = GeoTool.GetStringMatchingEx(szOrSourceField, szOrgNFCompareCity);
							if (nTempRet >= 70)
								nTempRet = 68;
							
							if (!bHasPoCity)
								return (int)((nCityRet>nTempRet)?nCityRet:nTempRet);
							else
								return (int)((nCityRet>nTempRet)?nCityRet:nTempRet)-2;
						}
						else if (cHasQuality == 'B')
						{
							return (int)GeoTool.GetStringMatchingEx(szOrgNFCompareCity, szOrSourceField);
						}
					}
				}
			}
			else
				szCurRtvQuality[1] = 'C';
		}
		else
			szCurRtvQuality[1] = 'D';

		return 0;
	}

	/**
	 * Sets the street letter and slot 4 (exact flag) and returns 0 to 100. An equal normalized
	 * street gives 'A', flag '1' and 100; equal ConvertChar2DoubleChar forms give 'A' and 100
	 * without the flag. Otherwise the similarity is returned, and code 'A' drops to 'E' while
	 * other codes stay. An empty field gives 'C' and 0.
	 */
	private int GetStreetQuality(char cQuality, String szField) {
		int nQual = 0;
		szCurRtvQuality[4] = '0';
		if (szField.length() > 0) {
			String szStrField = GeoTool.Normalize(szField);
			
			if (szOrgNFStreet.equals(szStrField))
			{
				szCurRtvQuality[4] = '1';
				szCurRtvQuality[2] = 'A';
				return 100;
			}
			else
			{
				int nOrVariant = 0;
				String szTemp = pRtvCurRetrieve.ConvertChar2DoubleChar(szStrField);
				if (szTemp.length() > szStrField.length())
				{
					szStrField = szTemp;
					nOrVariant = 1;
				}
				
				if (((nOrVariant == 1) || (bOrgDoubleCharStreet)) && szOrgNFCompareStreet.equals(szStrField))
				{	
					szCurRtvQuality[2] = 'A';
					return 100;
				}
				else
				{
					nQual = (int)GeoTool.GetStringMatchingEx(szStrField, szOrgNFCompareStreet);
					if (cQuality == 'A')
						szCurRtvQuality[2] = 'E';
				}
			}
		} 
		else
			szCurRtvQuality[2] = 'C';

		return nQual;
	}
	
	/**
	 * Only 'A' and 'E' carry weight; 'C' and 'D' count 0 in m_nProb.
	 */
	private int GetHouseNoQuality(char cQuality) {
		int nQuality = 0;
		if (cQuality == 'A')
			nQuality = 100;
		else if ( cQuality=='E' )
			nQuality = 50;
		return nQuality;
	}

	/**
	 * Copies a single-number record: coordinates from columns 5 to 10, the house number from
	 * column 1 plus its extra in column 2, columns 3 and 4 to extra 13 and 14, then the Utm32N
	 * values and boxes. An exception stops the copy with the earlier slots already written.
	 */
	private void SetCurrentInfasFields_0()	{ // single house number record
		try
		{
			pExtraInfo[0] = pSplitHno[5];
			pExtraInfo[1] = pSplitHno[6];
			pExtraInfo[2] = pSplitHno[7];
			pExtraInfo[3] = pSplitHno[8];
			pExtraInfo[4] = pSplitHno[9];
			pExtraInfo[5] = pSplitHno[10];
			if ( pSplitHno[2].length() > 0 )
				pExtraInfo[6] = pSplitHno[1] + pSplitHno[2];
			else
				pExtraInfo[6] = pSplitHno[1];
			pExtraInfo[7] = "";
			pExtraInfo[13] = pSplitHno[3];
			pExtraInfo[14] = pSplitHno[4];
			m_szHNo = pExtraInfo[6];
			if ( bUtm32N ) {
				pExtraInfo[15] = pSplitHno[11];
				pExtraInfo[16] = pSplitHno[12];
				if ( bBoundingBox ) {
					for (int idx=0; idx<16; idx++)
						pExtraInfo[17+idx] = pSplitHno[13+idx];
				}
			}
			else if ( bBoundingBox ) {
				for (int idx=0; idx<12; idx++)
					pExtraInfo[15+idx] = pSplitHno[11+idx];
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Copies a range record: coordinates from columns 11 to 16, from and to with suffixes (columns
	 * 1+4 and 2+5), parity from column 3, columns 9 to 6 into extra 9 to 12, and column 10 into
	 * extra 14. Utm32N values come from 17, with boxes after them. m_szHNo becomes "from - to",
	 * e.g. "12 - 20".
	 */
	private void SetCurrentInfasFields_1() // house number range record
	{
		try
		{		
			pExtraInfo[0] = pSplitHno[11];
			pExtraInfo[1] = pSplitHno[12];
			pExtraInfo[2] = pSplitHno[13];
			pExtraInfo[3] = pSplitHno[14];
			pExtraInfo[4] = pSplitHno[15];
			pExtraInfo[5] = pSplitHno[16];
			pExtraInfo[6] = pSplitHno[1] + pSplitHno[4];
			pExtraInfo[7] = pSplitHno[2] + pSplitHno[5];
			pExtraInfo[8] = pSplitHno[3];
			pExtraInfo[9] = pSplitHno[9];
			pExtraInfo[10] = pSplitHno[8];
			pExtraInfo[11] = pSplitHno[7];
			pExtraInfo[12] = pSplitHno[6];
			pExtraInfo[13] = "";	
			pExtraInfo[14] = pSplitHno[10];
			m_szHNo = pExtraInfo[6] + " - " +pExtraInfo[7] ;
			if ( bUtm32N ) {
				pExtraInfo[15] = pSplitHno[17];
				pExtraInfo[16] = pSplitHno[18];
				if ( bBoundingBox ) {
					for (int idx=0; idx<16; idx++)
						pExtraInfo[17+idx] = pSplitHno[19+idx];
				}
			}
			else if ( bBoundingBox ) {
				for (int idx=0; idx<12; idx++)
					pExtraInfo[15+idx] = pSplitHno[17+idx];
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Copies a type '4' record: coordinates from columns 3 to 8, column 1 to extra 14, Utm32N
	 * values from column 9 and boxes after them; the house number fields are cleared.
	 */
	private void SetCurrentInfasFields_4()
	{
		try
		{
			m_szHNo = "";
			pExtraInfo[0] = pSplitHno[3];
			pExtraInfo[1] = pSplitHno[4];
			pExtraInfo[2] = pSplitHno[5];
			pExtraInfo[3] = pSplitHno[6];
			pExtraInfo[4] = pSplitHno[7];
			pExtraInfo[5] = pSplitHno[8]; 
			pExtraInfo[6] = "";
			pExtraInfo[7] = "";
			pExtraInfo[8] = "";
			pExtraInfo[9] = "";
			pExtraInfo[10] = "";
			pExtraInfo[11] = "";
			pExtraInfo[12] = "";
			pExtraInfo[13] = "";
			pExtraInfo[14] = pSplitHno[1]; 
			if ( bUtm32N ) {
				pExtraInfo[15] = pSplitHno[9];
				pExtraInfo[16] = pSplitHno[10];
				if ( bBoundingBox ) {
					for (int idx=0; idx<16; idx++)
						pExtraInfo[17+idx] = pSplitHno[11+idx];
				}
			}
			else if ( bBoundingBox ) {
				for (int idx=0; idx<12; idx++)
					pExtraInfo[15+idx] = pSplitHno[9+idx];
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Copies any other record: coordinates from columns 1 to 6. Extra 14 takes the column after
	 * the coordinates (7, or 9 with Utm32N), or "60" when it is empty, and always "60" when boxes
	 * occupy those columns.
	 */
	private void SetCurrentInfasFields_Rest() {
		try
		{
			m_szHNo = "";
			pExtraInfo[0] = pSplitHno[1];
			pExtraInfo[1] = pSplitHno[2];
			pExtraInfo[2] = pSplitHno[3];
			pExtraInfo[3] = pSplitHno[4];
			pExtraInfo[4] = pSplitHno[5];
			pExtraInfo[5] = pSplitHno[6]; 
			pExtraInfo[6] = "";
			pExtraInfo[7] = "";
			pExtraInfo[8] = "";
			pExtraInfo[9] = "";
			pExtraInfo[10] = "";
			pExtraInfo[11] = "";
			pExtraInfo[12] = "";
			pExtraInfo[13] = "";
			if ( bUtm32N ) {
				pExtraInfo[15] = pSplitHno[7];
				pExtraInfo[16] = pSplitHno[8];
				if ( bBoundingBox ) {
					pExtraInfo[14] = "60";
					for (int idx=0; idx<16; idx++)
						pExtraInfo[17+idx] = pSplitHno[9+idx];
				}
				else {
					if ( pSplitHno[9].length() > 0 )
						pExtraInfo[14] = pSplitHno[9];
					else
						pExtraInfo[14] = "60";
				}
			}
			else {
				if ( bBoundingBox ) {
					pExtraInfo[14] = "60";
					for (int idx=0; idx<12; idx++)
						pExtraInfo[15+idx] = pSplitHno[7+idx];
				}
				else {
					if ( pSplitHno[7].length() > 0 )
						pExtraInfo[14] = pSplitHno[7];
					else
						pExtraInfo[14] = "60";
				}
			}
		}
		catch(Exception e) {}
	}
	

	/**
	 * Scratch array for semicolon splits of hit strings; every split overwrites it.
	 */
	private String[] pSplitParam;
	/**
	 * Tab-split columns of the house number record being examined. GetHouseNumber and others
	 * overwrite it, so callers split again before reusing a record.
	 */
	private String[] pSplitHno;
	/**
	 * Lines of the current document's house number field, filled by SetQuality and
	 * GetBoundingBoxes.
	 */
	private Vector<String> vSplitParam;
	
	/**
	 * Sub database slots stay null until GetRtvRetrieveId first opens them.
	 */
	private RtvDispatcher[] pRtvArrayRetrieve;	// Index 0: postal code database, 99: city database, others: sub databases
	private RtvDispatcher pRtvCurRetrieve;	// Current retrieval database to query.
	/**
	 * Main path plus MULTI_ODARS/MainDataDir; every sub database directory is appended to it.
	 */
	private String szMainDbDir;
	private String szIniFile;
	private String szIdx;	// File name of the index file
	/**
	 * Like the index and document names: a separator followed by the configured file name.
	 */
	private String szAcc;
	private String szDoc;	// File name of the document file
	private String szRef;
	private Hashtable<String, Integer> hashPostcode;	// Maps postal code prefix to sub database number
	
	private int nRtvResultId;		// result set id of the last search
	private int nRtvResultHit;		// hits of the last search
	/**
	 * Slot of the database chosen last; most search stages return it, 99 after a city centre
	 * search, 0 for none.
	 */
	private int nCurRtvId;
	/**
	 * Slot searched in the previous loop step; set to -1 before a loop so its first database is
	 * always searched.
	 */
	private int nLastCurRtvId;
	/**
	 * Numeric part of the query house number; 0 when there is none.
	 */
	private int nRtvStreetNo;
	/**
	 * Parity of nRtvStreetNo, matched against the range markers 'G' (0) and 'U' (1).
	 */
	private int nRtvStreetNoMod;
	/**
	 * Document picked within set nRtvResultId; -1 when several compete and all hits or the
	 * filtered ones are stored.
	 */
	private int nCurDocNo;
	private int nGQuality;
	private int nCityFld;
	private int nCityCodeFld;
	private int nPoCityFld;
	private int nPostalCodeFld;
	private int nStreetFld;
	private int nHouseNoFld;
	private int nQueryMode;	// Bit 1: street found directly; Bit 2: street name modified
	/**
	 * Index of the record after the single numbers scanned by GetHouseNumber; -1 when there is
	 * none.
	 */
	private int nQueryNextHouseRange;
	private int nOrgZipCodeLen;
	private int nHnoTolerance = 2;		// Max house number difference to the query house number
	/**
	 * Gives a close single number of the same parity a larger bonus in FilterBestMultiHit.
	 */
	private boolean bGetNeighborMod = true;
	/**
	 * Set by GetHouseNumber when a single-number record without extra equals the query number.
	 */
	private boolean bQueryHouseNoFound;
	private boolean bQueryHouseNoExtra;	// house number has an extra, e.g. "12a"
	private boolean bGetZipCode;
	private boolean bEmptyZipCode;
	private boolean bEmptyCity;
	private boolean bEmptyStreet;
	/**
	 * Location sets of RtvQuerySingleMode: [0] postal code _1, [1] city _2 (1 exact, 2 Soundex),
	 * [2] their intersection _5.
	 */
	private short[] psnSearchOpt;
	private char[] szModifyCode;	// 0: City; 1: Street; 2: PostalCode
	private String szQueryHouseNoExtra;
	private String szOrgStreet;
	private String szOrgNFStreet;
	private String szOrgNFCompareStreet;
	private boolean bOrgDoubleCharStreet;
	private String szOrgHouseNo;
	/**
	 * Query range from GeoTool.TrimHouseNumberRange, compared with the "from-to" texts of range
	 * records.
	 */
	private String szRangeHouseNo;
	private String szOrgZipCode;
	private String szOrgCity;
	private String szOrgNFCity;
	private String szOrgNFCompareCity;
	private boolean bOrgDoubleCharCity;
	/**
	 * City text that last hit in database 0; later stages query with it.
	 */
	private String szCurRtvCity;
	private String szMainPath;
	/**
	 * 0 for a normal number, 1 for a house number without digits (list all ranges), 2 for a range
	 * query.
	 */
	private int nGetHNoRange;
	/**
	 * Street score of the document scored last; SaveCurrentMultiHit compares it with nGQuality.
	 */
	private int nCurStreetQual;
	private long lStartProcessTime;
	/**
	 * Bits from RtvQuerySingleMode: 1 postal code hit, 2 exact city hit, 4 intersection hit.
	 */
	private int nCheckQueryZipCity;
	/**
	 * Full postal code length used by SaveCurrentMultiHit.
	 */
	private int nMaxPostalCodeLen = 5;
	/**
	 * Document ids accepted by the last RtvStreetCompare; Check2SaveMultiHit stores these when no
	 * single document was chosen.
	 */
	private Vector<Integer> viFilterStreet;
	
	/**
	 * Candidate hits in the SaveCurrentHitResult format, public for callers that read them
	 * directly.
	 */
	public List<String> lMultiHit;
	/**
	 * Cursor of GetNextMultiHit, reset by IsMultiHit.
	 */
	public int nCurMultiHit;
	public char[] szCurRtvQuality;	// 0: PostalCode; 1: City; 2: Street; 3: HouseNo; 4-6: extra flags
	public String m_szHNo;
	public String m_szX;
	public String m_szY;
	/**
	 * Probability from SetQuality; 0 after a failed query, 100 for a merged postal code box.
	 */
	public int m_nProb;
	/**
	 * Operator texts from database 0, pasted into query strings.
	 */
	public String szAndOp;
	public String szOrOp;
	public boolean bBoundingBox;
	public boolean bUtm32N;
	public boolean bSingleMode = true;
	public boolean bServerSearchMode = false;
	public boolean bUnlock = false;
	/**
	 * Public result fields, filled by SetQuality or unpacked from a hit string by
	 * SetCurrentHitResult.
	 */
	public String pszRtvStreetFldEx;
	public String pszRtvHouseNoFld;
	public String pszRtvPostalCodeFldEx;
	public String pszRtvCityFldEx;
	public String pszRtvCityCodeFldEx;
	public String pszRtvPoCityFldEx;
	/**
	 * Extra result fields: 0 to 5 coordinates, 6 and 7 house number from and to, 8 parity, 9 to 13
	 * further record columns, 14 a code from the record. Then come the Utm32N values in 15 and 16
	 * and box values from 15 or 17.
	 */
	public String[] pExtraInfo;
	/**
	 * Query time limit in milliseconds; 0 or less disables CheckTimeoutProcess.
	 */
	public long lTimeoutProcess;
	public boolean bTimeoutOccured;
	/**
	 * Reason for the last InitGeocoder failure; cleared when InitGeocoder starts.
	 */
	public String szLastError;
}
