/*
 * Writes one retrieved document to a file in one of three forms: labelled plain text, an HTML
 * table, or a semicolon-separated address line. SetDocumentOption stores a field profile and a
 * format flag, and every export method reads both; a null profile exports all fields. Each export
 * checks bit 0 of the retrieval's document format to choose a layout. Version 3 uses a byte index
 * of field numbers and lengths over the uncompressed text buffer, and version 2 stores a
 * field-number byte followed by zero-terminated text. On an IOException an export logs the error,
 * sets error code 24 and returns false.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class RtvDocFileExport {
	private RtvDocument rtDocument;
	/**
	 * Per-field inclusion flags indexed by zero-based field number; a field is exported only where
	 * its entry is 1, and null exports every field.
	 */
	private short[] pnProfile;
	/**
	 * Bit 0 turns on field labels in text export and the header line in address export; HTML
	 * export always writes labels.
	 */
	private int nExportFormat;
	
	RtvDocFileExport (RtvDocument rtDoc) {
		rtDocument = rtDoc;
		pnProfile = null;
		// Defaults are all fields with labels on.
		nExportFormat = 1;
	}

	/**
	 * Returns 0, or -1 when rtDocument.SetDocumentProfile rejects the profile, in which case the
	 * previous profile and format stay in force. A valid profile is converted into a new array
	 * sized to nMaxFields, and that new array is the one stored.
	 */
	int SetDocumentOption (short[] pnDocumentProfile, int nExpFormat){
		if (pnDocumentProfile == null) {
			pnProfile = null;
			nExportFormat = nExpFormat;
		}
		else {		
			short[] pnNewProfile = new short[rtDocument.nMaxFields];
			if (rtDocument.SetDocumentProfile (pnDocumentProfile, pnNewProfile)	!= 0) {
				return -1;
			}
			pnProfile = pnNewProfile;
			nExportFormat = nExpFormat;
		}
		return 0;
	}


	/**
	 * Returns false when the document buffer cannot be fetched (no error code is set in that case)
	 * or when writing fails. The file is opened only after the buffer is fetched, and FileWriter
	 * replaces any existing content.
	 */
	boolean ExportDocumentAbsolute (String pszFile, int nDocNo) {

		if ((rtDocument.retrieve.nDocumentFormat & 1) == 1) {
			byte[] pbyBuffer = rtDocument.GetDocumentBufferVersion3 (nDocNo);

			if (pbyBuffer != null){
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {
					// Padding string whose length sets the column where field text starts when
					// labels are on.
					String pszWriteEmpty = rtDocument.GetEmptySpace();

					// nOffset walks the index records in pbyBuffer and nBufOffset walks the field
					// texts stored back to back in pcOrgBuf, so a skipped field must still advance
					// nBufOffset.
					int nOffset = 0;
					int nLeft;
					int nBufOffset = 0;
					int nLength;
					int nFldNo, nChar;

					while (nOffset < pbyBuffer.length) {
						// Each record is a one-based field-number byte followed by a four-byte
						// length; a zero or negative byte ends the index, and a signed byte of 128
						// or more also reads as negative.
						nFldNo = pbyBuffer [nOffset++];
						if (nFldNo <= 0) break;

						// field length, stored little-endian in the next four bytes
						nLength = (pbyBuffer[nOffset + 3] & 0xff) << 24 |
								(pbyBuffer[nOffset + 2] & 0xff) << 16 |
								(pbyBuffer[nOffset + 1] & 0xff) << 8 |
								(pbyBuffer[nOffset] & 0xff);

						nOffset += 4;
						// Converts the number to zero-based for the profile and field-name arrays.
						nFldNo--;
						
						if (pnProfile != null && pnProfile[nFldNo] != 1) {
							// The stored length counts the text plus one terminating byte, so
							// adding the whole length skips the field completely.
							nBufOffset += nLength;
							continue;
						}

						if ((nExportFormat & 1) == 1) {
							// The name's last character is dropped, and the padding is written
							// from that same index, so label plus padding always equals the
							// padding length. For example, a 7-character name with 20-character
							// padding gives 6 label characters and 14 padding characters.
							writer.write (rtDocument.pszFieldName [nFldNo].substring(0, rtDocument.pszFieldName [nFldNo].length() - 1 ));
							writer.write (pszWriteEmpty.substring(rtDocument.pszFieldName [nFldNo].length() - 1));                
						}

						// Writes nLength - 1 characters and leaves the terminator for the
						// increment after the loop.
						for (nLeft = nLength - 1; nLeft > 0; nLeft--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [nBufOffset++];
							if (nChar != 13) writer.write (nChar);
							else {
								// With labels on, the padding is written before the carriage
								// return and the line break.
								if ((nExportFormat & 1) == 1) writer.write (pszWriteEmpty);
								writer.write (nChar);
								writer.newLine();
							}
						}
						nBufOffset++; // point to next field in buffer;
					}
					
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
					// Error code 24 is recorded on retrieve for every IOException in this class.
					rtDocument.retrieve.nErrorCode = 24;
					return false;
				}
			}
			else {
				return false;
			}
		} else {
			// Version 2 layout: each record in pcOrgBuf, up to nOrgLen, is a one-based
			// field-number byte followed by zero-terminated text.
			if (rtDocument.GetDocumentBufferVersion2 (nDocNo)) {
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {
					int nIdx, nStart, nLeft, nFldNo, nChar;
					String pszWriteEmpty = rtDocument.GetEmptySpace();

					nIdx = 0;
					do {
						nFldNo = rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] - 1;
						nStart = nIdx;
						while (rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] != '\0') ;

						// In a do-while, continue jumps to the nOrgLen test, so skipping a field
						// still ends the loop correctly.
						if (pnProfile != null && pnProfile[nFldNo] != 1) continue;

						if ((nExportFormat & 1) == 1) {
							writer.write (rtDocument.pszFieldName [nFldNo].substring(0, rtDocument.pszFieldName [nFldNo].length() - 1 ));
							writer.write (pszWriteEmpty.substring(rtDocument.pszFieldName [nFldNo].length() - 1));                
						}

						// After the scan nIdx is one past the terminator, so the text length is
						// nIdx - nStart - 1. For example, field byte at 0, text "ab" at 1 to 2 and
						// terminator at 3 give nStart 1, nIdx 4 and 2 characters.
						for (nLeft = nIdx - nStart - 1; nLeft > 0; nLeft--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [nStart++];
							if (nChar != 13) writer.write (nChar);
							else {
								if ((nExportFormat & 1) == 1) writer.write (pszWriteEmpty);
								// Unlike the version 3 branch, the carriage return itself is
								// dropped here and only the line break is written.
								writer.newLine();
							}
						}

					} while (nIdx < rtDocument.retrieve.rtUncompress.nOrgLen);
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
					rtDocument.retrieve.nErrorCode = 24;
					return false;
				}
			}
			else {
				return false;
			}
		}
		return true;
	}


	/**
	 * Uses the same two traversals as the text export but writes one table row per field, with
	 * label and text in grey cells. Labels appear whatever nExportFormat holds, and each carriage
	 * return becomes <BR> plus a line break.
	 */
	boolean ExportDocumentAbsolute2Html (String pszFile, int nDocNo) {
		if ((rtDocument.retrieve.nDocumentFormat & 1) == 1) {
			byte[] pbyBuffer = rtDocument.GetDocumentBufferVersion3 (nDocNo);

			if (pbyBuffer != null){
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {

					int nOffset = 0;
					int nLeft;
					int nBufOffset = 0;
					int nLength;
					int nFldNo, nChar;

					writer.write ("<table cellpadding=2 align=\"left\">");
					
					while (nOffset < pbyBuffer.length) {
						nFldNo = pbyBuffer [nOffset++];
						if (nFldNo <= 0) break;

						nLength = (pbyBuffer[nOffset + 3] & 0xff) << 24 |
								(pbyBuffer[nOffset + 2] & 0xff) << 16 |
								(pbyBuffer[nOffset + 1] & 0xff) << 8 |
								(pbyBuffer[nOffset] & 0xff);

						nOffset += 4;
						nFldNo--;

						if (pnProfile != null && pnProfile[nFldNo] != 1) {
							nBufOffset += nLength;
							continue;
						}

						writer.write ("<tr><td valign=\"top\" colspan=2 bgcolor=\"#eeeeee\"><font color=\"darkblue\">");
						writer.newLine();
						writer.write (rtDocument.pszFieldName [nFldNo].substring(0, rtDocument.pszFieldName [nFldNo].length() - 1 ));
						writer.write ("</font><td bgcolor=\"#eeeeee\">");
						writer.newLine();

						for (nLeft = nLength - 1; nLeft > 0; nLeft--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [nBufOffset++];
							if (nChar != 13) writer.write (nChar);
							else {
								writer.write ("<BR>");
								writer.newLine();
							}
						}
						// Skips the terminator, as in the text export.
						nBufOffset++; // point to next field in buffer;
						writer.write ("</td></td></tr>");
					}
					
					writer.write ("</table>");
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute2Html (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
					rtDocument.retrieve.nErrorCode = 24;
					return false;
				}
			}
			else {
				return false;
			}
		} else {
			if (rtDocument.GetDocumentBufferVersion2 (nDocNo)) {
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {
					int nIdx, nStart, nLeft, nFldNo, nChar;
					
					writer.write ("<table cellpadding=2 align=\"left\">");

					nIdx = 0;
					do {
						nFldNo = rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] - 1;
						nStart = nIdx;
						while (rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] != '\0') ;
						if (pnProfile != null && pnProfile[nFldNo] != 1) continue;

						writer.write ("<tr><td valign=\"top\" colspan=2 bgcolor=\"#eeeeee\"><font color=\"darkblue\">");
						writer.newLine();
						writer.write (rtDocument.pszFieldName [nFldNo].substring(0, rtDocument.pszFieldName [nFldNo].length() - 1 ));
						writer.write ("</font><td bgcolor=\"#eeeeee\">");
						writer.newLine();

						for (nLeft = nIdx - nStart - 1; nLeft > 0; nLeft--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [nStart++];
							if (nChar != 13) writer.write (nChar);
							else {
								writer.write ("<BR>");
								writer.newLine();
							}
						}

						writer.write ("</td></td></tr>");
					} while (nIdx < rtDocument.retrieve.rtUncompress.nOrgLen);
					writer.write ("</table>");
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute2Html (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
					rtDocument.retrieve.nErrorCode = 24;
					return false;
				}

			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes a single record line, preceded by a header when bit 0 is set. Carriage returns in the
	 * text become spaces, and every exported field, including the last, is followed by a semicolon
	 * before the closing CRLF.
	 */
	boolean ExportDocumentAbsolute2Address (String pszFile, int nDocNo) {
		if ((rtDocument.retrieve.nDocumentFormat & 1) == 1) {
			byte[] pbyBuffer = rtDocument.GetDocumentBufferVersion3 (nDocNo);

			if (pbyBuffer != null){
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {

					// A false result comes only from an IOException that ExportAddressHeader has
					// already logged and coded.
					if (ExportAddressHeader (writer) == true) {

						int nOffset = 0;
						int nLeft;
						int nBufOffset = 0;
						int nLength;
						int nFldNo, nChar;

						while (nOffset < pbyBuffer.length) {
							nFldNo = pbyBuffer [nOffset++];
							if (nFldNo <= 0) break;

							nLength = (pbyBuffer[nOffset + 3] & 0xff) << 24 |
									(pbyBuffer[nOffset + 2] & 0xff) << 16 |
									(pbyBuffer[nOffset + 1] & 0xff) << 8 |
									(pbyBuffer[nOffset] & 0xff);

							nOffset += 4;
							nFldNo--;


							if (pnProfile != null && pnProfile[nFldNo] != 1) {
								nBufOffset += nLength;
								continue;
							}

							for (nLeft = nLength - 1; nLeft > 0; nLeft--) {
								nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [nBufOffset++];
								if (nChar != 13) writer.write (nChar);
								else {
									writer.write (' ');
								}
							}
							nBufOffset++; // point to next field in buffer;

							writer.write (';');

						}
						writer.write ("\r\n" );
					}
					else return false;
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute2Address (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
					rtDocument.retrieve.nErrorCode = 24;
					return false;
				}
			}
			else {
				return false;
			}
		} else {
			if (rtDocument.GetDocumentBufferVersion2 (nDocNo)) {
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {
					int nIdx, nStart, nLeft, nFldNo, nChar;
					// Same header step as the version 3 branch, using the same writer.
					if (ExportAddressHeader (writer) == false) return false;

					nIdx = 0;
					do {
						nFldNo = rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] - 1;
						nStart = nIdx;
						while (rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] != '\0') ;
						if (pnProfile != null && pnProfile[nFldNo] != 1) continue;

						for (nLeft = nIdx - nStart - 1; nLeft > 0; nLeft--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [nStart++];
							if (nChar != 13) writer.write (nChar);
							else {
								writer.write (' ');
							}
						}

						writer.write (';');

					} while (nIdx < rtDocument.retrieve.rtUncompress.nOrgLen);
					writer.write ("\r\n" );
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute2Address (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
					rtDocument.retrieve.nErrorCode = 24;
					return false;
				}
			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * With bit 0 set, writes the selected field names in index order from 0 to nMaxFields - 1,
	 * separated by semicolons with no trailing one, then CRLF. With the bit clear it writes
	 * nothing and returns true.
	 */
	private boolean ExportAddressHeader (BufferedWriter writer) {
		try {
			if ((nExportFormat & 1) == 1) {
				boolean bWrote = false;
				for (int nCnt = 0; nCnt < rtDocument.nMaxFields; nCnt++) {
					if (pnProfile == null || pnProfile[nCnt] == 1) {
						// bWrote makes the separator go only between names, never before the
						// first.
						if (bWrote == true) writer.write (";");
						writer.write (rtDocument.pszFieldName [nCnt].substring(0, rtDocument.pszFieldName [nCnt].length() - 1 ));
						bWrote = true;
					}
				}
				writer.write ("\r\n" );
				return true;
			}
		} catch (IOException e) {
			ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportAddressHeader (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
			rtDocument.retrieve.nErrorCode = 24;
			return false;
		}
		return true;
	}


}
