/*
 * Holds the decoded fields of one document for display and turns them into text.
 * LoadDocumentAbsolute decodes the uncompressed document buffer into pszFieldContent, choosing
 * between two buffer layouts by bit 0 of the database's document format and keeping only fields
 * the profile selects. LoadDocumentRelative first maps a hit position within a search id to an
 * absolute document number, through a temporary hit point file in bit buffer mode or an in-memory
 * array otherwise, and caches the current search id and position. GetCurrentDocument joins the
 * loaded fields, and SetDocumentOption sets the profile both steps use and the format display
 * uses.
 */
package RallaZa;

import WelroRel.PubTools;

import java.io.File;

public class RtvDocDispExport
    {
    private RtvDocument rtDocument;

    /**
     * Hit point file created on the first relative load in bit buffer mode and reused for every
     * later search id; finalize deletes it.
     */
    private String szTempFile;

    /**
     * Search id and position of the current relative load; -1 means none, and ResetCurrentSearchId
     * sets both back so the hit points are rebuilt on the next relative load.
     */
    private int nCurrentSearchId;
    private int nCurrentDocNo;
    /**
     * Absolute number LoadDocumentAbsolute was last asked for, set even when that load fails;
     * package-visible so the dispatcher can export the same document.
     */
    int nCurrentAbsDocNo;
    /**
     * One entry per field, 1 meaning selected; null selects all fields.
     */
    private short[] pnsProfile;
    /**
     * Absolute document numbers of the hits of nCurrentSearchId, used when the bit buffer is not
     * in its mode.
     */
    private int[] pnHitBuffer;
    /**
     * Only bit 0 is read here: when set, GetCurrentDocument leaves out the field names.
     */
    private int nDocFormat;
    /**
     * Source of padding; field names are padded to its length.
     */
    private String szEmptySpaces;
    
    /**
     * Decoded text per zero-based field; null where the current document has no such field or the
     * profile skipped it.
     */
    String[] pszFieldContent;

    /*******************************************************************************
    Name:    RtvDocDispExport
    Purpose: Constructor of the class
    Remarks: Constructor of the class
    In:      RtvDocument parent document
    Out:     Nothing
    *******************************************************************************/
    RtvDocDispExport(RtvDocument parent)
        {
        rtDocument = parent;

        // The document must already be initialised, since the array is sized by its field count.
        pszFieldContent = new String[rtDocument.nMaxFields];
        szEmptySpaces = rtDocument.GetEmptySpace();

        pnsProfile = null;
        szTempFile = null;
        nDocFormat = 0;
        nCurrentSearchId = -1;
        nCurrentDocNo = -1;
        }

    /*******************************************************************************
    Name:    finalize
    Purpose: Deletes the temporary hit point file
    Remarks:

    In:      nothing
    Out:     nothing
    *******************************************************************************/
    @Override
    public void finalize()
        {
        if (szTempFile != null)
            {
            (new File(szTempFile)).delete();
            szTempFile = null;
            }
        }

    /*******************************************************************************
    Name:    SetDocumentOption
    Purpose: Sets the field profile and the display format
    Remarks: a null profile selects all fields

    In:      field profile, document format
    Out:     0 on success, -1 on error
    *******************************************************************************/
    public int SetDocumentOption(short[] pnsProfileIn, int nDocFormatIn)
        {
        if (pnsProfileIn == null)
            {
            pnsProfile = null;
            nDocFormat = nDocFormatIn;
            }
        else
            {
            short[] pnsNewProfile = new short[rtDocument.nMaxFields];

            // The document translates the caller's profile into the per-field array; on failure
            // the previous profile and format stay in effect.
            if (rtDocument.SetDocumentProfile(pnsProfileIn, pnsNewProfile) == 0)
                {
                pnsProfile = pnsNewProfile;
                nDocFormat = nDocFormatIn;
                }
            else
                {
                return -1;
                }
            }
        return 0;
        }

    /**
     * The dispatcher calls this after a new search, because the same search id may now hold other
     * hits.
     */
    public void ResetCurrentSearchId()
        {
        nCurrentSearchId = -1;
        nCurrentDocNo = -1;
        }
        
    /*******************************************************************************
    Name:    GetCurrentDocument
    Purpose: Returns all informations of the loaded document in a string
    Remarks:

    In:      nothing
    Out:     document text
    *******************************************************************************/
    public String GetCurrentDocument()
        {
        StringBuffer szMsgInfo = new StringBuffer();

        synchronized (szMsgInfo)
            {
            for (int nField = 0; nField < rtDocument.nMaxFields; nField++)
                {
                // The profile is applied again here: a field loaded under an older profile but no
                // longer selected is hidden, while a newly selected field stays null until the
                // next load.
                if (pnsProfile == null || pnsProfile[nField] == 1)
                    {
                    if (pszFieldContent[nField] != null)
                        {
                        // bit 1 suppresses the field names
                        if ((nDocFormat & 1) == 0)
                            {
                            // The name is written without its last character, then the padding
                            // from szEmptySpaces past that length: with 20 spaces and a stored
                            // "Title" plus terminator (length 6), 5 characters are written and
                            // then 15 spaces.
                            szMsgInfo.append(rtDocument.pszFieldName[nField].substring(0, rtDocument.pszFieldName[nField].length()-1));
                            // append spaces
                            szMsgInfo.append(szEmptySpaces.substring(rtDocument.pszFieldName[nField].length() - 1));
                            }
                        szMsgInfo.append(pszFieldContent[nField]);
                        // append new line
                        szMsgInfo.append(PubTools.szNewLine);
                        }
                    }
                }
            }
        return szMsgInfo.toString();
        }

    /*******************************************************************************
    Name:    LoadDocumentAbsolute
    Purpose: Loads a document
    Remarks:

    In:      DocNo document number
    Out:     true if the document was loaded
    *******************************************************************************/
    public boolean LoadDocumentAbsolute(int nDocNo)
        {
        int nField;

        // Recorded before decoding, so it holds this number even when the load below fails.
        nCurrentAbsDocNo = nDocNo;
        // Every field is cleared first, so fields missing from this document read as null
        // afterwards.
        for (nField = 0; nField < rtDocument.nMaxFields; nField++)
            {
            pszFieldContent[nField] = null;
            }

        // Bit 0 of the database's document format chooses the layout: when set, a separate table
        // holds field numbers and lengths while the text is in pcOrgBuf; when clear, the field
        // numbers are embedded in pcOrgBuf itself.
        if ((rtDocument.retrieve.nDocumentFormat & 1) == 1)
            {
            byte[] pbOat = rtDocument.GetDocumentBufferVersion3(nDocNo);
            if (pbOat != null)
                {
                int nLen, i, nStrLen, nBufPos;
                char[] szMsgInfo;
                char c;

                i = 0;
                nBufPos = 0;

                // pbOat holds entries of one field-number byte followed by a four-byte
                // little-endian length; a field byte of 0 or less, which includes values above 127
                // read as negative Java bytes, ends the list. The text comes from pcOrgBuf through
                // the separate cursor nBufPos.
                while (i < pbOat.length)
                    {
                    nField = pbOat[i++];
                    if (nField > 0)
                        {
                        // For example, length bytes 0x10 0x01 0x00 0x00 give 0x0110 = 272.
                        nLen = ((pbOat[i + 3] & 0x00FF) << 24) | ((pbOat[i + 2] & 0x00FF) << 16) | ((pbOat[i + 1] & 0x00FF) << 8) | (pbOat[i] & 0x00FF);
                        i += 4;
                        // Field numbers are 1-based in the table.
                        nField--;

                        if (pnsProfile == null || pnsProfile[nField] == 1)
                            {
                            // The stored length counts the terminating zero, which is not copied.
                            // The array gets twice the remaining count so that each code 13 can be
                            // replaced by PubTools.pszNewLine, as long as that sequence has at
                            // most two characters.
                            nLen -= 1;

                            // memset szMsgInfo
                            szMsgInfo = new char[nLen << 1];

                            nStrLen = 0;

                            while (nLen > 0)
                                {
                                nLen--;
                                c = rtDocument.retrieve.rtUncompress.pcOrgBuf[nBufPos++];
                                if (c == 13)
                                    {
                                    for (int nLoop = 0; nLoop < PubTools.pszNewLine.length; nLoop++)
                                        {
                                        szMsgInfo[nStrLen++] = PubTools.pszNewLine[nLoop];
                                        }
                                    }
                                else
                                    {
                                    szMsgInfo[nStrLen++] = c;
                                    }
                                }
                            // zero
                            nBufPos++;
                            pszFieldContent[nField] = String.valueOf(szMsgInfo, 0, nStrLen);
                            }
                        else
                            {
                            // skip the field including its zero
                            nBufPos += nLen;
                            }
                        }
                    else
                        {
                        break;
                        }
                    }
                // Returns true once the table has been walked, even when the profile selected no
                // field.
                return true;
                }
            }
        else
            {
            // Here pcOrgBuf holds, for each field, a 1-based field-number character followed by
            // zero-terminated text, up to nOrgLen characters. For example, 1,'a','b',0,3,'x',0
            // with nOrgLen 7 gives "ab" in slot 0 and "x" in slot 2.
            if (rtDocument.GetDocumentBufferVersion2(nDocNo))
                {
                char[] szMsgInfo;
                int nLen, nStrLen, nMsgLen;
                int nOldStrLen;
                char c;
                nStrLen = 0;

                do {
                    nField = rtDocument.retrieve.rtUncompress.pcOrgBuf[nStrLen++];

                    nField--;

                    nOldStrLen = nStrLen;

                    // Scans past the terminating zero, leaving nStrLen on the next field-number
                    // character, which the do-while reads next.
                    while (rtDocument.retrieve.rtUncompress.pcOrgBuf[nStrLen++] != 0)
                        {
                        };

                    // The scan above has already moved past the field, so an unselected field
                    // needs no skipping.
                    if (pnsProfile == null || pnsProfile[nField] == 1)
                        {
                        // calculate the length of the message
                        // exclude length for zero
                        nLen = nStrLen - nOldStrLen - 1;

                        // memset szMsgInfo
                        szMsgInfo = new char[nLen << 1];

                        nMsgLen = 0;

                        while (nLen > 0)
                            {
                            nLen--;
                            c = rtDocument.retrieve.rtUncompress.pcOrgBuf[nOldStrLen++];
                            if (c == 13)
                                {
                                for (int nLoop = 0; nLoop < PubTools.pszNewLine.length; nLoop++)
                                    {
                                    szMsgInfo[nMsgLen++] = PubTools.pszNewLine[nLoop];
                                    }
                                }
                            else
                                {
                                szMsgInfo[nMsgLen++] = c;
                                }
                            }
                        pszFieldContent[nField] = String.valueOf(szMsgInfo, 0, nMsgLen);
                        }
                }
                while (nStrLen < rtDocument.retrieve.rtUncompress.nOrgLen);

                return true;
                }
            else
                {
                return false;
                }
            }
        // Reached only when the version 3 table could not be obtained.
        return false;
        }

    /**
     * True when both values match nCurrentDocNo and nCurrentSearchId.
     */
    public boolean IsCurrentDocumentExists(int nDocPos, int nSearchId)
        {
        if (nCurrentDocNo == nDocPos && nCurrentSearchId == nSearchId)
            {
            return true;
            }
        else
            {
            return false;
            }
        }
        
    /*******************************************************************************
    Name:    LoadDocumentRelative
    Purpose: Loads a document of a search result
    Remarks:

    In:      document position in the result, search identity
    Out:     true if the document was loaded
    *******************************************************************************/
    public boolean LoadDocumentRelative(int nDocPos, int nSearchId)
        {
        // A matching pair returns true at once without reading anything.
        if (! IsCurrentDocumentExists(nDocPos, nSearchId))
		    {
	        // check the range
	        if (nSearchId >= 0 && nSearchId < 100)
	            {
	            // test if BitBuffer
	            if (rtDocument.retrieve.rtBitBuffer.GetBitBufferMode())
	                {
	                // The temp file is created once under the database temp path and kept for
	                // later search ids; if it cannot be created, false is returned and no error
	                // code is set here.
	                if (szTempFile == null)
	                    {
	                    szTempFile = RtvFileTool.CreateExternTempFile(rtDocument.retrieve.szRtvTempPath, ".docset");
	                    if (szTempFile == null)
	                        {
	                        return false;
	                        }
	                    }
	
	                // Hit points are rewritten only when the search id changes; a failure clears
	                // nCurrentSearchId so that the next call tries again.
	                if (nCurrentSearchId != nSearchId)
	                    {
	                    // create an external file of the hit points
	                    if ( rtDocument.CreateExternHitPoints(szTempFile, nSearchId))
	                        {
	                        nCurrentSearchId = nSearchId;
	                        }
	                    else
	                        {
	                        nCurrentSearchId = -1;
	                        return false;
	                        }
	                    }
	
	                // A negative number is treated as out of range, error 18.
	                int nAbsDocNo = rtDocument.GetExternAbsDocumentNumber(szTempFile, nDocPos);
	                if (nAbsDocNo >= 0)
	                    {
	                    // Set before loading and cleared on failure, so only a successful load is
	                    // cached.
	                    nCurrentDocNo = nDocPos;
	                    if (LoadDocumentAbsolute(nAbsDocNo))
	                        {
	                        return true;
	                        }
	                    nCurrentDocNo = -1;
	                    return false;
	                    }
	                else
	                    {
	                    rtDocument.retrieve.nErrorCode = 18;
	                    return false;
	                    }
	                }
	            else
	                {
	                // Error 18 is set first and cleared only when nDocPos lies inside the hit
	                // array, so a position past the last hit returns false with 18.
	                rtDocument.retrieve.nErrorCode = 18;

	                if (nCurrentSearchId != nSearchId)
	                    {
	                    // Rebuilt only when the search id changes, and kept in pnHitBuffer for
	                    // later positions.
	                    pnHitBuffer = rtDocument.CreateLocalHitPoints(nSearchId);
	                    if (pnHitBuffer == null)
	                    	{
	                        nCurrentSearchId = -1;
	                        return false;
	                        }
	                    nCurrentSearchId = nSearchId;
	                    }
	
	                if (nDocPos < pnHitBuffer.length)
	                    {
	                	nCurrentDocNo = nDocPos;
	
	                    rtDocument.retrieve.nErrorCode = 0;
	                	if (LoadDocumentAbsolute(pnHitBuffer[nDocPos]))
	                	    {
	                	    return true;
	                	    }
	                	nCurrentDocNo = -1;
	                	return false;
	                    }
	                }
	            }
	        else
	            {
	            rtDocument.retrieve.nErrorCode = 20;
	            }
	        return false;
		    }
		else
		    {
			return true;
		    }
	    }

    }
