/*
 * Turns stored text back into characters. The caller loads a 256-byte code table and, for
 * dictionary-coded data, a 4096-entry dictionary from the open file, fills pbComBuf, nComLen and
 * nOrgLen, calls one decompress method and reads pcOrgBuf. Both methods first undo a byte coding
 * in place: table lookup for method 2, inverting every bit for method 1, nothing for 0.
 * DecompressBuffer needs data of the original length; DecompressLzwTable expands 12-bit codes
 * through the dictionary.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RtvUncompress {

	private RtvDispatcher pRetrieve;	// MamaObject
	private byte[] decodeTable;

	int nComLen;
	int nOrgLen;
	int nCurComPos;				// current position in natural compressed char array
	byte[] pbComBuf;			// compressed Buffer
	char[] pcOrgBuf;			// uncompressed Buffer
	LZWStruct[] lzwStr;		// LZW-Buffer
	
	/**
	 * prev gives the code of the preceding character, 0xFFFF ending the chain; ch is the character
	 * this code adds.
	 */
	class LZWStruct {
		int next;
		int prev;
		char ch;
		byte used;
	}
	
	RtvUncompress(RtvDispatcher pRetrieve) 
	{
		this.pRetrieve = pRetrieve;
	}

	//----------------------------------------------------------------------------
	boolean LoadLzwTable(RandomAccessFile file, long lOffset, int nLength)
	{
		try {
			byte[] bTable = new byte[nLength]; 
			file.seek(lOffset);
			if (file.read(bTable)==nLength) {
				int i, nPos;
				// 4096 records of six bytes each, so nLength must be at least 24576.
				lzwStr = new LZWStruct[4096];
				nPos = 0;
				for (i=0; i<4096; i++) {
					lzwStr[i] = new LZWStruct();
					lzwStr[i].next = ((bTable[nPos+1] & 0xFF)<<8) | (bTable[nPos] & 0xFF);
					nPos += 2;
					lzwStr[i].prev = ((bTable[nPos+1] & 0xFF)<<8) | (bTable[nPos] & 0xFF);
					nPos += 2;
					lzwStr[i].ch = (char) (bTable[nPos] & 0xFF);
					nPos += 1;
					lzwStr[i].used = bTable[nPos];
					nPos += 1;
				}
				return true;
			} else {
				pRetrieve.nErrorCode = 12;
			}
		} catch (IOException e) {
			ClsUtils.Write2ErrLog("RtvUncompress.LoadLzwTable (IOException)", PubTools.GetCatchMessage("RTV_ERR") , e.getMessage());
			pRetrieve.nErrorCode = 12;
		} 
		return false;
	}

	//----------------------------------------------------------------------------
	boolean LoadCodeTable(RandomAccessFile file, long lOffset, int nLength)
	{
		try {
			byte[] bTable = new byte[nLength]; 
			file.seek(lOffset);
			if (nLength == 256) {
				if (file.read(bTable)==nLength) {
					int i;
					decodeTable = new byte[256];
					for (i=0; i<256; i++) {
						// Inverts the stored table: if byte 65 holds 200, decodeTable[200] becomes
						// 65.
						decodeTable[bTable[i] & 0xFF] = (byte)i;
					}
					return true;
				}
			}
			pRetrieve.nErrorCode = 12;
		} catch (IOException e) {
			ClsUtils.Write2ErrLog("RtvUncompress.LoadCodeTable (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage());
			pRetrieve.nErrorCode = 12;
		} 
		return false;
	}
	
	//-----------------------------------
	public boolean DecompressBuffer(int nMethod	// COMP_STYLE_ASCII = 0; COMP_STYLE_XOR = 1;	COMP_STYLE_TABLE = 2;
	) {
		int nIdx;
		// On a length mismatch returns false without touching pbComBuf.
		if (pbComBuf.length == nOrgLen) {
			if (nMethod == 2) {
				for (nIdx=0; nIdx < nOrgLen; nIdx++) {
					pbComBuf[nIdx] = decodeTable[pbComBuf[nIdx] & 0xFF];
				}	
			} else if (nMethod == 1) {
				for (nIdx=0; nIdx < nOrgLen; nIdx++) {
					pbComBuf[nIdx] = (byte)(pbComBuf[nIdx] ^ 0xFF);
				}	
			}
			pcOrgBuf = new char[nOrgLen];
			for (nIdx=0; nIdx < nOrgLen; nIdx++) {
				pcOrgBuf[nIdx] = (char)(pbComBuf[nIdx] & 0xFF);
			}	
			return true;
		}
		return false;
	}


	//-----------------------------------
	public boolean DecompressLzwTable(int nMethod	// COMP_STYLE_ASCII = 0; COMP_STYLE_XOR = 1;	COMP_STYLE_TABLE = 2;
	) {
		int		nNum, nIdx;
		char[]	pchStack; // Character-Stack 
		int		nStackIdx;
		boolean bFirst;
		LZWStruct lzwS;
		
		if (nMethod == 2) {
			for (nIdx=0; nIdx < nComLen; nIdx++) {
				pbComBuf[nIdx] = decodeTable[pbComBuf[nIdx] & 0xFF];
			}	
		} else if (nMethod == 1) {
			for (nIdx=0; nIdx < nComLen; nIdx++) {
				pbComBuf[nIdx] = (byte)(pbComBuf[nIdx] ^ 0xFF);
			}	
		}

		pcOrgBuf = new char[nOrgLen+1];
		nIdx = 0;
		bFirst = false;
		nCurComPos = 0;
		nStackIdx = 0;
		pchStack = new char[nOrgLen];
		while (nIdx<nOrgLen) {
			// 12-bit codes, two codes packed into three bytes
			if (bFirst) {
				nNum = ((((pbComBuf[nCurComPos++] & 0xFF) << 8) & 0xf00) + (pbComBuf[nCurComPos++] & 0xFF));
				bFirst = false;
			} else {
				// Two codes share three bytes. Example: bytes AB CD EF (hex) give 0xABC here, then
				// 0xDEF, so the middle byte is not passed yet.
				nNum = (((pbComBuf[nCurComPos++] & 0xFF) << 4) & 0xff0) + (((pbComBuf[nCurComPos] & 0xFF) >> 4) & 0xF);
				bFirst = true;
			}
			lzwS = lzwStr[nNum];
			// The chain yields characters last to first, so they are stacked and popped after the
			// root character.
			while (lzwS.prev != 0xFFFF) {
				pchStack[nStackIdx++] =  lzwS.ch;
				lzwS = lzwStr[lzwS.prev];
			}
			pcOrgBuf[nIdx++] = lzwS.ch;
			while (nStackIdx > 0) {
				pcOrgBuf[nIdx++] = pchStack[--nStackIdx];
			}	
		}
		// Uses the extra slot allocated for a terminating zero.
		pcOrgBuf[nIdx] = 0;
		return true;
	}


}
