package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

//--------------------------------------------------------------------------------------------------
// class RtvCodeTable
//
//--------------------------------------------------------------------------------------------------

public class RtvCodeTable {
	
	/**
	 * The conversion methods read the two tables directly and never check bRtvInit, so InitTable
	 * must have succeeded at least once before any of them is called.
	 */
	private boolean bRtvInit;
	/**
	 * Entry c gives the first output char for input code c. pIdxTableHigh[c] gives an optional
	 * second char, which is emitted only when the byte is positive. Because bytes are signed, 0
	 * and 0x80 to 0xFF never produce a second char.
	 */
	private byte[] pIdxTableLow;
	private	byte[] pIdxTableHigh;
	
	//----------------------------------------------------------------------------------------------
	// RtvCodeTable()
	//	Constructor
	//	Parameter:	none
	//..............................................................................................
	
	RtvCodeTable ()
	{}

	//----------------------------------------------------------------------------------------------
	// boolean InitTable (String szCodeTableFileName)
	//	Load code table from file
	//	Parameter:	String szCodeTableFileName
	//..............................................................................................
	
	public boolean InitTable (String szCodeTableFileName)
	{
		// Cleared first so a failed reload reports false. An empty file name returns false without
		// touching tables loaded earlier.
		bRtvInit = false;
		if (szCodeTableFileName.length() > 0) {
			try (RandomAccessFile codeTableFile = new RandomAccessFile(new File(szCodeTableFileName), "r")) {
				//---------------------------------------------------------
				// Read starting position of Rtv table
				//..........................................................
				byte[] byTempBuf = new byte[4];
				// The table position is stored as a 4-byte pointer at the fixed offset 0xa2.
				codeTableFile.seek(0xa2);
				codeTableFile.read(byTempBuf);
				// Little-endian: the bytes 10 00 00 00 give 16.
				int nStartPt = ((byTempBuf[3] & 0xff) << 24) + ((byTempBuf[2] & 0xff) << 16) + ((byTempBuf[1] & 0xff) << 8) + (byTempBuf[0] & 0xff);
				//---------------------------------------------------------
				// Read table (Size, Data); position is relative to the end of the pointer field
				//..........................................................
				codeTableFile.seek(0xa2 + 4 + nStartPt);
				codeTableFile.read(byTempBuf);
				int nTableSize = ((byTempBuf[3] & 0xff) << 24) + ((byTempBuf[2] & 0xff) << 16) + ((byTempBuf[1] & 0xff) << 8) + (byTempBuf[0] & 0xff);
				// The tables are replaced before the data is read. If nTableSize is under 512 they
				// stay zero-filled, yet the load still reports success.
				pIdxTableLow = new byte[256];
				pIdxTableHigh = new byte[256];
				byte[] byTableData = new byte[nTableSize];
				codeTableFile.read(byTableData);
				if (nTableSize >= 512) {
					// Convert table to pointer
					for (int i = 0; i < 256; i++) {
						// Entry i takes bytes 2i and 2i+1, so entry 0x41 is built from bytes 130
						// and 131.
						pIdxTableLow[i] = byTableData[i * 2];
						pIdxTableHigh[i] = byTableData[(i * 2) + 1];
					}
				}
				bRtvInit = true;
			} catch (IOException ioe) {
				ClsUtils.Write2ErrLog ("RtvCodeTable.InitTable (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ioe.getMessage());
				return false;
			}
		}
		return bRtvInit;
	}
	
	//----------------------------------------------------------------------------------------------
	// bool StringCompare(String s1, String s2)
	// Compare string	Parameter:	s1	String to compare, s2 String to be compared
	//..............................................................................................
	
	public boolean StringCompare (String s1, String s2)
	{
		// Both strings are mapped through the table before comparing, so different inputs with the
		// same mapped form count as equal.
		String szConv1 = ConvertChar2DoubleChar(s1.toCharArray());
		String szConv2 = ConvertChar2DoubleChar(s2.toCharArray());

		if ( szConv1.compareTo(szConv2) == 0)
			return true;
		else
			return false;
	}
	
	//----------------------------------------------------------------------------------------------
	// String ConvertChar2DoubleChar(char[] pszSingleChar)
	//	Convert single byte to double byte
	//	Parameter:	char[] pszSingleChar
	//..............................................................................................
	
	public String ConvertChar2DoubleChar(char[] pszSingleChar)
	{
		int nTempBufSize = pszSingleChar.length;
		int nChar;
		// Each input char yields one or two output chars, so twice the input length always
		// suffices.
		char[] pTempBuf = new char[nTempBufSize << 1];
		int n = 0;
		for (int i = 0; i < nTempBufSize; i++) {
			nChar = pszSingleChar[i] & 0xff;
			pTempBuf[n++] = (char) pIdxTableLow[nChar];
			if (pIdxTableHigh[nChar] > 0){
				pTempBuf[n++] = (char) pIdxTableHigh[nChar];
			}
		}
		return String.valueOf(pTempBuf, 0, n);
	}
	
	//----------------------------------------------------------------------------------------------
	// int ConvertChar2DoubleChar(char[] pchData, char[] pchDoubleChar)
	//	Convert single byte to double byte
	//	Parameter:	char[] pchData, char[] pchDoubleChar
	//..............................................................................................
	
	public int ConvertChar2DoubleChar(char[] pchData, char[] pchDoubleChar)
	{
		// pchDoubleChar must hold up to twice pchData.length chars. The return value is the number
		// of chars written.
		int nData;
		int n = 0;
		for (char c : pchData) {
			nData = c & 0xff;
			pchDoubleChar[n++] = (char) pIdxTableLow[nData];
			if (pIdxTableHigh[nData] > 0){
				pchDoubleChar[n++] = (char) pIdxTableHigh[nData];
			}
		}
		return n;
	}
	
	//----------------------------------------------------------------------------------------------
	// String ConvertChar2DoubleChar(char[] pchSingleChar, int nSingleCharBufSize)
	//	Convert single byte to double byte
	//	Parameter:	char[] pchSingleChar, int nSingleCharBufSize
	//..............................................................................................
	
	public String ConvertChar2DoubleChar(char[] pchSingleChar, int nSingleCharBufSize)
	{
		int nChar;
		int n = 0;
		// nSingleCharBufSize must not exceed pchSingleChar.length.
		char[] pTempBuf = new char[nSingleCharBufSize << 1];
		for (int i = 0; i < nSingleCharBufSize; i++) {
			nChar = pchSingleChar[i] & 0xff;
			pTempBuf[n++] = (char) pIdxTableLow[nChar];
			if (pIdxTableHigh[nChar] > 0){
				pTempBuf[n++] = (char) pIdxTableHigh[nChar];
			}
		}
		return String.valueOf(pTempBuf, 0, n);
	}
	
	//----------------------------------------------------------------------------------------------
	// int ConvertChar2DoubleChar(char[] pchSingleChar, int nSingleCharBufSize, char[] pchDoubleChar)
	//	Convert single byte to double byte
	//	Parameter:	char[] pchSingleChar, int nSingleCharBufSize, char[] pchDoubleChar
	//..............................................................................................
	
	public int ConvertChar2DoubleChar(char[] pchSingleChar, int nSingleCharBufSize, char[] pchDoubleChar)
	{
		int nChar;
		int n = 0;
		// pchDoubleChar must hold up to 2 * nSingleCharBufSize chars. The return value is the
		// count written.
		for (int i = 0; i < nSingleCharBufSize; i++) {
			nChar = pchSingleChar[i] & 0xff;
			pchDoubleChar[n++] = (char) pIdxTableLow[nChar];
			if (pIdxTableHigh[nChar] > 0){
				pchDoubleChar[n++] = (char) pIdxTableHigh[nChar];
			}
		}
		return n;
	}
	
	//----------------------------------------------------------------------------------------------
	// String ConvertDoubleChar2Char(char[] pszDoubleChar)
	//	Convert double byte to single byte
	//	Parameter:	char[] pszDoubleChar
	//..............................................................................................
	
	public String ConvertDoubleChar2Char(char[] pszDoubleChar)
	{
		int nDoubleCharBufSize = pszDoubleChar.length;
		// Output is never longer than the input, because a matched pair shrinks to one char.
		char[] pchTempBuf = new char[nDoubleCharBufSize];
		int s = 0;
		int n = 0;
		int i = 0;
		// The loop stops one short so that i+1 stays in range. Empty input returns an empty
		// string.
		for (i = 0; i < nDoubleCharBufSize - 1; i++) {
			boolean bFound = false;
			for (s = 0; s < 256; s++) {
				// Both input chars are mapped through pIdxTableLow before comparing. The first
				// entry s whose (low, high) pair matches wins, and the search costs up to 256
				// steps per position.
				if (pIdxTableLow[s] == pIdxTableLow[pszDoubleChar[i] & 0xff] && pIdxTableHigh[s] == pIdxTableLow[pszDoubleChar[i+1] & 0xff] ){
					pchTempBuf[n++] = (char) s;
					// Consumes the second char of the pair.
					i++;
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				// With no matching pair, the char is emitted as its single mapping.
				pchTempBuf[n++] = (char) pIdxTableLow[pszDoubleChar[i] & 0xff];
			}
		}
		// i ends at size-1 only when the final char was not consumed by a pair. For length 3 with
		// a pair at 0, i ends at 2 and char 2 is mapped here; for length 2 with a pair at 0, i
		// ends at 2 and this is skipped.
		if (i == nDoubleCharBufSize - 1) {
			pchTempBuf[n++] = (char) pIdxTableLow[pszDoubleChar[i] & 0xff];
		}
		return String.valueOf(pchTempBuf, 0, n);
	}
	
	//----------------------------------------------------------------------------------------------
	// String ConvertDoubleChar2Char(char[] pchDoubleChar, int nDoubleCharBufSize)
	//	Convert double byte to single byte
	//	Parameter:	char[] pchDoubleChar, int nDoubleCharBufSize
	//..............................................................................................
	
	public String ConvertDoubleChar2Char(char[] pchDoubleChar, int nDoubleCharBufSize)
	{
		// nDoubleCharBufSize must not exceed pchDoubleChar.length.
		char[] pchTempBuf = new char[nDoubleCharBufSize];
		int s = 0;
		int n = 0;
		int i = 0;
		for (i = 0; i < nDoubleCharBufSize - 1; i++) {
			boolean bFound = false;
			for (s = 0; s < 256; s++) {
				if (pIdxTableLow[s] == pIdxTableLow[pchDoubleChar[i] & 0xff] && pIdxTableHigh[s] == pIdxTableLow[pchDoubleChar[i+1] & 0xff] ){
					pchTempBuf[n++] = (char) s;
					i++;
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				pchTempBuf[n++] = (char) pIdxTableLow[pchDoubleChar[i] & 0xff];
			}
		}
		if (i == nDoubleCharBufSize - 1) {
			pchTempBuf[n++] = (char) pIdxTableLow[pchDoubleChar[i] & 0xff];
		}
		return String.valueOf(pchTempBuf, 0, n);
	}
	
	//----------------------------------------------------------------------------------------------
	// String ConvertMatchingDoubleChar2Char(char[] pchDoubleChar, int nDoubleCharBufSize, short[] pnMatchingPos, int nMatchingPosSize)
	//	Convert double byte to single byte
	//	Parameter:	char[] pchDoubleChar, int nDoubleCharBufSize, short[] pnMatchingPos, int nMatchingPosSize
	//	Characters at the positions in pnMatchingPos are replaced with '?'
	//..............................................................................................
	
	public String ConvertMatchingDoubleChar2Char(char[] pchDoubleChar, int nDoubleCharBufSize, short[] pnMatchingPos, int nMatchingPosSize)
	{
		char[] pchTempBuf = new char[nDoubleCharBufSize];
		int s = 0;
		int n = 0;
		int i = 0;
		for (i = 0; i < nDoubleCharBufSize - 1; i++) {
			boolean bFound = false;
			for (s = 0; s < 256; s++) {
				if (pIdxTableLow[s] == pIdxTableLow[pchDoubleChar[i] & 0xff] && pIdxTableHigh[s] == pIdxTableLow[pchDoubleChar[i+1] & 0xff] ){
					pchTempBuf[n++] = (char) s;
					i++;
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				pchTempBuf[n++] = (char) pIdxTableLow[pchDoubleChar[i] & 0xff];
			}
		}
		if (i == nDoubleCharBufSize - 1) {
			pchTempBuf[n++] = (char) pIdxTableLow[pchDoubleChar[i] & 0xff];
		}
		
		// Positions index the converted output, not the input. The loop stops at the first
		// position at or beyond n, so positions must be ascending for later ones to apply.
		for (i = 0; i < nMatchingPosSize && pnMatchingPos[i] < n; i++)
		{
			pchTempBuf[(int) pnMatchingPos[i]] = '?';
		}
		return String.valueOf(pchTempBuf, 0, n);
	}
}
