/*
 * Reads a paged, multi-level index file to list entries, each formatted as document position, tab
 * and text on a CRLF line in szIdxBuffer. The listing starts either near a key prefix or at a
 * given entry number. InitPrefixTable must succeed first, as it sets nCurIdx, which picks the
 * index's start pages and entry count. Each GetPrefixTable overload opens the file read-only and
 * descends through a GetFirstPage variant that leaves the leaf page and entry numbers in fields;
 * GetIndexEntries then reads leaves from there. Failures are reported through
 * rtIndex.pRetrieve.nErrorCode.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RtvIdxTable {

	private RtvIndex rtIndex; // mama-object
	private int nCurIdx; // current Index-ID
	/**
	 * One-based number of the first entry on the chosen leaf page; GetIndexEntries starts its
	 * count one below it.
	 */
	private int nCurIdxFirstPos; // first Position of current page
	private long lCurIdxPagePos; // current page position
	/**
	 * Set to a page only by the positional search; zero makes GetIndexEntries read later leaves in
	 * file order.
	 */
	private long lCurIdxPageNextPos; // next page position of level 2 = start
										// position of leave
	private RandomAccessFile rafIdx; // Index-file

	/**
	 * Zero-based number of the first entry to list, set by the key search.
	 */
	int nCurIdxFoundPos;
	int nCurIndexMax;
	String szIdxBuffer;

	//----------------------------------------------------------------------------
	RtvIdxTable(RtvIndex _rtIndex) {
		rtIndex = _rtIndex;
		nCurIdx = -1;
	}

	//----------------------------------------------------------------------------
	public int InitPrefixTable(String szIndexId) //  Check if Index and Returns max. Elements
	{
		// On a miss nCurIdx becomes -1 and error 17 is set.
		nCurIdx = rtIndex.vectorRtvIndexId.indexOf(szIndexId);
		if (nCurIdx >= 0) {
			nCurIndexMax = rtIndex.ppnLevel[0][nCurIdx];
			return nCurIndexMax;
		} else {
			rtIndex.pRetrieve.nErrorCode = 17;
			return -1;
		}
	}

	//----------------------------------------------------------------------------
	public int GetPrefixTable(String szPrefix, int nCount, boolean bFindOnly) // Selects Entry, Returns found number
	{
		int nLevel;
		int nResult = -1;

		if(nCount<256) {
			//  Setting to start level
			if (rtIndex.pplLevelPos[3][nCurIdx] > 0) {
				lCurIdxPagePos = rtIndex.pplLevelPos[3][nCurIdx]; // start in Level 4
				nLevel = 4;
			} else if (rtIndex.pplLevelPos[2][nCurIdx] > 0) {
				lCurIdxPagePos = rtIndex.pplLevelPos[2][nCurIdx]; // start in Level 3
				nLevel = 3;
			} else if (rtIndex.pplLevelPos[1][nCurIdx] > 0) {
				lCurIdxPagePos = rtIndex.pplLevelPos[1][nCurIdx]; // start in Level 2
				nLevel = 2;
			} else {
				lCurIdxPagePos = rtIndex.pplLevelPos[0][nCurIdx]; // start in Level 1
				nLevel = 1;
				nCurIdxFirstPos = 1;
			}
	
			try {
				rafIdx = new RandomAccessFile(rtIndex.idxFile, "r");
	
				// Cleared because the key search never sets it.
				lCurIdxPageNextPos = 0;
				// The prefix is converted the same way as the entries it is compared with.
				if (GetFirstPage(lCurIdxPagePos, nLevel, rtIndex.pRetrieve.rtTable.ConvertChar2DoubleChar(szPrefix.toCharArray()))) {
					if(bFindOnly)
					{
						nResult = nCurIdxFoundPos;
					} else {
						szIdxBuffer = "";
						nResult = GetIndexEntries(lCurIdxPagePos, lCurIdxPageNextPos, nCurIdxFoundPos, nCount);
					}
				}
				rafIdx.close();
			} catch (IOException e) {
				System.err.println("Error GetPrefixTable: " + e.getMessage());
				rtIndex.pRetrieve.nErrorCode = 22;
			}
		} else {
			rtIndex.pRetrieve.nErrorCode = 23;
		}
		return nResult;
	}

	//----------------------------------------------------------------------------
	public int GetPrefixTable(int nStart, int nCount) // Selects Entry, Returns found number
	{
		int nLevel;
		int nResult = -1;

		// nStart is zero-based: with 500 entries, 0 to 499 are valid.
		if ((nStart < 0) || (nStart >= nCurIndexMax) || (nCount > 255)) {
			rtIndex.pRetrieve.nErrorCode = 23;
			return nResult;
		}

		//  Setting to start level
		if (rtIndex.pplLevelPos[3][nCurIdx] > 0) {
			lCurIdxPagePos = rtIndex.pplLevelPos[3][nCurIdx]; // start in Level 4
			nLevel = 4;
		} else if (rtIndex.pplLevelPos[2][nCurIdx] > 0) {
			lCurIdxPagePos = rtIndex.pplLevelPos[2][nCurIdx]; // start in Level 3
			nLevel = 3;
		} else if (rtIndex.pplLevelPos[1][nCurIdx] > 0) {
			lCurIdxPagePos = rtIndex.pplLevelPos[1][nCurIdx]; // start in Level 2
			nLevel = 2;
		} else {
			lCurIdxPagePos = rtIndex.pplLevelPos[0][nCurIdx]; // start in Level 1
			nLevel = 1;
			nCurIdxFirstPos = 1;
		}

		try {
			rafIdx = new RandomAccessFile(rtIndex.idxFile, "r");

			lCurIdxPageNextPos = 0;
			if (GetFirstPage(lCurIdxPagePos, nLevel, nStart)) {
				szIdxBuffer = "";
				nResult = GetIndexEntries(lCurIdxPagePos, lCurIdxPageNextPos, nStart, nCount);
			}
			rafIdx.close();
		} catch (IOException e) {
			ClsUtils.Write2ErrLog("RtvIdxTable.GetPrefixTable (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage());
			rtIndex.pRetrieve.nErrorCode = 22;
		}
		return nResult;
	}

	//----------------------------------------------------------------------------
	private int GetIndexEntries(long lPagePos, long lNextPos, int nFrom, int nCount) {
		try {
			String szEntry = "";
			StringBuffer sBuffer = new StringBuffer();
			synchronized (sBuffer) {
				int nIdx, nEnd;
				int nAdded=0, nLength, nStart, nOffset, nDocPos, nPageRead;
	
				nIdx = nCurIdxFirstPos - 1;
				// Example: nFrom 495, nCount 10 and 500 entries give nEnd 500, so five entries at
				// most.
				nEnd = nFrom + nCount;
				if (nEnd > nCurIndexMax) {
					nEnd = nCurIndexMax;
				}
				rafIdx.seek(lPagePos);
				nPageRead = 0;
				// Example: a leaf starting at entry 51 gives nIdx 50; with nFrom 60 its first ten
				// entries are skipped.
				while (nIdx < nEnd) {
					byte[] rec2 = new byte[4];
					// Only the second page may need a jump; later pages are read in file order.
					if (nPageRead == 1) {
						// the second page may lie elsewhere, the following ones come after it
						if (lNextPos != 0) {
							rafIdx.seek(lNextPos);
						}
					}
					if (rafIdx.read(rec2) == rec2.length) {
						// reading next Page first read page lenght
						nPageRead++;
						// The first two header bytes hold the body length, low byte first; the
						// other two are skipped.
						nLength = ((rec2[1] & 0xFF) << 8) + (rec2[0] & 0xFF);
						byte[] rec1 = new byte[nLength];
						if (rafIdx.read(rec1) == rec1.length) {
							nOffset = 0;
							while (nOffset < nLength) {
								// Leaf entry: a 3-byte little-endian document position, four bytes
								// not read here, then zero-terminated text.
								nDocPos = ((rec1[nOffset + 2] & 0xFF) << 16) + ((rec1[nOffset + 1] & 0xFF) << 8) + (rec1[nOffset+0] & 0xFF);
								nOffset += 4 + 3;
								nStart = nOffset;
								while (rec1[nOffset++] != 0);
								if (nIdx >= nFrom) {
									// Leaving here also ends the outer loop, since nIdx has
									// reached nEnd.
									if (nIdx >= nEnd) {
										break;
									}
									szEntry = new String(rec1, nStart, nOffset - nStart - 1);
									sBuffer.append(String.valueOf(nDocPos)).append("\t").append(szEntry).append("\r\n");
									nAdded++;
								}
								nIdx++;
							}
						} else {
							rtIndex.pRetrieve.nErrorCode= 22;	// Unknown Error
						}
					} else {
						rtIndex.pRetrieve.nErrorCode= 22;	// end of file or other Error
					}
				}
				szIdxBuffer = sBuffer.toString();
				return nAdded;
			}
		} catch (IOException e) {
			ClsUtils.Write2ErrLog("RtvIdxTable.GetIndexEntries (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage());
			rtIndex.pRetrieve.nErrorCode= 22;
		}
		return -1;
	}

	//----------------------------------------------------------------------------
	//  Selects Startpage
	private boolean GetFirstPage(long lCurIdxPagePos, int nLevel, String szKey) {
		// Compares each entry's converted text with szKey over the key's length, so entries
		// starting with the key count as equal; the parameter lCurIdxPagePos shadows the field and
		// walks the pages.
		int nIdxPos, nOffset, nLength, nLen2, nStart, nKeyLen, nCmp;
		long lNextPage, lStartPage;
		String szEntry;
		try {
			nIdxPos = -1;
			lNextPage = 0;
			lStartPage = lCurIdxPagePos;
			szEntry = "";
	
			while (nLevel > 0) {
				nOffset = 1;
				rafIdx.seek(lCurIdxPagePos);
				byte[] rec2 = new byte[4];
				if (rafIdx.read(rec2) == rec2.length) {
					// Index entries also have seven bytes before their text: at level 2 the first
					// three give the child page's first entry number, and above the leaf the last
					// four give the child page position.
					nLength = ((rec2[1] & 0xFF) << 8) + (rec2[0] & 0xFF);
					byte[] rec1 = new byte[nLength];
					if (rafIdx.read(rec1) == rec1.length) {
						nOffset = 0;
						while (nOffset < nLength) {
							nOffset += 7;
							nStart = nOffset;
							while (rec1[nOffset] != 0) {
								nOffset++;
							}
							nLen2 = nOffset - nStart;
							szEntry = rtIndex.pRetrieve.rtTable.ConvertChar2DoubleChar(new String(rec1, nStart, nLen2).toCharArray());
							nKeyLen = szKey.length();
							// Example: key ab against entry abc compares ab with ab, a prefix hit.
							if (nLen2 > nKeyLen) {
								nCmp = szEntry.substring(0, nKeyLen).compareTo(szKey);
							} else {
								nCmp = szEntry.compareTo(szKey);
							}
							if (nCmp > 0) {
								// entry behind the key
								if (nLevel == 1) {
									// found in Leave, return Pos of Entries
									this.lCurIdxPagePos = lCurIdxPagePos;
									// Example: a leaf starting at entry 11 with two entries below
									// the key gives nIdxPos 13 here and nCurIdxFoundPos 11, the
									// zero-based number of entry 12, the last one below the key.
									if (nIdxPos > 2) {
										nCurIdxFoundPos = nIdxPos - 2;
									} else {
										nCurIdxFoundPos = 1;
									}
									return true;
								}
								// Only on the start page does a greater entry lead down, and szKey
								// becomes its text for the levels below.
								if (lStartPage == lCurIdxPagePos) {
									// still on the start page: continue with the page of this entry
									nStart -= 4;
									lCurIdxPagePos = ((rec1[nStart + 3] & 0xFF) << 24) + ((rec1[nStart + 2] & 0xFF) << 16)
											+ ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
									szKey = szEntry;
								}
								break;
							} else if (nCmp < 0) {
								// entry before the key, remember its position and go on
								if (nLevel == 2) {
									nStart -= 7;
									nIdxPos = ((rec1[nStart + 2] & 0xFF) << 16) + ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
									nCurIdxFirstPos = nIdxPos;
									nStart += 3;
									lCurIdxPagePos = ((rec1[nStart + 3] & 0xFF) << 24) + ((rec1[nStart + 2] & 0xFF) << 16)
											+ ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
								} else if (nLevel == 1) {
									nStart -= 4;
									nIdxPos++;
								} else {
									nStart -= 4;
									lCurIdxPagePos = ((rec1[nStart + 3] & 0xFF) << 24) + ((rec1[nStart + 2] & 0xFF) << 16)
											+ ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
								}
								nOffset++;
							} else {
								// found
								lNextPage = 0;
								if (nLevel == 1) {
									// found in Leave, return Pos of Entries
									this.lCurIdxPagePos = lCurIdxPagePos;
									// Example: nIdxPos 13 gives 12, the zero-based number of the
									// hit itself.
									if (nIdxPos > 0) {
										nCurIdxFoundPos = nIdxPos - 1;
									} else {
										nCurIdxFoundPos = 0;
									}
									return true;
								}
								if (nLevel == 2) {
									// A level-2 hit keeps the preceding lower entry's page, as
									// matches may start there; only without such an entry is the
									// hit's own page used.
									if (nIdxPos < 0) {
										nStart -= 7;
										nIdxPos = ((rec1[nStart + 2] & 0xFF) << 16) + ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0]
												& 0xFF);
										nCurIdxFirstPos = nIdxPos;
										nStart += 3;
										lCurIdxPagePos = ((rec1[nStart + 3] & 0xFF) << 24) + ((rec1[nStart + 2] & 0xFF) << 16)
												+ ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
									}
									break;
								}
								// Higher up, a prefix hit after the page's first entry likewise
								// keeps the preceding lower entry's page; a hit whose text length
								// equals the key length, an empty key or a first-entry hit
								// descends into the hit's page.
								if (nLen2 != nKeyLen && nKeyLen != 0 && nStart != 7) {
									// remember page of this entry as approx position
									nStart -= 4;
									lNextPage = ((rec1[nStart + 3] & 0xFF) << 24) + ((rec1[nStart + 2] & 0xFF) << 16)
											+ ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
									break;
								}
								nStart -= 4;
								lCurIdxPagePos = ((rec1[nStart + 3] & 0xFF) << 24) + ((rec1[nStart + 2] & 0xFF) << 16)
										+ ((rec1[nStart + 1] & 0xFF) << 8) + (rec1[nStart + 0] & 0xFF);
								break;
							}
						}
						if (nOffset == nLength && lNextPage > 0) {
							// whole page read: repeat this level with the remembered page
							lCurIdxPagePos = lNextPage;
							nLevel++;
							nIdxPos = -1;
						}
					} else {
						rtIndex.pRetrieve.nErrorCode = 13;
						break;
					}
				} else {
					rtIndex.pRetrieve.nErrorCode = 13;
					break;
				}
				nLevel--;
			}
			// Reached when every leaf entry is below the key; it needs nErrorCode to be 0 on
			// entry, or a successful search returns false.
			if (rtIndex.pRetrieve.nErrorCode == 0) {
				// Searched Value is not in Index Leave
				this.lCurIdxPagePos = lCurIdxPagePos;
				nCurIdxFoundPos = nIdxPos - 2;
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			ClsUtils.Write2ErrLog("RtvIdxTable.GetFirstPage (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage());
			rtIndex.pRetrieve.nErrorCode= 13;
			return false;
		}
	}
	//----------------------------------------------------------------------------

	private boolean GetFirstPage(long lCurIdxPagePos, int nLevel, int nTargetPos) {
		// Above the leaf, picks on each level the last child whose first entry number is at most
		// nTargetPos + 1, storing it in the field lCurIdxPagePos and in nCurIdxFirstPos.
		int nOffset, nIdxPos;
		int nCmpPos, nLength;

		try {
			this.lCurIdxPagePos = lCurIdxPagePos;
			while (nLevel > 1) {
				rafIdx.seek(lCurIdxPagePos);
				nCurIdxFirstPos = 0;
				byte[] rec2 = new byte[4];
				if (rafIdx.read(rec2) == rec2.length) {
					nLength = ((rec2[1] & 0xFF) << 8) + (rec2[0] & 0xFF);
					byte[] rec1 = new byte[nLength];
					if (rafIdx.read(rec1) == rec1.length) {
						nCmpPos = 0;
						nOffset = 0;
						while (nOffset < nLength) {
							nIdxPos = ((rec1[nOffset + 2] & 0xFF) << 16) + ((rec1[nOffset + 1] & 0xFF) << 8) + (rec1[nOffset + 0] & 0xFF);
							nOffset += 3;
	
							lCurIdxPagePos = ((rec1[nOffset + 3] & 0xFF) << 24) + ((rec1[nOffset + 2] & 0xFF) << 16) + ((rec1[nOffset + 1] & 0xFF) << 8) + (rec1[nOffset+0] & 0xFF);
							nOffset += 4;
							while (rec1[nOffset++] != 0);
							// Example: children starting at 1, 51 and 101 with nTargetPos 60
							// choose the page of 51; at level 2 the page of 101 becomes
							// lCurIdxPageNextPos.
							if (nIdxPos <= nTargetPos + 1) {	// nIdxPos counts from 1, nTargetPos from 0
								this.lCurIdxPagePos = lCurIdxPagePos;
								nCurIdxFirstPos = nIdxPos;
							} else {
								// If the first child already starts past the target, it is taken.
								if (nCurIdxFirstPos == 0) {
									this.lCurIdxPagePos = lCurIdxPagePos;
									nCurIdxFirstPos = nIdxPos;
								}
								if (nLevel == 2) 
								{
									lCurIdxPageNextPos = lCurIdxPagePos;
								}
								// Restores the chosen child, since the rejected entry's pointer
								// overwrote the local.
								lCurIdxPagePos =  this.lCurIdxPagePos;
								break;
							}
						}
						nLevel--;
					} else {
						rtIndex.pRetrieve.nErrorCode = 22;
						return false;
					}
				} else {
					rtIndex.pRetrieve.nErrorCode = 22;
					return false;
				}
			}
		} catch (IOException e) {
			ClsUtils.Write2ErrLog("RtvIdxTable.GetFirstPage (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage());
			rtIndex.pRetrieve.nErrorCode = 22;
			return false;
		}
		return true;
	}

}
