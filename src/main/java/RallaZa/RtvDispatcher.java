/*
 * Opens a retrieval database described by an ini file and four data files, then acts as the entry
 * point for searching, loading documents, reading fields and exporting. OpenDatabase must succeed
 * first: through InitDatabase it builds the index, document, code table, bit buffer, index table
 * and the two export objects, and the public methods other than GetLastError and GetLastPrefixHit
 * refuse to act while the open flag is clear. Each call records its outcome in nErrorCode, which
 * GetLastError turns into a message. Successful searches, absolute loads and field resets clear a
 * shared cache of the last search id and position, so the next load by search id reads the hit
 * anew.
 */
package RallaZa;

import java.io.File;

public class RtvDispatcher
    {
    /**
     * Set only by a fully successful InitDatabase, cleared by CloseDatabase and at the start of
     * every OpenDatabase; the guard the public entry points check before touching the objects
     * built at open time.
     */
    private boolean bOpenDatabase = false;

    /**
     * Position and search id of the document last loaded through LoadDocumentBySearchId; a call
     * with the same pair returns true without reloading, and -1 in both means nothing is cached.
     */
    private int nLastDocNo;
    private int nLastSearchId;
    private int nLastSearchSlot = -1;   // result slot of the last search, for the exports by search id

    public RtvUncompress rtUncompress;
    public RtvDocument rtvDocument;
    public RtvBitBuffer rtBitBuffer;
    /**
     * Temp directory formed in InitDatabase, ending in the path separator when not empty; it is
     * handed to the bit buffer at open time.
     */
    public String szRtvTempPath;
    public String szDbIniFile, szIndexFile, szAccFile, szRefFile, szDocFile;
    /**
     * Outcome of the most recent call that set it, using the codes listed in GetLastError; not
     * every method resets it to 0 on success, so read it right after the call of interest.
     */
    public int nErrorCode;

    public RtvCodeTable rtTable;
    /**
     * Bounds the positions accepted by LoadDocumentBySearchId, ExportDocByPos2File and
     * ExportDocBySearchId2File and sizes the bit buffer; it is not assigned in this class.
     */
    public int nMaxDocuments;
    public int nDocumentFormat;

    private RtvIndex rtvIndex = null;
    private RtvIdxTable rtvIdxTable;

    private RtvDocFileExport rtvDocFileExport;
    private RtvDocDispExport rtvDocDispExport;

    /**
     * Returned by GetDocumentFieldEx in place of null; it is only ever set to the empty string, so
     * that method never returns null.
     */
    private String szFieldEmptyEx = "";

    public RtvDispatcher()
        {
        rtvDocument = null;
        rtUncompress = null;
        rtTable = null;
        rtBitBuffer = null;
        rtvIdxTable = null;
        rtvDocFileExport = null;
        rtvDocDispExport = null;
        nErrorCode = 0;
        szFieldEmptyEx = "";
        // With -1 here, the first LoadDocumentBySearchId always loads, because it only accepts
        // positions of 0 or more.
        nLastDocNo = -1;
        nLastSearchId = -1;
        }

    /**
     * Stores the five file paths and leaves all work to InitDatabase; the empty prefix means the
     * temp directory comes from the ini entry alone.
     */
    public boolean OpenDatabase(String szDbIniFile, String szIdxFile, String szAccFile, String szRefFile, String szDocFile)
        {
        // Cleared first so that a failed reopen leaves the dispatcher closed even when an earlier
        // open had succeeded.
        bOpenDatabase = false;

        this.szDbIniFile = szDbIniFile;
        this.szIndexFile = szIdxFile;
        this.szAccFile = szAccFile;
        this.szDocFile = szDocFile;
        this.szRefFile = szRefFile;

        bOpenDatabase = InitDatabase("");

        return bOpenDatabase;
        }

    /**
     * Same as the other overload, but szRtvTempPath is put in front of the RTVTEMPPATH value from
     * the ini file; for example "/data/" and "rtv" give "/data/rtv/".
     */
    public boolean OpenDatabase(String szDbIniFile, String szRtvTempPath, String szIdxFile, String szAccFile, String szRefFile, String szDocFile)
        {
        bOpenDatabase = false;

        this.szDbIniFile = szDbIniFile;
        this.szIndexFile = szIdxFile;
        this.szAccFile = szAccFile;
        this.szDocFile = szDocFile;
        this.szRefFile = szRefFile;

        bOpenDatabase = InitDatabase(szRtvTempPath);

        return bOpenDatabase;
        }

    /**
     * Only clears the open flag; the objects built at open time stay referenced. Closing a second
     * time returns false with error 16.
     */
    public boolean CloseDatabase()
        {
        // buffer will destroy by garbage collector
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            bOpenDatabase = false;
            return true;
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    /**
     * Maps nErrorCode to a message; any code outside 0 to 34 yields "Unknown Error", a text
     * distinct from that of code 27. Reading the message does not clear the code.
     */
    public String GetLastError()
        {
        String szError = "Unknown Error";
        switch (nErrorCode)
            {
            case 0:
                szError = "OK";
                break;
            case 1:
                szError = "Can not found database files.";
                break;
            case 2:
                szError = "Error occur while reading document file informations.";
                break;
            case 3:
                szError = "Version of database data does not supported!";
                break;
            case 4:
                szError = "Error occur while reading index file informations.";
                break;
            case 5:
                szError = "Error occur while reading RT-Table informations.";
                break;
            case 6:
                szError = "Error occur while parsing query expression, operand expected.";
                break;
            case 7:
                szError = "Error occur while parsing query expression, open bracket expected.";
                break;
            case 8:
                szError = "Error occur while parsing query expression, quotation marks expected.";
                break;
            case 9:
                szError = "Error occur while parsing query expression, close bracket expected.";
                break;
            case 10:
                szError = "Error occur while parsing query expression, single operator (e.g. not) expected.";
                break;
            case 11:
                szError = "Error occur while reading indices to search query.";
                break;
            case 12:
                szError = "Error occur while reading lzw-Table or code-Table.";
                break;
            case 13:
                szError = "Error occur while searching an expression, reading idx file failed.";
                break;
            case 14:
                szError = "Error occur while reading acc buffer.";
                break;
            case 15:
                szError = "Error occur while scanning expression.";
                break;
            case 16:
                szError = "No Database is opened, you have to open an ODARS-database first";
                break;
            case 17:
                szError = "Index identity does not exitst.";
                break;
            case 18:
                szError = "Can not load document, out of range occur.";
                break;
            case 19:
                szError = "Error occur while loading document.";
                break;
            case 20:
                szError = "Search identity number does not exist.";
                break;
            case 21:
                szError = "Error occur while intending index ending position.";
                break;
            case 22:
                szError = "Error occur while reading index table entries.";
                break;
            case 23:
                szError = "Loading index entries is not possible, out of range occur.";
                break;
            case 24:
                szError = "Error occur while exporting a document to file.";
                break;
            case 25:
                szError = "Creating or reading Rtv-Bitbuffer failed.";
                break;
            case 26:
                szError = "Creating or reading Doc-Bitbuffer failed.";
                break;
            case 27:
                szError = "Unknown error occur.";
                break;
            case 28:
                szError = "Search Id does not exist.";
                break;
            case 29:
                szError = "Exporting not possible, out of range error.";
                break;
            case 30:
                szError = "Setting export option failed.";
                break;
            case 31:
                szError = "Can not load field content, out of range occur.";
                break;
            case 32:
                szError = "Can not load index name, out of range occur.";
                break;
            case 33:
                szError = "Reading sort file failed.";
                break;
            case 34:
                szError = "Temp directory does not exists";
            }
            return szError;
        }    
        
    /**
     * Unlike most entry points this one does not reset nErrorCode to 0 when the database is open,
     * so an earlier error code stays visible; IsIndices, GetMaxIndices and GetIndexId behave the
     * same way.
     */
    public String GetOperator(short nOperatorId)
        {
        if (bOpenDatabase)
            {
            return rtvIndex.GetOperator(nOperatorId);
            }
        else
            {
	        nErrorCode = 16;
        	return "";
            }
        }

    public boolean RtvStringCompare(String szLeft, String szRight)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            // Compares through the code table reached via the index object, not through the
            // rtTable field of this class.
            return rtvIndex.pRetrieve.rtTable.StringCompare(szLeft, szRight);
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    public boolean IsIndices(String szIndex)
        {
        if (bOpenDatabase)
            {
            return rtvIndex.IsPrefixId(szIndex);
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    public int GetMaxIndices()
        {
        if (bOpenDatabase)
            {
            return rtvIndex.nsMaxIndices;
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    public String GetIndexId(short nIndex)
        {
        if (bOpenDatabase)
            {
            return rtvIndex.GetPrefixId(nIndex);
            }
        else
            {
            nErrorCode = 16;
            // Here a closed database is signalled by null rather than by an empty string.
            return null;
            }
        }

    /**
     * Passes a null index to RtvIndex.SearchIndex, where SearchPrefixIndex passes szIndex; a
     * negative result means failure and leaves every cache untouched.
     */
    public int SearchIndex(String szQuery, int nMaxResults)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            int nResult = rtvIndex.SearchIndex(null, szQuery, nMaxResults);
            if (nResult >= 0)
                {
                // A successful search can change the hits behind a search id, so the cached pair
                // here and the one in RtvDocDispExport are both cleared, and nMaxResults is kept
                // as the search id that the two by-search-id exports read.
                nLastDocNo = nLastSearchId = -1;
                nLastSearchSlot = nMaxResults;
                rtvDocDispExport.ResetCurrentSearchId();
                }
            return nResult;
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    /**
     * Same flow as SearchIndex, but the search is limited to the prefix szIndex.
     */
    public int SearchPrefixIndex(String szIndex, String szQuery, int nMaxResults)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            int nResult = rtvIndex.SearchIndex(szIndex, szQuery, nMaxResults);
            if (nResult >= 0)
                {
                nLastDocNo = nLastSearchId = -1;
                nLastSearchSlot = nMaxResults;
                rtvDocDispExport.ResetCurrentSearchId();
                }
            return nResult;

            }

        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    /**
     * Counts the hits stored in bit buffer slot nIndex; the 0 to 99 range matches the 100 slots
     * InitDatabase requests. It does not check the open flag, and it reports 0 for a bad slot and
     * for an empty one alike. rtBitBuffer is null until InitDatabase reaches that step, so a
     * database must have been opened.
     */
    public int GetLastPrefixHit(int nIndex)
        {
        if (nIndex < 0 || nIndex >= 100)
            {
	        return 0;
            }
        else
            {
            return rtBitBuffer.CountBitBuffer(nIndex);
            }
        }

    /**
     * Collapses any non-zero result of RtvIndex.SetDefaultPrefix to -1; that failure sets no error
     * code here.
     */
    public int SetDefaultPrefix(String szPrefix)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            if (rtvIndex.SetDefaultPrefix(szPrefix) == 0)
                {
                return 0;
                }
            else
                {
                return -1;
                }
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    public int InitPrefixTable(String szPrefix)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
	        return rtvIdxTable.InitPrefixTable(szPrefix);
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    /**
     * Uses the same GetPrefixTable lookup as LoadPrefixTableByName, but with count 0 and the flag
     * true instead of false, and returns its number rather than the text.
     */
    public int GetPrefixEntryPosition(String szEntry)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtvIdxTable.GetPrefixTable(szEntry, 0, true);
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    public String LoadPrefixTableByPosition(int nPosition, int nCount)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            // The return value of GetPrefixTable is ignored, and whatever szIdxBuffer holds
            // afterwards is returned.
            rtvIdxTable.GetPrefixTable(nPosition, nCount);
            return rtvIdxTable.szIdxBuffer;
            }
        else
            {
            nErrorCode = 16;
            return null;
            }
        }

    public String LoadPrefixTableByName(String szPrefix, int nCount)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            // A result of 0 or less gives null, with nErrorCode still 0 unless GetPrefixTable set
            // it.
            if (rtvIdxTable.GetPrefixTable(szPrefix, nCount, false) > 0)
                {
                return rtvIdxTable.szIdxBuffer;
                }
            }
        else
            {
            nErrorCode = 16;
            }
        return null;
        }

    /**
     * Takes an absolute document number with no range check here; it goes straight to
     * LoadDocumentAbsolute.
     */
    public boolean LoadDocumentByPosition(int nAbsDocNo)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            // the loaded hit is replaced: a later load by search id must read it anew
            nLastDocNo = nLastSearchId = -1;
            rtvDocDispExport.ResetCurrentSearchId();
            return rtvDocDispExport.LoadDocumentAbsolute(nAbsDocNo);
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    /**
     * nDocPosition is the zero-based position of a hit within the result of search id nSearchIds.
     * It is bounded by nMaxDocuments (error 18); otherwise RtvDocDispExport resolves and loads the
     * hit, and the pair is cached only on success.
     */
    public boolean LoadDocumentBySearchId(int nDocPosition, int nSearchIds)
        {
        if (bOpenDatabase)
            {
            if (nDocPosition >= 0 && nDocPosition < nMaxDocuments)
                {
                nErrorCode = 0;
                
				// Same pair as the last successful load: the hit counts as already loaded and
				// nothing is read.
				if (nLastDocNo == nDocPosition && nLastSearchId == nSearchIds)
					{
					return true;
					}
                
                if (rtvDocDispExport.LoadDocumentRelative(nDocPosition, nSearchIds))
                    {
                    nLastDocNo = nDocPosition;
                    nLastSearchId = nSearchIds;
                    return true;
                    }
                else
                	{	
                	// On failure the cache keeps its previous pair, and the error code is left to
                	// the load.
                	return false;
                	}
                }
            else
                {
                nErrorCode = 18;
                }
            }
        else
            {
            nErrorCode = 16;
            }
        return false;
        }

    /**
     * Formats whatever fields are currently loaded; with no field loaded the result is an empty
     * string.
     */
    public String GetDocumentBuffer()
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtvDocDispExport.GetCurrentDocument();
            }
        else
            {
            nErrorCode = 16;
            return null;
            }
        }

    /**
     * Field numbers are 1-based: 1 reads slot 0 and nMaxFields reads the last slot, while 0 or
     * anything higher gives error 31. A valid field that the current document lacks or the profile
     * skipped returns null with error 0.
     */
    public String GetDocumentField(int nFieldNo)
        {
        if (bOpenDatabase)
            {
            nFieldNo--;
            nErrorCode = 0;
            if (nFieldNo >= 0 && nFieldNo < rtvDocument.nMaxFields)
                {
                return rtvDocDispExport.pszFieldContent[nFieldNo];
                }
            else
                {
                nErrorCode = 31;
                return null;
                }
            }
        else
            {
            nErrorCode = 16;
            return null;
            }
        }
        
    /**
     * Like GetDocumentField, but every failure returns szFieldEmptyEx instead of null, so only
     * nErrorCode tells a missing field from a bad number or a closed database.
     */
    public String GetDocumentFieldEx(int nFieldNo)
        {
		if (bOpenDatabase)
			{
			nFieldNo--;

			nErrorCode = 0;
			
			if (nFieldNo >= 0 && nFieldNo < rtvDocument.nMaxFields)
				{
				if (rtvDocDispExport.pszFieldContent[nFieldNo] != null)
					{
					return rtvDocDispExport.pszFieldContent[nFieldNo];
					}
				}
			else
				{
				nErrorCode = 31;
				}
			}
		else
			{
			nErrorCode = 16;
			}
		return szFieldEmptyEx;
        }

    /**
     * szContent must not be null, because it is turned into a char array before the conversion.
     */
    public String ConvertChar2DoubleChar(String szContent)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtTable.ConvertChar2DoubleChar(szContent.toCharArray());
            }
        else
            {
            nErrorCode = 16;
            return "";
            }
        }

    /**
     * Clears every loaded field; with the database closed it does nothing and sets no error code.
     */
    public void ResetDocumentField()
        {
        if (bOpenDatabase)
            {
            for (int nLoop = 0; nLoop < rtvDocument.nMaxFields; nLoop++)
                {
                rtvDocDispExport.pszFieldContent[nLoop] = null;
                }
            // the fields are gone: a later load by search id must read the hit anew
            nLastDocNo = nLastSearchId = -1;
            rtvDocDispExport.ResetCurrentSearchId();
            }
        }
        
    /**
     * Uses the same 1-based numbering and error 31 as GetDocumentField.
     */
    public String GetFieldName(int nFieldNo)
        {
        if (bOpenDatabase)
            {
            nFieldNo--;
            nErrorCode = 0;
            if (nFieldNo >= 0 && nFieldNo < rtvDocument.nMaxFields)
                {
				// the name is stored with its terminating zero
				return rtvDocument.pszFieldName[nFieldNo].substring(0, rtvDocument.pszFieldName[nFieldNo].length() - 1);
                }
            else
                {
                nErrorCode = 31;
	            return null;
                }
            }
        else
            {
            nErrorCode = 16;
            return null;
            }
        }


    /**
     * Configures the display object, whose profile filters both loading and GetDocumentBuffer;
     * SetExportOption configures the file export object instead.
     */
    public int SetDocumentOption(short[] pndDocProfile, int nDocFormat)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtvDocDispExport.SetDocumentOption(pndDocProfile, nDocFormat);
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    /**
     * nDocPos is an absolute document number, bounded by nMaxDocuments with error 29.
     */
    public boolean ExportDocByPos2File(String szFilePath, int nDocPos)
        {
        if (bOpenDatabase)
            {
            if (nDocPos >= 0 && nDocPos < nMaxDocuments)
                {
                nErrorCode = 0;
                return rtvDocFileExport.ExportDocumentAbsolute(szFilePath, nDocPos);
                }
            else
                {
                nErrorCode = 29;
            	return false;
                }
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    /**
     * Exports hit nDocBitPos of the last successful search. It first loads that hit into the
     * display object, so the fields seen through GetDocumentField change as a side effect, and
     * then exports the absolute number that this load left in nCurrentAbsDocNo. With no successful
     * search since construction the slot is -1, and the load fails because -1 is outside the
     * accepted search ids.
     */
    public boolean ExportDocBySearchId2File(String szFilePath, int nDocBitPos)
        {
        if (bOpenDatabase)
            {
            if (nDocBitPos >= 0 && nDocBitPos < nMaxDocuments)
                {
                nErrorCode = 0;
                // the n-th hit of the last search
                if (!LoadDocumentBySearchId(nDocBitPos, nLastSearchSlot))
                    {
                    return false;
                    }
                return rtvDocFileExport.ExportDocumentAbsolute(szFilePath, rtvDocDispExport.nCurrentAbsDocNo);
                }
            else
                {
                nErrorCode = 29;
            	return false;
                }
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    /**
     * Unlike ExportDocByPos2File, this method does not range-check nDocPos here.
     */
    public boolean ExportDocByPos2HtmlFile(String szFilePath, int nDocPos)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtvDocFileExport.ExportDocumentAbsolute2Html(szFilePath, nDocPos);
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }

    /**
     * nStart is passed on to the file export object unchecked.
     */
    public boolean ExportDocByPos2AddressFile(String szFilePath, int nStart)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtvDocFileExport.ExportDocumentAbsolute2Address(szFilePath, nStart);
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }


    /**
     * HTML counterpart of ExportDocBySearchId2File; the range check on nStart happens inside
     * LoadDocumentBySearchId and reports error 18 rather than 29.
     */
    public boolean ExportDocBySearchId2HtmlFile(String szFilePath, int nStart)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            // the n-th hit of the last search
            if (!LoadDocumentBySearchId(nStart, nLastSearchSlot))
                {
                return false;
                }
            return rtvDocFileExport.ExportDocumentAbsolute2Html(szFilePath, rtvDocDispExport.nCurrentAbsDocNo);
            }
        else
            {
            nErrorCode = 16;
            return false;
            }
        }


    /**
     * Goes to the file export object, not to the display object that SetDocumentOption configures.
     */
    public int SetExportOption(short[] pndExportOption, int nExportFormat)
        {
        if (bOpenDatabase)
            {
            nErrorCode = 0;
            return rtvDocFileExport.SetDocumentOption(pndExportOption, nExportFormat);
            }
        else
            {
            nErrorCode = 16;
            return -1;
            }
        }

    /**
     * Builds the database objects in dependency order and stops at the first failure, returning
     * false with the matching error code.
     */
    private boolean InitDatabase(String szTempPrefix)
        {
        // The prefix is simply concatenated, so it needs its own trailing separator when the ini
        // value is a bare name.
        szRtvTempPath = szTempPrefix + RtvFileTool.GetPrivateProfileString("PATH", "RTVTEMPPATH", "", szDbIniFile);
        if (szRtvTempPath.length() > 0 && !szRtvTempPath.endsWith(File.separator))
        	{
        	szRtvTempPath += File.separator;
        	}
        
        // mkdir creates only the last directory level, so its parent must already exist; failure
        // gives error 34.
        File fTempDir = new File(szRtvTempPath);
        if (! fTempDir.exists())
	        {
	        if (! fTempDir.mkdir())
	            {
	            nErrorCode = 34;
	            return false;
	            }
	        }
	    
        // All four data files must exist, checked in the order index, acc, doc, ref; any missing
        // one gives error 1 without naming which.
        if ((new File(szIndexFile)).exists())
            {
            if ((new File(szAccFile)).exists())
                {
                if ((new File(szDocFile)).exists())
                    {
                    if ((new File(szRefFile)).exists())
                        {
                        rtvIndex = new RtvIndex(this);
                        rtUncompress = new RtvUncompress(this);

                        rtvDocument = new RtvDocument(this);
                        // InitIndex runs only when InitDocument succeeds; when either fails no
                        // code is set here, so nErrorCode keeps what those calls or an earlier
                        // call left.
                        if (rtvDocument.InitDocument() && rtvIndex.InitIndex())
                            {
                            rtTable = new RtvCodeTable();
                            if (rtTable.InitTable(szDocFile))
                                {
                                rtBitBuffer = new RtvBitBuffer();
                                // Sized from nMaxDocuments with 100 slots, the same 100 that
                                // GetLastPrefixHit and RtvDocDispExport.LoadDocumentRelative
                                // accept.
                                if (rtBitBuffer.InitBitBuffer(nMaxDocuments, 100, szRtvTempPath))
								    {
                                    // The export objects come only after InitDocument, because
                                    // RtvDocDispExport sizes its field array from the document's
                                    // nMaxFields.
                                    bOpenDatabase = true;
                                    rtvIdxTable = new RtvIdxTable(rtvIndex);

                                    rtvDocFileExport = new RtvDocFileExport(rtvDocument);
                                    rtvDocDispExport = new RtvDocDispExport(rtvDocument);

                                    nErrorCode = 0;
                                    return true;
                                    }
                                else
                                    {
                                    nErrorCode = 25;
                                    return false;
                                    }
                                }
                            else
                                {
                                nErrorCode = 5;
                                return false;
                                }
                            }
                        else
                            {
                            return false;
                            }
                        }
                    else
                        {
                        nErrorCode = 1;
                        return false;
                        }
                    }
                else
                    {
                    nErrorCode = 1;
                    return false;
                    }
                }
            else
                {
                nErrorCode = 1;
                return false;
                }
            }
        else
            {
            nErrorCode = 1;
            return false;
            }
        }
    }
