/*
 * Static helpers shared across the program. They append lines to log files, look up error
 * messages, format and parse numbers, build time stamps, zip a single file and reverse text. Error
 * messages come from a definition file that InitCatchMessage loads into the shared hashErrorMsg
 * table and nErrorLangCode index. Until that succeeds, GetCatchMessage returns only a placeholder,
 * and FilterIOException depends on it for its text. Each log method opens its file, appends one
 * line and closes it again.
 */
package WelroRel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//--------------------------------------------------------------------------------------------------
// public class PubTools
//
//--------------------------------------------------------------------------------------------------

public class PubTools {	
	
	public static String szNewLine = System.getProperty("line.separator");
	public static char[] pszNewLine = szNewLine.toCharArray();

	/**
	 * Both request log paths are fixed once, when the class loads, from the working directory at
	 * that moment.
	 */
	public static String szReqFileName = System.getProperty("user.dir") + File.separator + "rtvRequest.log";
	public static String szReqReverseFileName = System.getProperty("user.dir") + File.separator + "rtvReverseRequest.log";
	
	/**
	 * Maps an upper-cased error code to its messages, one per language column; it is null until
	 * InitCatchMessage loads a file.
	 */
	public static Hashtable<String, String[]> hashErrorMsg = null;
	/**
	 * Column index into each message array; GetCatchMessage falls back to column 0 when an entry
	 * has fewer columns.
	 */
	public static int	nErrorLangCode = 0;
	
	//----------------------------------------------------------------------------------------------
	// bool LogRequest(String szMessage)
	//	Append message to rtvRequest.log
	//..............................................................................................
	
