package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers word queries against a paged index of up to four levels and its acc file, writing
 * document hits into RtvBitBuffer work buffers. InitIndex must succeed before any search.
 */
public class RtvIndex
{
  private int       nIdxNext, nSMWCompareMax, nSMWExpandChar;

  private char      chFirst;
  private byte[]    b4, bBitMask;

  private long[]    plAccPosEnd, plAccPosAll, plIdxPosEnd;
  private long      lAccPosFrom, lAccPosTo;

  private String    szUQueryStr;
  private boolean   bExpandQueryStr, bSMWSearchAll;
  private char[]    pchUQueryStr;

  private RandomAccessFile          rafAcc, rafIdx;
  private Hashtable<String, Integer> hashRtvOperators;
  private RtvIdxParser              rtParser;
  private RtvBitBuffer              rtBitBuffer;

  private boolean   bRtvInit, bPartialFound;

  private int       nUQueryStrLen;

  RtvDispatcher                    pRetrieve;
  File                             accFile, idxFile;
  String                           szDefaultOperator;
  short                            nsMaxIndices;
  int                              nCurIdx, nCurIdxLev, pnLevelSize[], ppnLevel[][], nDefaultOperator;
  long                             lCurIdxPos, pplLevelPos[][];
  Vector<String>                   vectorRtvIndexId;

