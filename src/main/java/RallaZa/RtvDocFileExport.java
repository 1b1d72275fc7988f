package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class RtvDocFileExport {
	private RtvDocument rtDocument;
	private short[] pnProfile;
	private int nExportFormat;
	
	RtvDocFileExport (RtvDocument rtDoc) {
		rtDocument = rtDoc;
		pnProfile = null;
		nExportFormat = 1;
	}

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


	boolean ExportDocumentAbsolute (String pszFile, int nDocNo) {

		if ((rtDocument.retrieve.nDocumentFormat & 1) == 1) {
			byte[] pbyBuffer = rtDocument.GetDocumentBufferVersion3 (nDocNo);

			if (pbyBuffer != null){
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {
					String pszWriteEmpty = rtDocument.GetEmptySpace();

					int nOffset = 0;
					int tmp;
					int nBufOffset = 0;
					int nLength;
					int nFldNo;

					while (nOffset < pbyBuffer.length) {
						nFldNo = (int) pbyBuffer [nOffset++];
						if (nFldNo <= 0) break;

						// field length, stored little-endian in the next four bytes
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

						if ((nExportFormat & 1) == 1) {
							writer.write (rtDocument.pszFieldName [nFldNo].substring(0, rtDocument.pszFieldName [nFldNo].length() - 1 ));
							writer.write (pszWriteEmpty.substring(rtDocument.pszFieldName [nFldNo].length() - 1));                
						}
						nFldNo=0;

						for (tmp = nLength - 1; tmp > 0; tmp--) {
							nFldNo = rtDocument.retrieve.rtUncompress.pcOrgBuf [nBufOffset++];
							if (nFldNo != 13) writer.write (nFldNo);
							else {
								if ((nExportFormat & 1) == 1) writer.write (pszWriteEmpty);
								writer.write (nFldNo);
								writer.newLine();
							}
						}
						nBufOffset++; // point to next field in buffer;
					}
					writer.close();
					
				} catch (IOException e) {
					ClsUtils.Write2ErrLog ("RtvDocFileExport.ExportDocumentAbsolute (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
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
					int nIdx, tmp, nChar;
					String pszWriteEmpty = rtDocument.GetEmptySpace();

					nIdx = 0;
					do {
						nDocNo = (int) rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] - 1;
						tmp = nIdx;
						while (rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] != '\0') ;

						if (pnProfile != null && pnProfile[nDocNo] != 1) continue;

						if ((nExportFormat & 1) == 1) {
							writer.write (rtDocument.pszFieldName [nDocNo].substring(0, rtDocument.pszFieldName [nDocNo].length() - 1 ));
							writer.write (pszWriteEmpty.substring(rtDocument.pszFieldName [nDocNo].length() - 1));                
						}

						for (nDocNo = nIdx - tmp - 1; nDocNo > 0; nDocNo--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [tmp++];
							if (nChar != 13) writer.write (nChar);
							else {
								if ((nExportFormat & 1) == 1) writer.write (pszWriteEmpty);
								writer.newLine();
							}
						}

					} while (nIdx < rtDocument.retrieve.rtUncompress.nOrgLen);
					writer.close();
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


	boolean ExportDocumentAbsolute2Html (String pszFile, int nDocNo) {
		if ((rtDocument.retrieve.nDocumentFormat & 1) == 1) {
			byte[] pbyBuffer = rtDocument.GetDocumentBufferVersion3 (nDocNo);

			if (pbyBuffer != null){
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {

					int nOffset = 0;
					int tmp;
					int nBufOffset = 0;
					int nLength;
					int nFldNo;

					writer.write ("<table cellpadding=2 align=\"left\">");
					
					while (nOffset < pbyBuffer.length) {
						nFldNo = (int) pbyBuffer [nOffset++];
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
						nFldNo=0;

						for (tmp = nLength - 1; tmp > 0; tmp--) {
							nFldNo = rtDocument.retrieve.rtUncompress.pcOrgBuf [nBufOffset++];
							if (nFldNo != 13) writer.write (nFldNo);
							else {
								writer.write ("<BR>");
								writer.newLine();
							}
						}
						nBufOffset++; // point to next field in buffer;
						writer.write ("</td></td></tr>");
					}
					
					writer.write ("</table>");
					writer.close();				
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
					int nIdx, tmp, nChar;
					
					writer.write ("<table cellpadding=2 align=\"left\">");

					nIdx = 0;
					do {
						nDocNo = (int) ((int) rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++]) - 1;
						tmp = nIdx;
						while (rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] != '\0') ;
						if (pnProfile != null && pnProfile[nDocNo] != 1) continue;

						writer.write ("<tr><td valign=\"top\" colspan=2 bgcolor=\"#eeeeee\"><font color=\"darkblue\">");
						writer.newLine();
						writer.write (rtDocument.pszFieldName [nDocNo].substring(0, rtDocument.pszFieldName [nDocNo].length() - 1 ));
						writer.write ("</font><td bgcolor=\"#eeeeee\">");
						writer.newLine();

						for (nDocNo = nIdx - tmp - 1; nDocNo > 0; nDocNo--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [tmp++];
							if (nChar != 13) writer.write (nChar);
							else {
								writer.write ("<BR>");
								writer.newLine();
							}
						}

						writer.write ("</td></td></tr>");
					} while (nIdx < rtDocument.retrieve.rtUncompress.nOrgLen);
					writer.write ("</table>");
					writer.close();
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

	boolean ExportDocumentAbsolute2Address (String pszFile, int nDocNo) {
		if ((rtDocument.retrieve.nDocumentFormat & 1) == 1) {
			byte[] pbyBuffer = rtDocument.GetDocumentBufferVersion3 (nDocNo);

			if (pbyBuffer != null){
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pszFile))) {

					if (ExportAddressHeader (writer) == true) {

						int nOffset = 0;
						int tmp;
						int nBufOffset = 0;
						int nLength;
						int nFldNo;

						while (nOffset < pbyBuffer.length) {
							nFldNo = (int) pbyBuffer [nOffset++];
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

							for (tmp = nLength - 1; tmp > 0; tmp--) {
								nFldNo = rtDocument.retrieve.rtUncompress.pcOrgBuf [nBufOffset++];
								if (nFldNo != 13) writer.write (nFldNo);
								else {
									nFldNo = 32;
									writer.write (nFldNo);
								}
							}
							nBufOffset++; // point to next field in buffer;

							nFldNo = 59;
							writer.write (nFldNo);

						}
						writer.write ("\r\n" );
					}
					else return false;
					writer.close();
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
					int nIdx, tmp, nChar;
					if (ExportAddressHeader (writer) == false) return false;

					nIdx = 0;
					do {
						nDocNo = (int) ((int) rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++]) - 1;
						tmp = nIdx;
						while (rtDocument.retrieve.rtUncompress.pcOrgBuf [nIdx++] != '\0') ;
						if (pnProfile != null && pnProfile[nDocNo] != 1) continue;

						for (nDocNo = nIdx - tmp - 1; nDocNo > 0; nDocNo--) {
							nChar = rtDocument.retrieve.rtUncompress.pcOrgBuf [tmp++];
							if (nChar != 13) writer.write (nChar);
							else {
								nChar = 32;
								writer.write (nChar);
							}
						}

						nChar = 59;
						writer.write (nChar);

					} while (nIdx < rtDocument.retrieve.rtUncompress.nOrgLen);
					writer.write ("\r\n" );
					writer.close();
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

	private boolean ExportAddressHeader (BufferedWriter writer) {
		try {
			if ((nExportFormat & 1) == 1) {
				boolean bWrote = false;
				for (int nCnt = 0; nCnt < rtDocument.nMaxFields; nCnt++) {
					if (pnProfile == null || pnProfile[nCnt] == 1) {
						if (bWrote == true) writer.write (";");
						writer.write (rtDocument.pszFieldName [nCnt].substring(0, rtDocument.pszFieldName [nCnt].length() - 1 ));
						bWrote = true;
					}
				}
				writer.write ("\r\n" );
				return true;
			}
		} catch (IOException e) {
			ClsUtils.Write2ErrLog ("RtvDocFileExport.RtvDocFileExport (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), e.getMessage());
			rtDocument.retrieve.nErrorCode = 24;
			return false;
		}
		return true;
	}


}