	public static boolean LogRequest(String szMessage)
	{
		// The stream is opened in append mode, so each call adds one line. The line ends in CR LF
		// whatever szNewLine is, and try-with-resources flushes and closes the writer.
		try (BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(szReqFileName, true), "8859_1"))) {
			br.write(szMessage + "\r\n");
		} catch (IOException err) {
			System.err.println("Error Write2LogFile: " + err);
			return false;
		}
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// bool LogReverseRequest(String szMessage)
	//	Append message to rtvReverseRequest.log
	//..............................................................................................
	
	public static boolean LogReverseRequest(String szMessage)
	{
		// Same as LogRequest, but writes to rtvReverseRequest.log.
		try (BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(szReqReverseFileName, true), "8859_1"))) {
			br.write(szMessage + "\r\n");
		} catch (IOException err) {
			System.err.println("Error Write2LogFile: " + err);
			return false;
		}
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// bool LogRequest(String szLogFileName, String szMessage)
	//	Append message to the given log file
	//..............................................................................................
	
	public static boolean LogRequest(String szLogFileName, String szMessage)
	{
		// The caller chooses the file, which the append stream creates if it is absent; on failure
		// the error goes to stderr and false is returned.
		try (BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(szLogFileName, true), "8859_1"))) {
			br.write(szMessage + "\r\n");
		} catch (IOException err) {
			System.err.println("Error Write2LogFile: " + err);
			return false;
		}
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// void FilterIOException(String[] szErrMessage)
	//	Check if disk is full and overwrite exception with DISKFULL_ERR
	//..............................................................................................
	
	public static void FilterIOException(String[] szErrMessage)
	{	
		// Not enough space left on disk
		if (szErrMessage[2].toLowerCase().indexOf("no space left") >= 0) {
			// szErrMessage needs at least three entries: [0] the source label, [1] which this
			// method overwrites, and [2] a non-null exception text. The text is lower-cased, so
			// "No space left on device" matches.
			szErrMessage[1] = PubTools.GetCatchMessage("DISKFULL_ERR");
		} else {
			szErrMessage[1] = PubTools.GetCatchMessage("PROG_ERR");
		}
		// The caller's array now holds the chosen message too, because slot 1 was replaced in
		// place.
		ClsUtils.Write2ErrLog(szErrMessage[0], szErrMessage[1], szErrMessage[2]);
	}
	
	//----------------------------------------------------------------------------------------------
	// boolean InitCatchMessage(String szFileName, int nMessageLangCode)
	//	Initial message code
	//..............................................................................................
	
	public static boolean InitCatchMessage(String szFileName, int nMessageLangCode)
	{
		// An empty name returns false and leaves the existing table untouched.
		if (szFileName.length() > 0) {
			// A failed load sets the shared table to null, so an earlier table is dropped and
			// later lookups return "Message not initialized.". The language index changes only on
			// success.
			PubTools.hashErrorMsg = GetErrorDefinition(szFileName);
			if (PubTools.hashErrorMsg != null) {
				PubTools.nErrorLangCode = nMessageLangCode;
				return true;
			}
		}
		return false;
	}
	
	//----------------------------------------------------------------------------------------------
	// String GetCatchMessage(String szErrorCode)
	//	Get message from code
	//..............................................................................................
	
	public static String GetCatchMessage(String szErrorCode)
	{
		// Keys were upper-cased at load time, so "rtv_err" and "RTV_ERR" find the same entry. With
		// two columns, nErrorLangCode 1 returns the second message, while 5 falls back to the
		// first.
		if (hashErrorMsg != null && szErrorCode != null) {
			String[] szErrorMsg = hashErrorMsg.get(szErrorCode.toUpperCase());
			if (szErrorMsg != null) {
				if (szErrorMsg.length > nErrorLangCode) {
					return szErrorMsg[nErrorLangCode];
				} else {
					return szErrorMsg[0];
				}
			} else {
				// An unknown code gives a readable text naming the code rather than null.
				return "Error code: " + szErrorCode + " does not defined.";
			}
		}
		return "Message not initialized.";
	}
	
	//----------------------------------------------------------------------------------------------
	// String Double2String(double dDoubleValue)
	//	Format double to string
	//..............................................................................................
	
	public static String Double2String(double dDoubleValue)
	{
		// Values below 0.009999, negatives included, all become "0.00".
		if (dDoubleValue < 0.009999) {
			return "0.00";
		}
		// toPlainString avoids exponent notation, so a value with no fraction, such as 1e20, comes
		// back with no dot and is returned unchanged.
		String szString = java.math.BigDecimal.valueOf(dDoubleValue).toPlainString();
		int nDecimalPos = szString.lastIndexOf('.');
		if (nDecimalPos > 0) {
			// Extra digits are cut off, not rounded, and short fractions are not padded. For
			// "12.3456" the dot is at 2, 5 < 7, so the result is "12.34". "12.3" stays "12.3" and
			// 5.0 gives "5.0".
			if ((nDecimalPos + 3) < szString.length() )
				return szString.substring(0, nDecimalPos) + szString.substring(nDecimalPos, nDecimalPos + 3);
			else
				return szString.substring(0, nDecimalPos) + szString.substring(nDecimalPos, szString.length());

		} else
			return szString;
	}
	
	//----------------------------------------------------------------------------------------------
	// String GetCurrentDateHourMin()
	//	Format current date/time in formate of yymmddhhmm.
	//..............................................................................................
	
	public static String GetCurrentDateHourMin()
	{
		// Each call builds a new formatter, so callers share no formatter state. The result is ten
		// digits on a 24-hour clock.
		SimpleDateFormat simDate = new SimpleDateFormat ("yyMMddHHmm");  
		return simDate.format(new java.util.Date());
	}
	
	//----------------------------------------------------------------------------------------------
	// boolean ZipFile(String szInputFileName, String szZipFileName)
	//	Zip file
	//..............................................................................................
	
	public static boolean ZipFile(String szInputFileName, String szZipFileName)
	{
		// The resources close in reverse order, so the input closes first and then the zip stream,
		// which finishes the archive. The entry name is the input path exactly as passed,
		// directories included. Any IOException returns false.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(szZipFileName));
			 FileInputStream in = new FileInputStream(szInputFileName)) {
			byte[] buf = new byte[1024];

			out.putNextEntry(new ZipEntry(szInputFileName));

			int len;
			// read returns -1 at end of file, which ends the copy.
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);

			out.closeEntry();

            
		} catch (IOException e) {
		    return false;
        }
        return true;
	}
	
	//----------------------------------------------------------------------------------------------
	//	String GetDayTimeFileFormat
	//		Return string of current system date/time (File naming format)
	//..............................................................................................
	
	public static String GetDayTimeFileFormat ()
	{
		StringBuffer sbOut = new StringBuffer();
		synchronized (sbOut) {
			int n;
			Date dt = new Date();
			// Date.toString gives English tokens in the form weekday, month, day, time, zone,
			// year. Only the first four are kept and joined without spaces, with colons removed
			// from the time, so the result is weekday + month + two-digit day + HHmmss.
			StringTokenizer stToken = new StringTokenizer (dt.toString ());
			n = 1;
			while (stToken.hasMoreTokens() && n < 5) {
				String szToken = stToken.nextToken();
				if (n == 4) {
					for (int i = 0; i < szToken.length(); i++) {
						if (szToken.charAt(i) != ':')
							sbOut.append(szToken.charAt(i));
					}
				} else
					sbOut.append(szToken);
				n++;
			}
		}
		return sbOut.toString();
	}
	
	//----------------------------------------------------------------------------------------------
	//	void DeleteFile
	//	
	//..............................................................................................
	
	public static void DeleteFile(String fileName)
	{
		File f = new File(fileName);
		// The result of delete is ignored, so a missing or locked file fails silently.
		f.delete();
	}

	//----------------------------------------------------------------------------------------------
	//	String MakeReverse(char[] pToken)
	//
	//..............................................................................................
	
	public static String MakeReverse(char[] pToken)
	{
		StringBuffer sBuffer = new StringBuffer();
		// An empty array gives an empty string.
		for (int i = pToken.length - 1; i >= 0; i--) {
			sBuffer.append(pToken[i]);
		}
		return sBuffer.toString();
	}
	
	//----------------------------------------------------------------------------------------------
	//	static int ParseInteger(String szString, int nDefaultValue)
	//
	//..............................................................................................
	
	public static int ParseInteger(String szString, int nDefaultValue)
	{
		int nValue = 0;
		try {
			// Null, empty text, spaces, non-digits or a value outside the int range all raise
			// NumberFormatException, so the default is returned. For example, " 7" and "12a" both
			// give nDefaultValue.
			nValue = Integer.parseInt(szString);
		} catch (NumberFormatException numberFormatException) {
			nValue = nDefaultValue;
		}
		return nValue;
	}
	
	//----------------------------------------------------------------------------------------------
	//	static int String2Int(char[] pToken)
	//
	//..............................................................................................
	
	public static int String2Int(char[] pToken) 
	{
		int nValue;
		int nTokenCount = 0;
		try {
			if (pToken.length > 0) {
				char[] pDigital = new char[pToken.length];
				for (int i = 0; i < pToken.length; i++) {
					// Only ASCII digits are kept and every other character, the minus sign
					// included, is dropped. "-1,234" gives 1234 and "a1b2" gives 12.
					if (pToken[i] >= '0' && pToken[i] <= '9')
						pDigital[nTokenCount++] = pToken[i];
				}
				// No digits gives 0. A digit run too long for an int makes parseInt throw, and the
				// catch below turns that into 0.
				if (nTokenCount > 0)
					nValue = Integer.parseInt(String.valueOf(pDigital, 0, nTokenCount));
				else
					nValue = 0;
			} else
				nValue = nTokenCount;
		} catch (NumberFormatException numberFormatException) {
			nValue = 0;
		}
		return nValue;
	}

    //----------------------------------------------------------------------------------------------
	// private Hashtable GetErrorDefinition (String szDefinitionFileName)
	//..............................................................................................

	private static Hashtable<String, String[]> GetErrorDefinition (String szDefinitionFileName)
	{
		Hashtable<String, String[]> hashError;
		try {
			hashError = new Hashtable<>();
			// Latin-1 decoding maps each byte of the file to one char.
			BufferedReader brFile = new BufferedReader (new InputStreamReader (new FileInputStream (szDefinitionFileName), "8859_1"));
			String szErrorLine;
			while ((szErrorLine = brFile.readLine()) != null) {
				// Remove comments
				int nCommentPos = szErrorLine.indexOf("//");
				if (nCommentPos >= 0) {
					// Only lines that contain "//" are cut at it and trimmed. A line with nothing
					// before the comment becomes empty and is skipped.
					szErrorLine = szErrorLine.substring(0, nCommentPos).trim();
				}
				// Not an empty line
				if (szErrorLine.length() > 0) {
					// Get code (first parameter)
					Vector<String> vParameter = new Vector<>();
					ClsUtils.SplitStringParamEx(szErrorLine.toCharArray(), '"', ';', true, vParameter);
					// The first parameter is the code and the rest are the language columns, so a
					// line with three parameters gives a two-message entry.
					String[] pData = new String[vParameter.size() - 1];
					String szCode = vParameter.elementAt(0);
					for (int i = 1; i < vParameter.size(); i++) {
						pData[i - 1] = vParameter.elementAt(i);
					}
					// Put in hash table
					hashError.put(szCode.toUpperCase(), pData);
				}
			}
			brFile.close();
		} catch (IOException ioe) {
			ClsUtils.Write2ErrLog ("PubTools.GetErrorDefinition (IOException)", null, ioe.getMessage());
			// Null tells InitCatchMessage that loading failed.
			return null;
		} 
		return hashError;
	}
}