  RtvIndex (RtvDispatcher pRetrieve)
  {
    //-- Initialize BitMask
    this.pRetrieve = pRetrieve;
    // bBitMask[i] selects bit i, counted from the most significant bit.
    bBitMask       = new byte[8];
    bBitMask[0]    = (byte)0x80; bBitMask[1] = 0x40; bBitMask[2] = 0x20; bBitMask[3] = 0x10;
    bBitMask[4]    = 0x08;       bBitMask[5] = 0x04; bBitMask[6] = 0x02; bBitMask[7] = 0x01;
    // chFirst is appended to the upper bound in SearchToIndex when that bound has no '*'.
    chFirst        = (char)0x2f;

    // b4 is shared by every page read. Together with the query fields this means searches on one
    // instance must not overlap.
    b4             = new byte [4];
    nsMaxIndices   = 0;

    bRtvInit       = false;
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Create a RtvIdxParser object, a RtvBitBuffer object and compute some required tables.
//<Input>    pRetrieve->szIndexFile, RtvRetrieve->szDbIniFile
//<Output>   Output error code to the pRetrieve->nErrorCode
//           Return true/false to indicate if initialization process was successful or not.
//<Return>   Return true/false to indicate if initialization process was successful or not.
//
  public boolean InitIndex ()
  {
    RtvFileTool   fileTool = new RtvFileTool ();

    // The index file is read sequentially. The header comes first, then one 40-byte record per
    // index: 4-byte id, 1-byte level size, 3 skipped bytes, four 32-bit last-record counts and
    // four 32-bit level starts. Values not kept must still be read to advance.
    if (fileTool.OpenFile (pRetrieve.szIndexFile, "r") == true)
    {
      //-- Get IndexHeader
      fileTool.Read16Bit2Number (); //-- nVersion
      fileTool.Read16Bit2Number (); //-- nMinCount
      fileTool.Read16Bit2Number (); //-- nMaxCount
      nsMaxIndices = (short)fileTool.Read16Bit2Number (); //-- nMaxIndices
      fileTool.Read32Bit2Number (); //-- nIdxMinPos
      nIdxNext = fileTool.Read32Bit2Number (); //-- nIdxNext

      fileTool.Read32Bit2Number (); //-- nIdxMaxPos

      rtParser      = new RtvIdxParser (this);
      ppnLevel      = new int[4][nsMaxIndices];
      pplLevelPos   = new long [4][nsMaxIndices];
      pnLevelSize   = new int [nsMaxIndices];
      plAccPosEnd   = new long [nsMaxIndices];
      plAccPosAll   = new long [nsMaxIndices];
      plIdxPosEnd   = new long [nsMaxIndices];
      vectorRtvIndexId = new Vector<String> ();

      // An all-documents record holds one bit per document, rounded up to whole 16-bit words; e.g.
      // 1000 documents give 2 * 63 = 126 bytes. The records start at nIdxNext + 4, each followed
      // by 2 more bytes. With nIdxNext 5000, index 0 starts at 5004 and index 1 at 5132.
      int accRecordSize = 2 * (pRetrieve.nMaxDocuments / 16 + 1);

      for (int nIdx = 0; nIdx < nsMaxIndices; nIdx++)
      {
        //-- Get id of every index
        vectorRtvIndexId.insertElementAt (fileTool.Read8Bit2String (4), nIdx);
        //-- Get sizes of indices in different levels
        pnLevelSize[nIdx] = fileTool.Read8Bit2Number ();
        fileTool.SkipNextPos (3);
        //-- Get number of last records in different levels
        ppnLevel[0][nIdx] = fileTool.Read32Bit2Number ();
        ppnLevel[1][nIdx] = fileTool.Read32Bit2Number ();
        ppnLevel[2][nIdx] = fileTool.Read32Bit2Number ();
        ppnLevel[3][nIdx] = fileTool.Read32Bit2Number ();
        //-- Get the start position of every level
        pplLevelPos[0][nIdx] = fileTool.Read32Bit2Number ();
        pplLevelPos[1][nIdx] = fileTool.Read32Bit2Number ();
        pplLevelPos[2][nIdx] = fileTool.Read32Bit2Number ();
        pplLevelPos[3][nIdx] = fileTool.Read32Bit2Number ();
        //-- Count start position of all accurance buffers for every index
        plAccPosAll[nIdx] = nIdxNext + 4 + nIdx * (accRecordSize + 2);
      }

      //-- Load the setups of operators
      hashRtvOperators = new Hashtable<String, Integer> ();

      // Operator names come from the LOGICAL section and are stored upper-cased with codes OR 1,
      // AND 2, NOT 3, TO 4, NEAR 5, NOTALL 6. If two names coincide, the later put wins. AND's
      // name is also the default operator.
      String          szAndStr = RtvFileTool.GetPrivateProfileString ("LOGICAL", "ANDSTR", "AND", pRetrieve.szDbIniFile);
      szDefaultOperator = szAndStr.toUpperCase ();
      nDefaultOperator  = 2;
      hashRtvOperators.put (szAndStr.toUpperCase (), 2);
      String          szOrStr = RtvFileTool.GetPrivateProfileString ("LOGICAL", "ORSTR", "OR", pRetrieve.szDbIniFile);
      hashRtvOperators.put (szOrStr.toUpperCase (), 1);
      String          szNotStr = RtvFileTool.GetPrivateProfileString ("LOGICAL", "NOTSTR", "NOT", pRetrieve.szDbIniFile);
      hashRtvOperators.put (szNotStr.toUpperCase (), 3);
      String          szToStr = RtvFileTool.GetPrivateProfileString ("LOGICAL", "TOSTR", "TO", pRetrieve.szDbIniFile);
      hashRtvOperators.put (szToStr.toUpperCase (), 4);
      String          szNearStr = RtvFileTool.GetPrivateProfileString ("LOGICAL", "NEARSTR", "NEAR", pRetrieve.szDbIniFile);
      hashRtvOperators.put (szNearStr.toUpperCase (), 5);
      String          szNotAllStr = RtvFileTool.GetPrivateProfileString ("LOGICAL", "NOTALLSTR", "NOTALL", pRetrieve.szDbIniFile);
      hashRtvOperators.put (szNotAllStr.toUpperCase (), 6);

      accFile = new File (pRetrieve.szAccFile);
      idxFile = new File (pRetrieve.szIndexFile);
      // rafIdx must be set before GetEndingIndexPosition, which reads pages through it.
      rafIdx  = fileTool.GetRandomAccessFile ();
      // bRtvInit stays false when ending positions cannot be read, and that method sets error 21
      // itself.
      if (GetEndingIndexPosition () == 0)
      {
        //-- Allocate memory for BitBuffer
        rtBitBuffer = new RtvBitBuffer ();
        if (rtBitBuffer.InitBitBuffer (pRetrieve.nMaxDocuments, 50, pRetrieve.szRtvTempPath) == true)
        {
          bRtvInit = true;
        }
        else
        {
          pRetrieve.nErrorCode = 25;
        }
      }

      fileTool.CloseFile ();
    }
    else //-- Index file not found
    {
      pRetrieve.nErrorCode = 4;
    }

    return (bRtvInit);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Call RtvIdxParser.ScanExpression to parse a query string
//<Input>    szPrefixId   prefix id for the index
//           szQueryStr   query string
//           nBufferIndex BitBuffer position where to save search result
//<Output>   Return number of hit documents
//<Return>   Return number of hit documents or -1 on error
//
  public int SearchIndex (String szPrefixId, String szQueryStr, int nBufferIndex)
  {
    // A null prefix keeps the parser's current default prefix.
    if (szPrefixId != null)
    {
      if (vectorRtvIndexId.indexOf (szPrefixId) >= 0)
      {
        rtParser.SetDefaultPrefix (szPrefixId);
      }
      else
      {
        pRetrieve.nErrorCode = 17;
        return (-1);
      }
    }

    try
    {
      // Both files are opened per query and held in the fields that this class's search methods
      // read.
      rafAcc = new RandomAccessFile (accFile, "r");
      try
      {
        rafIdx = new RandomAccessFile (idxFile, "r");
        //-- Scan and process the query string
        int      n = rtParser.ScanExpression (szQueryStr.trim ().toCharArray ());
        // n is the work buffer holding the parsed result. When it is negative, nErrorCode is left
        // as set during parsing.
        if (n >= 0)
        {
          int    nHits = rtBitBuffer.CountBitBuffer (n);
          pRetrieve.rtBitBuffer.CloneBitBuffer (rtBitBuffer, n, nBufferIndex);
          rafAcc.close ();
          rafIdx.close ();
          return (nHits);
        }
        rafIdx.close ();
      }
      catch (IOException ex)
      {
        pRetrieve.nErrorCode = 11;
        ClsUtils.Write2ErrLog ("RtvIndex.SearchIndex (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
      }
      rafAcc.close ();

    }
    catch (IOException ex)
    {
      pRetrieve.nErrorCode = 11;
      ClsUtils.Write2ErrLog ("RtvIndex.SearchIndex (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
    }

    return (-1);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Set default level of index hierarchy using PrefixId
//<Input>    szPrefixId  Prefix id which represents an index e.g. "LEGI"
//<Return>   Return 0 if the PrefixId was accepted or -1 if not.
//
  public int SetDefaultPrefix (String szPrefixId)
  {
    // Vector.indexOf uses equals, so the prefix must match the stored id's case exactly.
    if (vectorRtvIndexId.indexOf (szPrefixId) >= 0)
    {
      rtParser.SetDefaultPrefix (szPrefixId);
      return (0);
    }
    else
    {
      pRetrieve.nErrorCode = 17;
      return (-1);
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Return the indexed level name according to given level
//<Input>    nLevel        level position in index hierachy
//<Return>   Return prefixId of the search index.
//
  public String GetPrefixId (short nLevel)
  {
    // nLevel is a position in the index id list, from 0 to nsMaxIndices - 1.
    if (nLevel >= 0 && nLevel < nsMaxIndices)
    {
      return (vectorRtvIndexId.elementAt (nLevel));
    }
    else
    {
      pRetrieve.nErrorCode = 32;
      return (null);
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Determine if the given PrefixId represents an indexed level or not
//<Input>    szPrefixId  prefix id which represents an index e.g. "LEGI"
//<Return>   Return true if givne PrefixId represents an indexed level or return false if not.
//
  public boolean IsPrefixId (String szPrefixId)
  {
    for (int n = 0; n < nsMaxIndices; n++)
    {
      if (vectorRtvIndexId.elementAt (n).equalsIgnoreCase (szPrefixId) == true)
      {
        return (true);
      }
    }

    return (false);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Return accoring operation code if the given name is a operator
//<Input>    szOperator  operator name which are inputed in query string
//<Return>   If the given name is a operator then return accoring operation code
//           else return 0 which means the given name is not a operator
//
  public int IsOperator (String szOperator)
  {
    Integer nOpAcc;

    // Names of 7 or more chars are never operators, so a configured name longer than 6 chars is
    // never recognised. The lookup is case-insensitive because keys are stored upper-cased.
    if (szOperator.length () < 7)
    {
      if ((nOpAcc = hashRtvOperators.get (szOperator.toUpperCase ())) != null)
      {
        return nOpAcc;
      }
    }

    return (0);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Return the name of the operator which represents by the operation code
//<Input>    nOperatorID  operatorID which represent operator name (value 1...6)
//<Return>   Return the operator name (String) of given operation code or the default operator if not found
//
  public String GetOperator (int nOperatorID)
  {
    String        szHashKey;
    Enumeration<String> enumHashtable = hashRtvOperators.keys ();

    while (enumHashtable.hasMoreElements ())
    {
      szHashKey = enumHashtable.nextElement ();
      // This is a reverse lookup by value. An ID with no name, such as 0, returns the default
      // operator's name.
      if (nOperatorID == hashRtvOperators.get (szHashKey))
      {
        return (szHashKey);
      }
    }

    return (szDefaultOperator);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search the the given query string in RTV index
//<Input>    szPrefixId      index prefix id e.g LEGI
//           szQuerySring    query string
//           nWorkBuffer     WorkBuffer number
//<Return>   Return true if search operation is successful, otherwise return false
//
  public boolean SearchSingleIndex (String szPrefixId, String szQueryStr, int nWorkBuffer)
  {
    if (GetPrefixInfo (szPrefixId) == true)
    {
      //-- Convert query string to double char format and set expand mode flag
      szUQueryStr       = pRetrieve.rtTable.ConvertChar2DoubleChar (szQueryStr.toCharArray ());
      // The flag is set only when ConvertChar2DoubleChar changed the query's length.
      // SearchWholeWord then merges following entries that compare equal.
      bExpandQueryStr   = (szUQueryStr.length () != szQueryStr.length ());
      rtBitBuffer.InitCurrentBitBuffer (nWorkBuffer);

      // A '?' anywhere takes precedence over '*'. Any '*' is then handled inside the pattern
      // matcher.
      if (szUQueryStr.indexOf ('?') != -1) //-- Search mode: search matching word (When contains '?')
      {
        SearchMatchingWordEx (lCurIdxPos, nCurIdxLev, nWorkBuffer);
      }
      else
      {
        int   n = szUQueryStr.indexOf ('*');
        if (n != -1) //-- Search mode: search partial word
        {
          // A leading '*' loads the stored all-documents buffer of the index and ignores the rest
          // of the query.
          if (n == 0) //-- Search mode: search all word
          {
            rtBitBuffer.GetAccAllBuffer (rafIdx, plAccPosAll[nCurIdx], nWorkBuffer);
          }
          else //-- Search mode: search partial word
          {
            // Only the text before the first '*' is looked up. Hits are added only when
            // SearchPartialWord returns 0, so 1 and -1 leave the work buffer as initialised.
            szUQueryStr = szUQueryStr.substring (0, n);
            if (SearchPartialWord (lCurIdxPos, nCurIdxLev) == 0)
            {
              rtBitBuffer.CountAccPage (rafAcc, lAccPosFrom, lAccPosTo, nWorkBuffer);
            }
          }
        }
        else
        {
          n = szUQueryStr.indexOf ('_');
          // '_' followed by digits first copies stored result buffer 0 to 99 into the work buffer.
          // SearchWholeWord below still runs with the full string, underscore included. A lone '_'
          // or any non-digit skips the copy.
          if (n != -1 && n == 0 && szUQueryStr.length () > 1) //-- Search mode: temporary search by given bitbuffer position to clone 
          {
            char[]    pCh = szUQueryStr.substring (1).toCharArray ();
            boolean   bIsAllDigit = true;
            for (int i = 0; i < pCh.length; i++)
            {
              if ('0' > pCh[i] || pCh[i] > '9')
              {
                bIsAllDigit = false;
                break;
              }
            }
            if (bIsAllDigit == true)
            {
              int nClonePos = Integer.valueOf (String.valueOf (pCh)).intValue ();
              if (nClonePos < 0 || nClonePos >= 100)
              {
                pRetrieve.nErrorCode = 20;
                return (false);
              }
              else
              {
                if (rtBitBuffer.CloneBitBuffer (pRetrieve.rtBitBuffer, nClonePos, nWorkBuffer) == false)
                {
                  pRetrieve.nErrorCode = 20;
                  return (false);
                }
              }
            }
          }
          SearchWholeWord (lCurIdxPos, nCurIdxLev, nWorkBuffer);
        }
      }
    }
    else
    {
      pRetrieve.nErrorCode = 17;
      return (false);
    }

    // A true result only means the prefix was known. Errors from the sub-searches are reported
    // through nErrorCode.
    return (true);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search words between query strings
//<Input>    szPrefixId      index prefix id e.g LEGI
//           szQuerySringA   first query string
//           szQuerySringB   second query string
//           nWorkBuffer     WorkBuffer number
//<Return>   Return true if search operation is successful, otherwise return false
//
  public boolean SearchToIndex (String szPrefixId, String szQueryStrA, String szQueryStrB, int nWorkBuffer)
  {
    long   lStart;

    // The range runs from A's start to B's end position. A is cut at a '*' after its first char. A
    // leading '*' starts at the index's first entry, and A without '*' is looked up as a prefix.
    // The results of SearchPartialWord are not checked here.
    if (GetPrefixInfo (szPrefixId) == true)
    {
      szUQueryStr = pRetrieve.rtTable.ConvertChar2DoubleChar (szQueryStrA.toCharArray ());
      int   n = szUQueryStr.indexOf ('*');
      if (n > 0)
      {
        szUQueryStr = szUQueryStr.substring (0, n);
        SearchPartialWord (lCurIdxPos, nCurIdxLev);
        lStart      = lAccPosFrom;
      }
      else if (n == 0)
      {
        lStart      = GetFirstPosition ();
      }
      else
      {
        SearchPartialWord (lCurIdxPos, nCurIdxLev);
        lStart      = lAccPosFrom;
      }

      szUQueryStr = pRetrieve.rtTable.ConvertChar2DoubleChar (szQueryStrB.toCharArray ());
      n = szUQueryStr.indexOf ('*');
      rtBitBuffer.InitCurrentBitBuffer (nWorkBuffer);
      if (n == 0)
      {
        rtBitBuffer.CountAccPage (rafAcc, lStart, plAccPosEnd[nCurIdx], nWorkBuffer);
      }
      else
      {
        if (n > 0)
        {
          szUQueryStr = szUQueryStr.substring (0, n);
          SearchPartialWord (lCurIdxPos, nCurIdxLev);
        }
        else
        {
          // Without '*', B gets chFirst appended before the prefix lookup, and the range ends at
          // the end position that lookup returns.
          szUQueryStr += chFirst;
          SearchPartialWord (lCurIdxPos, nCurIdxLev);
        }
        rtBitBuffer.CountAccPage (rafAcc, lStart, lAccPosTo, nWorkBuffer);
      }
    }
    else
    {
      pRetrieve.nErrorCode = 17;
      return (false);
    }

    return (true);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Check if search words in the documents are "NEAR" to each other
//<Input>    nWorkBuffer     WorkBuffer number
//           szQuerySringA   first query string
//           szQuerySringB   second query string
//<Return>   Return true if search operation is successful, otherwise return false
//
  public boolean SearchNearIndex (int nWorkBuffer, String szQueryStrA, String szQueryStrB)
  {
    short   nPos;
    int     nHits, nCount;
    boolean bResult;

    // Only documents already in nWorkBuffer are checked. A negative buffer position or an empty
    // buffer returns false without an error code.
    if ((nPos = rtBitBuffer.GetBitSetPos (nWorkBuffer)) >= 0)
    {
      if ((nHits = rtBitBuffer.CountBitBuffer (nWorkBuffer)) > 0)
      {
        // NEAR means the words appear in one field exactly as A, a space, B and a space, compared
        // in upper case. E.g. foo and bar search for "FOO BAR ". Because of the trailing space, a
        // field that ends right after B does not match.
        szUQueryStr = szQueryStrA.toUpperCase () + " " + szQueryStrB.toUpperCase () + " ";

        if (rtBitBuffer.GetBitBufferMode () == true) //-- Bitwise is stored externaly
        {
          String   szExternBitwiseFile = RtvFileTool.CreateExternTempFile (pRetrieve.szRtvTempPath, ".docset");
          
          if (szExternBitwiseFile != null)
          {
            // In external mode the hit list is a file of 3-byte little-endian document IDs, e.g.
            // 10 27 00 is 10000. IDs that pass IsNearDocument are copied to a second file named
            // with "1" appended.
            if ((pRetrieve.nErrorCode = rtBitBuffer.CreateExternHitPoints (szExternBitwiseFile, nWorkBuffer)) 
                == 0)
            {
              try
              {
                String   szExternBitwise2File = szExternBitwiseFile + "1";
                RandomAccessFile   rafExternBitwise;
                RandomAccessFile   rafExternBitwise2;

                bResult = true;
                rafExternBitwise = new RandomAccessFile (szExternBitwiseFile, "r");
                rafExternBitwise2= new RandomAccessFile (szExternBitwise2File, "rw");
                nCount = 0;
                byte []    pTemp = new byte[3];
                for (int n = 0; n < nHits; n++)
                {
                  rafExternBitwise.seek (n * 3);
                  if (rafExternBitwise.read (pTemp) == 3)
                  {
                    int nDocID = ((pTemp[2] & 0xff) << 16) + 
                                   ((pTemp[1] & 0xff) << 8) + 
                                     (pTemp[0] & 0xff);
                    if (IsNearDocument (nDocID) == true)
                    {
                      rafExternBitwise2.write (pTemp);
                      nCount ++;
                    }
                  }
                  else
                  {
                    bResult = false;
                    break;
                  }
                }

                rafExternBitwise.close ();
                rafExternBitwise2.close ();
                if (bResult == true)
                {
                  // The second file is deleted as soon as this call returns, so the buffer must
                  // have taken over its contents by then.
                  rtBitBuffer.SetExternBitwise (nWorkBuffer, szExternBitwise2File, nCount);
                  (new File (szExternBitwise2File)).delete ();
                  return (true);
                }
                else
                {
                  pRetrieve.nErrorCode = 26;
                  return (false);
                }
              }
              catch (IOException ex)
              {
                ClsUtils.Write2ErrLog ("RtvIndex.SearchNearIndex (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
                pRetrieve.nErrorCode = 26;
                return (false);
              }
            }
            else
            {
              return (false);
            }
          }
          else
          {
            return (false);
          }
        }
        else
        {
          // In memory, bits run from the most significant bit down, so bit 0x80 of byte n is
          // document n * 8. E.g. byte 2 = 0x41 gives documents 17 and 23. pnDocPoints is sized by
          // nHits, so the set bits must not outnumber that count.
          byte []  pnBitBuffer = rtBitBuffer.GetBitBuffer (nPos);
          short[]  pnDocPoints = new short [nHits];
          short[]  pnResult    = new  short [nHits];
          int      m, k = 0, j = 0;

          //-- Get hit points into pnDocPoints[] from bitbuffer
          for (int n = 0; n < rtBitBuffer.nMaxSize; n++)
          {
            m = n * 8;
            if ((pnBitBuffer[n] & 0x80) == 0x80)
            {
              pnDocPoints[k++] = (short)m;
            }
            if ((pnBitBuffer[n] & 0x40) == 0x40)
            {
              pnDocPoints[k++] = (short)(m+1);
            }
            if ((pnBitBuffer[n] & 0x20) == 0x20)
            {
              pnDocPoints[k++] = (short)(m+2);
            }
            if ((pnBitBuffer[n] & 0x10) == 0x10)
            {
              pnDocPoints[k++] = (short)(m+3);
            }
            if ((pnBitBuffer[n] & 0x08) == 0x08)
            {
              pnDocPoints[k++] = (short)(m+4);
            }
            if ((pnBitBuffer[n] & 0x04) == 0x04)
            {
              pnDocPoints[k++] = (short)(m+5);
            }
            if ((pnBitBuffer[n] & 0x02) == 0x02)
            {
              pnDocPoints[k++] = (short)(m+6);
            }
            if ((pnBitBuffer[n] & 0x01) == 0x01)
            {
              pnDocPoints[k++] = (short)(m+7);
            }
          }

          //-- Compare hit points with real data
          for (int n = 0; n < nHits; n++)
          {
            if (IsNearDocument (pnDocPoints[n]) == true)
            {
              pnResult[j++] = pnDocPoints[n];
            }
          }

          rtBitBuffer.SetBitwiseList (nWorkBuffer, pnResult, j);
          return (true);
        }
      }
    }

    return (false);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Find a approprite function to get solution from bitbuffer with given bitbuffer positions
//<Input>    nBufferIndex1       first bitbuffer position
//           nBufferIndex2       second bitbuffer position
//           nCondition          operator condition
//<Output>   The result of both bitbuffers is merged by RtvBitBuffer
//
  public void GetBitwiseSolution (int nBufferIndex1, int nBufferIndex2, int nCondition)
  {
    // NOT and NOTALL ignore nBufferIndex2. TO, NEAR and unknown codes fall back to OR here.
    switch (nCondition)
    {
      case 1: //-- OR
           rtBitBuffer.SetBitwiseOr (nBufferIndex1, nBufferIndex2); 
           break;
      case 2: //-- AND
           rtBitBuffer.SetBitwiseAnd (nBufferIndex1, nBufferIndex2); 
           break;
      // NOT overwrites buffer 49 with all documents of the current index, nCurIdx from the last
      // GetPrefixInfo, and XORs it into the first buffer. No result may be kept in buffer 49.
      case 3: //-- NOT
           rtBitBuffer.InitCurrentBitBuffer (49);
           rtBitBuffer.GetAccAllBuffer (rafIdx, plAccPosAll[nCurIdx], 49);
           rtBitBuffer.SetBitwiseXOr (nBufferIndex1, 49); 
           break;
      case 6: //-- NOTALL
           rtBitBuffer.SetBitwiseXOr (nBufferIndex1); 
           break;
      default:
           rtBitBuffer.SetBitwiseOr (nBufferIndex1, nBufferIndex2); 
           break;
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search a part of a word using szUQueryStr
//
  private int SearchPartialWord (long nPos, int nLevel)
  {
    // This returns 0 when some entry equals or starts with szUQueryStr, 1 when a positive start
    // was found without such an entry, and -1 when the start is 0 or less. lAccPosTo is written
    // only on the positive path, so after -1 it keeps an earlier value.
    nUQueryStrLen  = szUQueryStr.length ();
    pchUQueryStr   = szUQueryStr.toCharArray ();
    bPartialFound  = false;

    if ((lAccPosFrom = GetAccPagePositionBegin (nPos, nLevel, -1)) > 0 )//-- Begin position of acc page
    {
      lAccPosTo = GetAccPagePositionEnd (nPos, nLevel, -1); //-- End position of acc page
      // An end before the start is clamped so the range is empty rather than reversed.
      if (lAccPosFrom > lAccPosTo)
      {
        lAccPosFrom = lAccPosTo;
      }
      if (bPartialFound)
      {
        return (0); //-- Partial Word Found (means really partial search)
      }
      else
      {
        return (1); //-- Partial Word Found (means given szUQueryStr is a whole word)
      }
    }

    return (-1);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search the whole word using szUQueryStr
//
  private void SearchWholeWord (long nPos, int nLevel, int nWorkBuffer)
  {
    int      nLength, n, m, k, j, i, nTextLen;
    int      nCompare, nPrevPos, nEntry, nPrevEntry;
    long     lAccPos, lAccPosEnd;

    nUQueryStrLen = szUQueryStr.length ();
    pchUQueryStr  = szUQueryStr.toCharArray ();

    try
    {
      while (true)
      {
        rafIdx.seek (nPos);
        // nPos is reset to -1 so that, after the scan, -1 means no entry chose the next page.
        nPos = -1;
        if (rafIdx.read (b4) != 4)
        {
          break;
        }
        // The body length is the 16-bit little-endian value in header bytes 0-1, so one page holds
        // at most 65535 bytes.
        nLength = (b4[1] & 0xff) << 8;
        nLength = (b4[0] & 0xff) + nLength;
        byte[]    pnTemp = new byte[nLength];
        char[]    pch = new char[nLength];
        if (rafIdx.read (pnTemp) != nLength)
        {
          pRetrieve.nErrorCode = 13;
          return;
        }

        // Each entry is 7 header bytes followed by NUL-terminated text. Bytes 0-2 hold a 24-bit
        // little-endian bit length. Bytes 3-6 hold a 32-bit little-endian position: an acc
        // position at level 1, a child page position above it. E.g. 05 00 00 00 10 00 00 'A' 'B'
        // 00 is text AB with bit length 5 and position 4096, and the next entry starts 10 bytes
        // later.
        nPrevPos = -1;
        nEntry   = -1;
        i        = 0;
        //-- Seach index
        while (i < nLength)
        {
          nPrevEntry = nEntry; //-- Position integer of the previous index
          // nEntry points at this entry's 4-byte position field, three bytes past its start.
          nEntry     = i + 3;
          i += 7; 
          m = i;   //-- Save start position of szText in index
          j = 0;
          while (pnTemp[i] != 0) //-- Got szText of current index
          {
            pch[j++] = (char)pnTemp[i++];
          }
          //-- For save memory, we do not care about new char[] and string objects in this loop
          char[]  chTText = new char[j << 1];
          nTextLen = pRetrieve.rtTable.ConvertChar2DoubleChar (pch, j, chTText);
          nCompare = CompareTo (chTText, pchUQueryStr, nTextLen, nUQueryStrLen);
          // Entries are sorted ascending, so the first entry greater than the query ends the scan.
          // Above level 1 the search descends through the preceding smaller entry's pointer, or
          // through this entry's pointer when it is the page's first.
          if (nCompare > 0)
          {
            if (nLevel > 1)
            {
              if (nPrevPos > 0)
              {
                nPos  = (pnTemp[nPrevPos+3] & 0xff) << 24;
                nPos |= ((pnTemp[nPrevPos+2] & 0xff) << 16) + ((pnTemp[nPrevPos+1] & 0xff) << 8);
                nPos  = (pnTemp[nPrevPos] & 0xff) + nPos;
              }
              else
              {
                m -= 4;
                nPos  = (pnTemp[m + 3] & 0xff) << 24;
                nPos |= ((pnTemp[m + 2] & 0xff) << 16) + ((pnTemp[m + 1] & 0xff) << 8);
                nPos  = (pnTemp[m] & 0xff) + nPos;
              }
            }
            break; //-- Quit the loop
          }
          else if (nCompare < 0)
          {
            if (nLevel > 1)
            {
              nPrevPos = m - 4; //-- Go to previous index, it means m is start position of szText, so minus 4 byte
            }
            i++; //-- Set to next segment of bytes
            continue;
          }

          // An equal entry at level 1 yields the hit list: bit length k and acc position, read
          // from the header 7 bytes before the text.
          if (nLevel == 1) //-- Level is index level
          {
            m -= 7;
            k  = (pnTemp[m+2] & 0xff) << 16;
            k |= (pnTemp[m+1] & 0xff) << 8;
            k  = (pnTemp[m] & 0xff) + k; //-- k equals bitlength
            m += 3;
            lAccPos  = (pnTemp[m+3] & 0xff) << 24;
            lAccPos |= ((pnTemp[m+2] & 0xff) << 16) + ((pnTemp[m+1] & 0xff) << 8);
            lAccPos  = (pnTemp[m] & 0xff) + lAccPos;

            //-- Set expand mode to combine bitwise
            if (bExpandQueryStr == true)
            {
              // j counts the following entries read, including the one that stops the scan. i + 8
              // steps over the current NUL and the next 7-byte header to reach the next text. A
              // later entry stops the scan when it compares unequal or its raw text is longer than
              // the converted query.
              j = 0;
              //-- Check the subwords for possible combination
              while (nCompare == 0 && i + 8 < nLength)
              {
                j ++;
                i += 8;
                m = i;
                n = 0;
                while (pnTemp[i] != 0) //-- Got szText of current index
                {
                  pch[n++] = (char)pnTemp[i++];
                }
                chTText = new char[n << 1];
                pRetrieve.rtTable.ConvertChar2DoubleChar (pch, n, chTText);
                nCompare = CompareTo (chTText, pchUQueryStr, nTextLen, nUQueryStrLen);
                if (nCompare != 0 || n > nUQueryStrLen)
                {
                  break;
                }
              }
              // j > 1 means at least one further entry compared equal. The range then runs from
              // the first match's acc position to the acc position of the entry that stopped the
              // scan, and all its hits are added in one call.
              if (j > 1)
              {
                m -= 4; //-- Go to the integer of lAccPosEnd
                lAccPosEnd  = (pnTemp[m + 3] & 0xff) << 24;
                lAccPosEnd |= ((pnTemp[m + 2] & 0xff) << 16) + ((pnTemp[m + 1] & 0xff) << 8);
                lAccPosEnd  = (pnTemp[m] & 0xff) + lAccPosEnd;
                //-- Add all bitwise to bitbuffer which are found until lAccPosEnd
                rtBitBuffer.CountAccPage (rafAcc, lAccPos, lAccPosEnd, nWorkBuffer);
                break;
              }
              //-- No combination managed, proceed as normal search
            }

            rtBitBuffer.GetAccBuffer (rafAcc, lAccPos, k, nWorkBuffer);
            break;
          }
          else if (nLevel == 2 && nPrevEntry >= 0)
          {
            // On an exact match at level 2, the preceding entry's child is searched at level 1
            // first. The code below then also walks this entry's child, so both pages are checked.
            lAccPos  = (pnTemp[nPrevEntry+3] & 0xff) << 24;
            lAccPos |= ((pnTemp[nPrevEntry+2] & 0xff) << 16) + ((pnTemp[nPrevEntry+1] & 0xff) << 8);
            lAccPos  = (pnTemp[nPrevEntry] & 0xff) + lAccPos;
            SearchWholeWord (lAccPos, 1, nWorkBuffer);
          }

          //-- Learn the next level of IDX position
          m -= 4; //-- Go to the integer of lAccPos
          nPos  = (pnTemp[m + 3] & 0xff) << 24;
          nPos |= ((pnTemp[m + 2] & 0xff) << 16) + ((pnTemp[m + 1] & 0xff) << 8);
          nPos  = (pnTemp[m] & 0xff) + nPos;
          break;
        }
        // nPos is still -1 only when no entry was greater. Above level 1 the last smaller entry's
        // pointer is then followed.
        if (nPos < 0 && nLevel > 1)
        {
          nPos  = (pnTemp[nPrevPos + 3] & 0xff) << 24;
          nPos |= ((pnTemp[nPrevPos + 2] & 0xff) << 16) + ((pnTemp[nPrevPos + 1] & 0xff) << 8);
          nPos  = (pnTemp[nPrevPos] & 0xff) + nPos;
        }

        // Each pass goes down one level and the method returns after the level-1 page. A word
        // absent there leaves the work buffer as it was.
        if (--nLevel <= 0)
        {
          return;
        }
      }
      // This is reached only when a 4-byte page header could not be read.
      pRetrieve.nErrorCode = 13;
    }
    catch (IOException ex)
    {
      ClsUtils.Write2ErrLog ("RtvIndex.SearchWholeWord (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ()
                         + " by " + pRetrieve.szIndexFile + ": " + szUQueryStr);
      pRetrieve.nErrorCode = 13;
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search matching word using szUQueryStr
//
  private void SearchMatchingWordEx (long nPos, int nLevel, int nWorkBuffer)
  {
    nUQueryStrLen = szUQueryStr.length ();
    pchUQueryStr  = szUQueryStr.toCharArray ();
    // nSMWCompareMax is the index of the first '?', so only the literal part before it steers the
    // descent; e.g. HA?S gives 2 with one '?'. A leading '?' gives 0, which makes every entry
    // compare equal, so the whole tree is walked. This method is only reached with a '?' in the
    // query, so the value never stays -1.
    nSMWCompareMax      = -1;
    nSMWExpandChar      = 0;
    bSMWSearchAll       = false;
    for (int i = 0; i < nUQueryStrLen; i++)
    {
      if (pchUQueryStr[i] == '?')
      {
        if (nSMWCompareMax < 0)
        {
          nSMWCompareMax = i;
        }
        nSMWExpandChar ++;
      }
      if (pchUQueryStr[i] == '*')
      {
        bSMWSearchAll = true;
      }
    }

    SearchMatchingWordSubEx (nPos, nLevel, nWorkBuffer);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search matching word using szUQueryStr
//
  private void SearchMatchingWordSubEx (long nPos, int nLevel, int nWorkBuffer)
  {
    // Unlike SearchWholeWord, this scans every entry of a page and may descend into several
    // children. bGone records that some child was already searched from this page.
    int      n, m, j, k, i, a, nTextLen, nCompare;
    int      nPrevPos;
    long     lAccPos;
    boolean  bMatch, bGone;

    try
    {
      rafIdx.seek (nPos);
      if (rafIdx.read (b4) == 4)
      {
        n = (b4[1] & 0xff) << 8;
        n = (b4[0] & 0xff) + n;
        byte[]    pnTemp = new byte[n];
        char[]    pch = new char[n];
        if (rafIdx.read (pnTemp) == n)
        {
          char[]    pchTText = null;

          bGone = false;
          nPrevPos = -1;
          try
          {
            //-- Seach index
            for (i = 0; i < n; i++)
            {
              i += 7; 
              m = i;   //-- Save start position of szText in index
              j = 0;
              while (pnTemp[i] != 0) //-- Got szText of current index
              {
                pch[j++] = (char)pnTemp[i++];
              }
              //-- For save memory, we do not care about new char[] and string objects in this loop
              pchTText = new char[j << 1];
              nTextLen = pRetrieve.rtTable.ConvertChar2DoubleChar (pch, j, pchTText);
              //-- Compare current index string to szUQueryStr
              if (nTextLen > nSMWCompareMax)
              {
                nCompare = CompareTo (pchTText, pchUQueryStr, nSMWCompareMax);
              }
              else //-- nTextLen <= nSMWCompareMax
              {
                nCompare = CompareTo (pchTText, pchUQueryStr, nTextLen);
                if (nCompare == 0 && nTextLen != nSMWCompareMax)
                {
                  nCompare = -1;
                }
              }
              //-- Check the next level or seek the bitbuffer
              if (nCompare == 0)
              {
                if (nLevel == 1) //-- Level is index level
                {
                  // This is the length window. Without '*', the raw text may not be longer than
                  // the pattern and the converted text may not be shorter. With '*', both only
                  // need at least two chars fewer than the pattern.
                  if (j <= nUQueryStrLen && nUQueryStrLen <= nTextLen 
                   || bSMWSearchAll && j >= nUQueryStrLen-2 && nUQueryStrLen-2 <= nTextLen)
                  {
                    bMatch = true;
                    // When the raw length equals the pattern's, raw chars are compared. '?'
                    // matches any char, and a mismatch at a '*' accepts the rest of the text.
                    if (j == nUQueryStrLen) //-- szText.length == szUQueryStr.length
                    {
                      for (a = 0; a < nUQueryStrLen; a++)
                      {
                        if (pchUQueryStr[a] != '?' && pchUQueryStr[a] != pch[a])
                        {
                          if (pchUQueryStr[a] != '*')
                          {
                            bMatch = false;
                          }
                          break;
                        }
                      }
                    }
                    else if (!bSMWSearchAll && nTextLen == nUQueryStrLen)
                    {
                      for (a = 0; a < nTextLen; a++)
                      {
                        if (pchUQueryStr[a] != '?' && pchUQueryStr[a] != pchTText[a])
                        {
                          if (pchUQueryStr[a] != '*')
                          {
                            bMatch = false;
                          }
                          break;
                        }
                      }
                    }
                    else
                    {
                      a = 0; //-- For Pattern
                      for (k = 0; k < nTextLen && a < nUQueryStrLen; a++, k++)
                      {
                        if (pchUQueryStr[a] != '?')
                        {
                          if (pchUQueryStr[a] != pchTText[k])
                          {
                            if (pchUQueryStr[a] != '*')
                            {
                              bMatch = false;
                            }
                            break;
                          }
                        }
                        else
                        {
                          // A '?' may consume two converted chars when they are A, O or U followed
                          // by E and the pattern does not itself continue with E. E.g. B?R matches
                          // a 3-char entry whose converted text is BAER. The skip is refused when
                          // the text is not longer than the pattern length minus one.
                          if ((a+1 >= nUQueryStrLen || pchUQueryStr[a+1] != 'E') && k+1 < nTextLen && pchTText[k+1] == 'E' && 
                              (pchTText[k] == 'A' || pchTText[k] == 'O' || pchTText[k] == 'U'))
                          {
                            if (nTextLen > nUQueryStrLen-1)
                            {
                              k++;
                            }
                            else
                            {
                              bMatch = false;
                              break;
                            }
                          }
                        }
                      }
                      //-- Check word length
                      if (bMatch == true && nTextLen < nUQueryStrLen && pchUQueryStr[a] != '*')
                      {
                        bMatch = false;
                      }
                    }

                    if (bMatch == true) //-- Word got and matched
                    {
                      m -= 7;
                      k  = (pnTemp[m+2] & 0xff) << 16;
                      k |= (pnTemp[m+1] & 0xff) << 8;
                      k  = (pnTemp[m] & 0xff) + k; //-- k equals bitlength
                      m += 3;
                      lAccPos  = (pnTemp[m+3] & 0xff) << 24;
                      lAccPos |= ((pnTemp[m+2] & 0xff) << 16) + ((pnTemp[m+1] & 0xff) << 8);
                      lAccPos  = (pnTemp[m] & 0xff) + lAccPos;
                      rtBitBuffer.GetAccBuffer (rafAcc, lAccPos, k, nWorkBuffer);
                    }
                  }
                }
                else
                {
                  // Above level 1, an equal entry sends the search into the preceding smaller
                  // entry's child and then into its own child. The scan goes on afterwards,
                  // because later entries may match too.
                  if (nPrevPos > 0)
                  {
                    nPos  = (pnTemp[nPrevPos+3] & 0xff) << 24;
                    nPos |= ((pnTemp[nPrevPos+2] & 0xff) << 16) + ((pnTemp[nPrevPos+1] & 0xff) << 8);
                    nPos  = (pnTemp[nPrevPos] & 0xff) + nPos;
                    SearchMatchingWordSubEx (nPos, nLevel-1, nWorkBuffer);
                  }

                  m -= 4; //-- Go to the integer of lAccPos
                  nPos  = (pnTemp[m + 3] & 0xff) << 24;
                  nPos |= ((pnTemp[m + 2] & 0xff) << 16) + ((pnTemp[m + 1] & 0xff) << 8);
                  nPos  = (pnTemp[m] & 0xff) + nPos;
                  SearchMatchingWordSubEx (nPos, nLevel-1, nWorkBuffer);
                  bGone = true;
                }
              }
              else if (nCompare > 0) 
              {
                if (nLevel > 1)
                {
                  if (nPrevPos > 0)
                  {
                    nPos  = (pnTemp[nPrevPos+3] & 0xff) << 24;
                    nPos |= ((pnTemp[nPrevPos+2] & 0xff) << 16) + ((pnTemp[nPrevPos+1] & 0xff) << 8);
                    nPos  = (pnTemp[nPrevPos] & 0xff) + nPos;
                  }
                  else
                  {
                    m -= 4;
                    nPos  = (pnTemp[m + 3] & 0xff) << 24;
                    nPos |= ((pnTemp[m + 2] & 0xff) << 16) + ((pnTemp[m + 1] & 0xff) << 8);
                    nPos  = (pnTemp[m] & 0xff) + nPos;
                  }
                  SearchMatchingWordSubEx (nPos, nLevel-1, nWorkBuffer);
                  bGone = true;
                }
                // Entries are sorted, so nothing after a greater entry can match the literal
                // prefix.
                break;
              }
              else
              {
                if (nLevel > 1)
                {
                  nPrevPos = m - 4; //-- Go to previous index, it means m is start position of szText, so minus 4 byte
                }
              }
            }

            //--Got index position
            if (bGone == false && nLevel > 1 && nPrevPos > 0)
            {
              // If every entry was smaller, the last one's child is the only page that can hold
              // matches.
              nPos  = (pnTemp[nPrevPos + 3] & 0xff) << 24;
              nPos |= ((pnTemp[nPrevPos + 2] & 0xff) << 16) + ((pnTemp[nPrevPos + 1] & 0xff) << 8);
              nPos  = (pnTemp[nPrevPos] & 0xff) + nPos;
              SearchMatchingWordSubEx (nPos, nLevel-1, nWorkBuffer); //-- Learn the next level of IDX position
            }
          }
          catch (ArrayIndexOutOfBoundsException ex)
          {
            ClsUtils.Write2ErrLog ("RtvIndex.SearchMatchingWord (ArrayIndexOutOfBoundsException)", 
                              PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
            // Running past the page is reported as 27. Hits added before that stay in the work
            // buffer.
            pRetrieve.nErrorCode = 27;
          }
        }
        else
        {
          pRetrieve.nErrorCode = 13;
        }
      }
      else
      {
        pRetrieve.nErrorCode = 13;
      }
    }
    catch (IOException ex)
    {
      ClsUtils.Write2ErrLog ("RtvIndex.SearchMatchingWord (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
      pRetrieve.nErrorCode = 13;
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Get the beginning position for acc string
//
  private long GetAccPagePositionBegin (long nPos, int nLevel, long lAccPos)
  {
    // This returns the acc position where entries equal to or starting with szUQueryStr begin.
    // lAccPos is -1 or a fallback returned when the page holds no match. A stored position of 0 is
    // read as "no previous entry".
    int        n, j, k, nCompare;
    long       lAccPosCur, lAccPosPrev, lResult;

    try
    {
      lAccPosCur    = 0;
      rafIdx.seek (nPos);
      // A page starts with a 4-byte header. Bytes 0-1 are this page's body length, little-endian.
      // Bytes 2-3 are used as the body length of the page lying just before it.
      if (rafIdx.read (b4) == 4)
      {
        n = (b4[1] & 0xff) << 8;
        n = (b4[0] & 0xff) + n;
        j = (b4[3] & 0xff) << 8;
        j = (b4[2] & 0xff) + j;
        byte[]    pnTemp = new byte[n];
        if (rafIdx.read (pnTemp) == n)
        {
          char[]   pT = new char[n];
          char[]   text;

          for (int i = 0; i < n; i++)
          {
            lAccPosPrev = lAccPosCur;
            i += 3;
            lAccPosCur  = (pnTemp[i+3] & 0xff) << 24;
            lAccPosCur |= ((pnTemp[i+2] & 0xff) << 16) + ((pnTemp[i+1] & 0xff) << 8);
            lAccPosCur  = (pnTemp[i] & 0xff) + lAccPosCur;
            i += 4;
            k = 0;
            while (pnTemp[i] != 0) //-- Got szText of current index
            {
              pT[k++] = (char)pnTemp[i++];
            }
            //-- Compare current index string to szUQueryStr
            text = new char[k << 1];
            k = pRetrieve.rtTable.ConvertChar2DoubleChar (pT, k, text);
            // Longer entries are compared on the query's length only, so ABC matches query AB.
            // Shorter entries must equal the query in full, otherwise they count as smaller, e.g.
            // A against AB.
            if (k > nUQueryStrLen)
            {
              nCompare = CompareTo (text, pchUQueryStr, nUQueryStrLen);
            }
            else //-- k <= nUQueryStrLen
            {
              nCompare = CompareTo (text, pchUQueryStr, k);
              if (nCompare == 0 && k != nUQueryStrLen)
              {
                nCompare = -1;
              }
            }

            if (nCompare == 0)
            {
              bPartialFound = true;
              if (lAccPosPrev == 0)
              {
                // Stepping back one page happens only at level 1, only when a preceding page
                // exists (j != 0), and only when a fallback was passed in. Pages of a level lie
                // back to back, so the preceding page starts at nPos - j - 4. E.g. a page at 8000
                // with j = 500 steps back to 7496. The current entry's position is passed on as
                // the fallback in case that page holds no match.
                if (nLevel == 1 && j != 0 && lAccPos != -1)
                {
                  //-- Match at the first index of the page: continue in the previous page
                  return (GetAccPagePositionBegin (nPos - j - 4, nLevel, lAccPosCur));
                }
                else if (nLevel == 1)
                {
                  return (lAccPosCur);
                }
                else
                {
                  return (GetAccPagePositionBegin (lAccPosCur, nLevel-1, -1));
                }
              }
              else
              {
                if (nLevel == 1) //-- Level is Idx level
                {
                  return (lAccPosCur);
                }
                else if (nLevel == 2)
                {
                  // At level 2 the preceding child is tried first, with this entry as fallback.
                  // Getting the fallback back means that page had no match, so the search goes
                  // into this entry's own child.
                  lResult = GetAccPagePositionBegin (lAccPosPrev, nLevel-1, lAccPosCur);
                  if (lResult != lAccPosCur)
                  {
                    return (lResult);
                  }
                  return (GetAccPagePositionBegin (lAccPosCur, nLevel-1, -1));
                }
                else //-- Level > 2: go learn further for index position
                {
                  return (GetAccPagePositionBegin (lAccPosPrev, nLevel-1, lAccPosCur));
                }
              }
            }
            else if (nCompare > 0)
            {
              // For the first greater entry, higher levels descend via the previous entry. A first
              // entry, or level 1, returns this entry's stored position.
              if (lAccPosPrev != 0 && nLevel != 1)
              {
                return (GetAccPagePositionBegin (lAccPosPrev, nLevel-1, -1));
              }
              return (lAccPosCur);
            }
          }
          // No entry was equal or greater. Higher levels continue in the fallback page or the last
          // entry's child. Level 1 returns the fallback, or the index end when there is none.
          if (nLevel != 1)
          {
            if (lAccPos != -1)
            {
              return (GetAccPagePositionBegin (lAccPos, nLevel, -1));
            }
            return (GetAccPagePositionBegin (lAccPosCur, nLevel-1, -1));
          }
          if (lAccPos != -1)
          {
            return (lAccPos);
          }
          return (plAccPosEnd[nCurIdx]);
        }
        else
        {
          pRetrieve.nErrorCode = 13;
        }
      }
      else
      {
        pRetrieve.nErrorCode = 13;
      }
    }
    catch (IOException ex)
    {
      ClsUtils.Write2ErrLog ("RtvIndex.GetAccPagePositionBegin (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
      pRetrieve.nErrorCode = 13;
    }

    return (lAccPos);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Get the ending position for acc string
//<Input>    nPos           index page position
//           nLevel         search where
//           lAccPos        position to continue with, or -1
//<Return>   Return ending position for acc string or -1 on error
//
  private long GetAccPagePositionEnd (long nPos, int nLevel, long lAccPos)
  {
    // This returns the acc position of the first entry greater than the prefix, which is the
    // exclusive end of the range. Entries starting with the prefix are not greater and stay
    // inside. lAccPos is -1 or the page to continue in at the same level. The method returns -1 on
    // read errors.
    int         n, k, nCompare;
    long        lAccPosCur, lAccPosPrev;

    try
    {
      lAccPosCur     = 0;
      rafIdx.seek (nPos);
      if (rafIdx.read (b4) == 4)
      {
        n = (b4[1] & 0xff) << 8;
        n = (b4[0] & 0xff) + n;
        byte[]    pnTemp = new byte[n];
        if (rafIdx.read (pnTemp) == n)
        {
          char[]   pT = new char[n];
          char[]   text;
          
          for (int i = 0; i < n; i++)
          {
            lAccPosPrev = lAccPosCur;
            i += 3;
            lAccPosCur  = (pnTemp[i+3] & 0xff) << 24;
            lAccPosCur |= ((pnTemp[i+2] & 0xff) << 16) + ((pnTemp[i+1] & 0xff) << 8);
            lAccPosCur  = (pnTemp[i] & 0xff) + lAccPosCur;
            i += 4;
            //-- get szText of current index
            k = 0;
            while (pnTemp[i] != 0)
            {
              pT[k++] = (char)pnTemp[i++];
            }
            //-- Compare current index string to szUQueryStr
            text = new char[k << 1];
            k = pRetrieve.rtTable.ConvertChar2DoubleChar (pT, k, text);
            if (k > nUQueryStrLen)
            {
              nCompare = CompareTo (text, pchUQueryStr, nUQueryStrLen);
            }
            else //-- k <= nUQueryStrLen
            {
              nCompare = CompareTo (text, pchUQueryStr, k);
              if (nCompare == 0 && k != nUQueryStrLen)
              {
                nCompare = -1;
              }
            }

            if (nCompare > 0)
            {
              if (nLevel == 1) //-- szIndex has been reached
              {
                return (lAccPosCur);
              }
              else
              {
                // The search descends via the preceding entry, with this entry as the page to
                // continue in. For the first entry, its own child serves as both.
                if (lAccPosPrev != 0)
                {
                  return (GetAccPagePositionEnd (lAccPosPrev, nLevel-1, lAccPosCur));
                }
                else
                {
                  return (GetAccPagePositionEnd (lAccPosCur, nLevel-1, lAccPosCur));
                }
              }
            }
          }
          // At level 1 with nothing greater, the end comes from the continuation page, or is the
          // index end when none was given.
          if (nLevel == 1)
          {
            if (lAccPos < 0)
            {
              return (plAccPosEnd[nCurIdx]);
            }
            return (GetAccPagePositionEnd (lAccPos, nLevel, -1));
          }
          if (lAccPos < 0)
          {
            return (GetAccPagePositionEnd (lAccPosCur, nLevel-1, -1));
          }
          return (GetAccPagePositionEnd (lAccPos, nLevel, -1));
        }
        else
        {
          pRetrieve.nErrorCode = 13;
        }
      }
      else
      {
        pRetrieve.nErrorCode = 13;
      }
    }
    catch (IOException ex)
    {
      ClsUtils.Write2ErrLog ("RtvIndex.GetAccPagePositionEnd (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
      pRetrieve.nErrorCode = 13;
    }

    return (-1);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Check if a szUQueryStr exists in the given document
//<Input>    szUQueryStr        query string to be searched
//           nDocumentID        document ID
//<Return>   Return true if a szUQueryStr exists in the given document. Otherwise return false.
//
  private boolean IsNearDocument (int nDocumentID)
  {
    int        i, n, m;
    byte []    pTemp;

    // Bit 0 of nDocumentFormat selects the compressed layout.
    if ((pRetrieve.nDocumentFormat & 1) == 1)
    {
      //-- Compressed Version
      pTemp = pRetrieve.rtvDocument.GetDocumentBufferVersion3 (nDocumentID);
      if (pTemp != null)
      {
        i = 0; //-- Offset of from real document
        n = 0; //-- Offset of to pcOrgBuf
        // pTemp holds records of a flag byte followed by a little-endian 32-bit field length. Each
        // field takes that many bytes in pcOrgBuf, and all but its last byte are searched. E.g.
        // flag 1 with 06 00 00 00 searches 5 chars at n, and the next field starts at n + 6. A
        // flag of 0, or any byte of 0x80 or above (negative as a Java byte), ends with false.
        while (i < pTemp.length)
        {
          if (pTemp[i++] > 0)
          {
            m = (pTemp[i+3] & 0xff) << 24;
            m = (pTemp[i+2] & 0xff) << 16 | m;
            m = (pTemp[i+1] & 0xff) << 8 | m;
            m = (pTemp[i] & 0xff) | m;
            i += 4;
            if (new String (pRetrieve.rtUncompress.pcOrgBuf, n, m-1).toUpperCase ().indexOf (szUQueryStr) >= 0)
            {
              return (true);
            }
            n += m;
          }
          else
          {
            return (false);
          }
        }
      }
    }
    else
    {
      //-- Whole Document Version
      if (pRetrieve.rtvDocument.GetDocumentBufferVersion2 (nDocumentID) == true)
      {
        i = 0; //-- Offset of from real document
        // Fields are separated by NUL bytes. Each one is upper-cased and searched for szUQueryStr
        // without its terminator.
        do
        {
          m = i; //-- Save position of current cookie
          while (i < pRetrieve.rtUncompress.nOrgLen) //-- Got every field of current cookie
          {
            if (pRetrieve.rtUncompress.pcOrgBuf[i++] == 0)
            {
                break;
            }
          }
          if (new String (pRetrieve.rtUncompress.pcOrgBuf, m, i-m-1).toUpperCase ().indexOf (szUQueryStr) >= 0)
          {
            return (true);
          }
        }
        while (i < pRetrieve.rtUncompress.nOrgLen);
        return (false);
      }
    }

    return (false);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Find the ending positions of every index
//<Output>   The ending positions are saved into the arrays plAccPosEnd and plIdxPosEnd
//<Return>   Return -1 if an error has occured, otherwise return 0
//
  private int GetEndingIndexPosition ()
  {
    byte[]    pnTemp, pnBuffer;
    int       n, m, i, j, k;
    long      nPos, lAccPos;

    try
    {
      //-- Initialise array to report the end position of indices
      rafAcc = new RandomAccessFile (accFile, "r");
      // rafAcc is opened only for this pass and is closed on every return below.
      pnBuffer = new byte [11]; //-- One accurance record
      // For each index, the walk starts at its highest level and follows the last entry's pointer
      // down to level 1. pplLevelPos[0..3] hold levels 1..4.
      for (i = 0; i < nsMaxIndices; i++)
      {
        if (pplLevelPos[3][i] > 0)
        {
          nPos    = pplLevelPos[3][i];
          n       = 4;
        }
        else if (pplLevelPos[2][i] > 0)
        {
          nPos    = pplLevelPos[2][i];
          n       = 3;
        }
        else if (pplLevelPos[1][i] > 0)
        {
          nPos    = pplLevelPos[1][i];
          n       = 2;
        }
        else
        {
          nPos    = pplLevelPos[0][i];
          n       = 1;
        }

        while (n > 0)
        {
          //-- Search to the page position
          rafIdx.seek (nPos);
          if (rafIdx.read (b4) == 4)
          {
            m = (b4[1] & 0xff) << 8;
            m = (b4[0] & 0xff) + m;
            pnTemp = new byte[m];

            if (rafIdx.read (pnTemp) == m) //-- Read total page into buffer
            {
              //-- Go to the last index of current page
              k = 0;
              j = 0;
              // This leaves j at the text start of the page's last entry.
              while (k < m && k + 7 < m)
              {
                k  += 7;
                j   = k;
                while (pnTemp[k++] != 0)
                {
                  ;
                }
              }
              if (n == 1)
              {
                j -= 7;
                m  = (pnTemp[j+2] & 0xff) << 16; //-- m = lengthsum of szText
                m |= (pnTemp[j+1] & 0xff) << 8;
                m  = (pnTemp[j] & 0xff) + m;

                j += 3;
                lAccPos  = (pnTemp[j+3] & 0xff) << 24; //-- lAccPos is ofs position of szDocHits
                lAccPos |= ((pnTemp[j+2] & 0xff) << 16) + ((pnTemp[j+1] & 0xff) << 8);
                lAccPos  = (pnTemp[j] & 0xff) + lAccPos;

                //-- Go into Acc page to get the last accurance record
                rafAcc.seek (lAccPos); //-- Read the last page of acc page to get the stop flag
                if (rafAcc.read (pnBuffer) == 11)
                {
                  j = (pnBuffer[0] & 0xff); //-- Check the stop flag whether be 0xffffff
                  // An acc record starting with FF FF FF carries the total acc length in bytes
                  // 7-10. E.g. lAccPos 20000 with length 300 gives end 20311. Otherwise the end is
                  // lAccPos plus 3 bytes per unit of bit length, e.g. m = 40 gives 20120.
                  if (j == 0xff && (pnBuffer[1] & 0xff) == 0xff && (pnBuffer[2] & 0xff) == 0xff)
                  {
                    k  = (pnBuffer[10] & 0xff) << 24; //-- total acc buffer length (nPos keeps the page position)
                    k |= ((pnBuffer[9] & 0xff) << 16) + ((pnBuffer[8] & 0xff) << 8);
                    k  = (pnBuffer[7] & 0xff) + k;
                    plAccPosEnd[i] = lAccPos + k + 11; //-- total acc buffer length + 11
                  }
                  else
                  {
                    plAccPosEnd[i] = lAccPos + m * 3; //-- offset of last acc record in acc page
                  }
                }
                else
                {
                  plAccPosEnd[i] = lAccPos + m * 3; //-- offset of last acc record in acc page
                }
                plIdxPosEnd[i] = nPos;
              }
              else
              {
                j -= 4;
                nPos = (pnTemp[j + 3] & 0xff) << 24; //-- Go to lower level of index
                nPos = ((pnTemp[j + 2] & 0xff) << 16) + ((pnTemp[j + 1] & 0xff) << 8) | nPos;
                nPos = (pnTemp[j] & 0xff) | nPos;
              }
            }
            else
            {
              pRetrieve.nErrorCode = 21;
              rafAcc.close ();
              return (-1);
            }
          }
          else
          {
            pRetrieve.nErrorCode = 21;
            rafAcc.close ();
            return (-1);
          }
          n--;
        }
      }
      rafAcc.close ();
    }
    catch (IOException ex)
    {
      ClsUtils.Write2ErrLog ("RtvIndex.GetEndingIndexPosition (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
      pRetrieve.nErrorCode = 21;
      return (-1);
    }

    return (0);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Get first Acc position of the current index
//
  private long GetFirstPosition ()
  {
    long    lStart;

    try
    {
      //-- Get Position of first index
      rafIdx.seek (pplLevelPos[0][nCurIdx]);
      // The first 11 bytes at the level-1 start are the 4-byte page header, the first entry's
      // 3-byte bit length and its 4-byte acc position. That is why the position is read
      // little-endian from bytes 7-10.
      byte[]  pTemp = new byte[11];

      if (rafIdx.read (pTemp) == 11)
      {
        lStart  = (pTemp[10] & 0xff) << 24; //-- lAccPos is ofs position of szDocHits
        lStart |= ((pTemp[9] & 0xff) << 16) + ((pTemp[8] & 0xff) << 8);
        lStart  = (pTemp[7] & 0xff) + lStart;
        return (lStart);
      }
      // A short read returns -1 without setting an error code.
      return (-1);
    }
    catch (IOException ex)
    {
      ClsUtils.Write2ErrLog ("RtvIndex.GetFirstPosition (IOException)", PubTools.GetCatchMessage ("RTV_ERR"), ex.getMessage ());
      pRetrieve.nErrorCode = 21;
      return (-1);
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////
//<Synopsis> Search the prefixId info into global variables
//
  private boolean GetPrefixInfo (String szPrefixId)
  {
    // Matching is exact and case-sensitive, unlike IsPrefixId. The highest level with a positive
    // start becomes the search root. Level 1 is used even if its position is 0.
    nCurIdx = vectorRtvIndexId.indexOf (szPrefixId);
    if (nCurIdx >= 0)
    {
      if (pplLevelPos[3][nCurIdx] > 0)
      {
        lCurIdxPos = pplLevelPos[3][nCurIdx];
        nCurIdxLev = 4;
      }
      else if (pplLevelPos[2][nCurIdx] > 0)
      {
        lCurIdxPos = pplLevelPos[2][nCurIdx];
        nCurIdxLev = 3;
      }
      else if (pplLevelPos[1][nCurIdx] > 0)
      {
        lCurIdxPos = pplLevelPos[1][nCurIdx];
        nCurIdxLev = 2;
      }
      else
      {
        lCurIdxPos = pplLevelPos[0][nCurIdx];
        nCurIdxLev = 1;
      }
    }
    else
    {
      pRetrieve.nErrorCode = 17;
      return (false);
    }

    return (true);
  }

//<Synopsis> Compare the first nLength chars of two char arrays
//
  private static int CompareTo (char[] a, char[] b, int nLength)
  {
    // Both arrays must hold at least nLength chars. The result is the difference of the first
    // differing chars.
    int      i = 0;

    while (i < nLength)
    {
      if (a[i] != b[i])
      {
        return a[i] - b[i];
      }
      else
      {
        i ++;
      }
    }

    return (0);
  }

//<Synopsis> Compare two char arrays of the lengths na and nb
//
  private static int CompareTo (char[] a, char[] b, int na, int nb)
  {
    int      i = 0;
    // Comparison is lexicographic: on a common prefix the shorter array sorts first, e.g. AB
    // against ABC gives -1.
    int      n = na > nb ? nb : na;

    while (i < n)
    {
      if (a[i] != b[i])
      {
        return a[i] - b[i];
      }
      else
      {
        i ++;
      }
    }
    return (na - nb);
  }
}
