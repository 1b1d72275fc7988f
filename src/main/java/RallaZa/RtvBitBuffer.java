/*
 * Keeps a group of fixed-size bitsets. Each one is named by a caller-chosen sequence number below
 * nMaxBuf and kept in a slot, found by a linear search of pnSequence. InitBitBuffer fixes the byte
 * size and picks the storage: in-memory arrays for small sets, or one temp file where slot k
 * starts at byte k*nMaxSize, staged through pbMaxExtBuffer. InitCurrentBitBuffer or CloneBitBuffer
 * must create a slot first. After that the slot can be filled from hit lists or Acc data, combined
 * bitwise with another slot, counted, or turned back into hit numbers. Bit n is in byte n>>3 under
 * mask 0x80>>(n%8), and hit numbers are stored as 3-byte little-endian values.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Instances keep per-call working state in fields (nCurPos, nCurBBPos, rafCurBB, b3/b4/b8,
 * pbMaxExtBuffer), so calls on one object must not overlap. nCurPos and nMaxPos are slot indexes,
 * nMaxBuf is both the slot count and the exclusive upper bound on sequence numbers, and nLastError
 * is only set to 28 or 33 by the hit-list methods.
 */
public class RtvBitBuffer
{
    /** Buffer size for extern temp. BitSets. */
    private int nMaxBuf;

    /** Buffer size for a single temp. BitSet. */
    private int nMaxTempBuf;

    /** Currently used temp. BitSets. */
    private short nCurPos, nMaxPos, nCurBBPos;

    /** In-Memory temp. BitSets. */
    private byte[][] ppbBitBuffer;

    /** Assigned sequence/BitSet pointer. Is also used by swaping. */
    private short[] pnSequence;

    /** Every BIT.NR has its position in a byte. */
    private byte[] pnBitMask = new byte[8];

    /** Allocate a full BitSet buffer. */
    private byte[] pbMaxExtBuffer, b3, b4, b8;

    /** File name of the temp. BitSet file on ineresting files. */
    private String szLocalTempFile, szCurrentSortFile;

    /** If the sort order is used, here is the vector list. */
    private Vector<Integer> vectorSortOrder;

    /** Last error code. */
    public int nLastError;

    /** Maximum size of 1 bitset. */
    public int nMaxSize;

    /**
     * Handle on the temp file, held open by CountAccPage, GetAccAllBuffer and GetAccBuffer while
     * they run. SetBitBuffer and SetAcc2BitBuffer use it, together with nCurBBPos, to reach the
     * slot being filled.
     */
    private RandomAccessFile rafCurBB;
    /**
     * True when InitBitBuffer chose the temp-file layout. In that mode ppbBitBuffer stays
     * unallocated and every set lives in szLocalTempFile at slot*nMaxSize.
     */
    private boolean bExtern;

    /**
     * Package-private, and the object is unusable until InitBitBuffer sets the size and storage
     * mode. pnBitMask maps a bit's index within its byte to its mask, most significant bit first,
     * so bit 0 of a set is 0x80 of byte 0.
     */
    RtvBitBuffer()
    {
        pnBitMask[0] = (byte)0x80;
        pnBitMask[1] = (byte)0x40;
        pnBitMask[2] = (byte)0x20;
        pnBitMask[3] = (byte)0x10;
        pnBitMask[4] = (byte)0x08;
        pnBitMask[5] = (byte)0x04;
        pnBitMask[6] = (byte)0x02;
        pnBitMask[7] = (byte)0x01;
        // 6144 bytes is the chunk size for the file reads and writes. It is a multiple of 3, so a
        // chunk of 3-byte hit records that starts on a record boundary never splits a record.
        nMaxTempBuf = 6144;
        pbMaxExtBuffer = null;
        vectorSortOrder = new Vector<>();
        // Reusable scratch arrays for the 3-, 4- and 8-byte header reads, so those reads allocate
        // nothing.
        b3 = new byte[3];
        b4 = new byte[4];
        b8 = new byte[8];
    }

    /**
     * Removes the temp file when the object is finalized; in memory mode szLocalTempFile is null
     * and nothing happens. The garbage collector decides whether and when this runs.
     */
    public void finalize()
    {
        if( szLocalTempFile != null )
        {
            (new File(szLocalTempFile)).delete();
            szLocalTempFile = null;
        }
    }

    /**
     * Sizes every set to nBits rounded up to whole bytes and resets the slot table to nMaxBuf
     * empty slots. Example: nBits 20 gives 20>>3 = 2, plus one byte for the remaining 4 bits, so
     * nMaxSize is 3. Calling it again drops all existing slots, since nMaxPos returns to 0.
     */
    public boolean InitBitBuffer( int nBits, int nMaxBuf, String szTempDir )
    {
        nMaxSize = nBits>>3;
        if( (nBits%8) != 0 ) nMaxSize++;
        this.nMaxBuf = nMaxBuf;
        pnSequence = new short[this.nMaxBuf];
        for( int i = 0; i < this.nMaxBuf; i++ ) pnSequence[i] = 0;
        nCurPos = 0;
        nMaxPos = 0;
        // Sets under 8192 bytes (up to 65528 bits) are kept as arrays, which InitCurrentBitBuffer
        // allocates slot by slot. Larger sets go to a temp file.
        if( nMaxSize < 8192 )
        {
            szLocalTempFile = null;
            ppbBitBuffer = new byte[this.nMaxBuf][];
            for( int i = 0; i < this.nMaxBuf; i++ ) ppbBitBuffer[i] = null;
            bExtern = false;
            return true;
        }
        // The temp file is created in szTempDir with suffix .bitset. pbMaxExtBuffer holds one
        // whole set, so the loaders can build it in memory and write it in one call. A failed
        // creation returns false but leaves bExtern set.
        szLocalTempFile = RtvFileTool.CreateExternTempFile( szTempDir, ".bitset" );
        bExtern = true;
        pbMaxExtBuffer = new byte[nMaxSize];
        if( szLocalTempFile == null ) return false;
        return true;
    }

    /**
     * Takes a slot index, not a sequence number; GetBitSetPos converts between them. The returned
     * array is the stored one itself, so writes into it change the set. In file mode the result is
     * null.
     */
    public byte[] GetBitBuffer( int nBBNr )
    {
        if( nBBNr < nMaxBuf && !bExtern ) return ppbBitBuffer[nBBNr];
        return null;
    }

    public boolean GetBitBufferMode() { return bExtern; }

    /**
     * Writes the number of every set bit of the sequence's set to szOutFile, as 3-byte
     * little-endian values in ascending order, starting at the file's offset 0. Returns 0 on
     * success, 33 in memory mode (no temp file), 28 for an unknown sequence and 26 on a short read
     * or I/O error. The numbers are 0-based, the same form SetExternBitwise(int,String,int) reads
     * back.
     */
    public int CreateExternHitPoints( String szOutFile, int nSequence )
    {
        int nL, i, j, nSB, nPos, nId;
        short nBBPos;

        if( szLocalTempFile == null ) return 33;
        if( (nBBPos = GetBitSetPos(nSequence)) < 0 ) return 28;

        try( RandomAccessFile fout = new RandomAccessFile(szOutFile,"rw");
             RandomAccessFile f = new RandomAccessFile(szLocalTempFile,"r") )
        {
            // Slot nBBPos starts nBBPos*nMaxSize bytes into the temp file. The loop then walks it
            // in chunks of at most nMaxTempBuf bytes.
            f.seek(nBBPos*nMaxSize);
            for( i = 0; i < nMaxSize; )
            {
                if( (nMaxSize-i) > nMaxTempBuf ) nL = nMaxTempBuf;
                else nL = nMaxSize - i;

                byte[] read = new byte[nL];
                // Each input byte yields at most 8 hits of 3 bytes, 24 bytes in all, hence the
                // extra 24 bytes of room beyond nL*3.
                byte[] data = new byte[nL*3+24];
                if( f.read(read) != nL )
                {
                    return 26;
                }
                for( j = nPos = 0; j < nL; j++ )
                {
                    if( read[j] == 0 ) continue;

                    // i+j is the byte's index within the whole set. Example: byte 2 with value
                    // 0x41 gives nSB 16, then hits 17 (mask 0x40) and 23 (mask 0x01).
                    nSB = (i + j) * 8;
                    if( (read[j] & 0x80) == 0x80 )
                    {
                        data[nPos++] = (byte)(nSB&0xff);
                        data[nPos++] = (byte)((nSB>>8)&0xff);
                        data[nPos++] = (byte)((nSB>>16)&0xff);
                    }
                    if( (read[j] & 0x40) == 0x40 )
                    {
                        nId = nSB + 1;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }
                    if( (read[j] & 0x20) == 0x20 )
                    {
                        nId = nSB + 2;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }
                    if( (read[j] & 0x10) == 0x10 )
                    {
                        nId = nSB + 3;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }
                    if( (read[j] & 0x08) == 0x08 )
                    {
                        nId = nSB + 4;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }
                    if( (read[j] & 0x04) == 0x04 )
                    {
                        nId = nSB + 5;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }
                    if( (read[j] & 0x02) == 0x02 )
                    {
                        nId = nSB + 6;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }
                    if( (read[j] & 0x01) == 0x01 )
                    {
                        nId = nSB + 7;
                        data[nPos++] = (byte)(nId&0xff);
                        data[nPos++] = (byte)((nId>>8)&0xff);
                        data[nPos++] = (byte)((nId>>16)&0xff);
                    }

                    // A flush happens once the buffer passes the nL*3 mark less 24. Before each
                    // byte at least 24 bytes of data's nL*3+24 length are therefore free, enough
                    // for that byte's up to eight hits.
                    if( nPos+24 > nL*3 )
                    {
                        fout.write( data, 0, nPos );
                        nPos = 0;
                    }
                }

                // Writes what is left of this chunk's hits before the next chunk reuses nPos from
                // 0.
                fout.write( data, 0, nPos );
                i += nL;
            }

        }
        catch( IOException e )
        {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.CreateExternHitPoints (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return 26;
        }

        return 0;
    }

    /**
     * Loads a sort order from szSortFile and makes CreateLocalHitPoints return hits in that order.
     * Bytes 4..7 give the length of extra header after the first 8 bytes. Everything after that is
     * a list of 3-byte little-endian 1-based numbers, stored 0-based. Returns true on success and
     * false on a short read or I/O error; only the I/O error path also clears the list and the
     * active file name.
     */
    public boolean SetActiveSortFile( String szSortFile )
    {
        int i, nSize, nL, nV;
        byte[] data;

        try( RandomAccessFile f = new RandomAccessFile(szSortFile,"r") )
        {
            f.seek(4L);
            f.read(b4);

            // Little-endian read of the extra header length. Example: bytes 00 01 00 00 give 256,
            // so the entries start at byte 264.
            nV = ((b4[3]&0xFF)<<24)+((b4[2]&0xFF)<<16)+((b4[1]&0xFF)<<8)+(b4[0]&0xFF);
            // Example: a 20-byte file with extra length 0 leaves nSize 12, that is four entries.
            nSize = (int)f.length()-8-nV;
            f.seek(8+nV);
            vectorSortOrder.removeAllElements();
            for( i = 0; i < nSize; )
            {
                // 768 is a multiple of 3, so each chunk holds whole entries as long as nSize is
                // itself a multiple of 3.
                if( (nSize-i) > 768 ) nL = 768;
                else nL = nSize - i;

                data = new byte[nL];
                if( f.read(data) != nL )
                {
                    return false;
                }

                for( nL= 0; nL < data.length; )
                {
                    // Example: bytes 05 00 00 give 5, stored as 4 to match the 0-based bit numbers
                    // of GetLocalHitPoints.
                    nV = (data[nL]&0xFF)+((data[nL+1]&0xFF)<<8)+((data[nL+2]&0xFF)<<16);
                    vectorSortOrder.addElement( nV-1 );
                    nL += 3;
                }

                i += data.length;
            }

            szCurrentSortFile = szSortFile;
            return true;
        }
        catch( IOException e )
        {
            szCurrentSortFile = null;
            vectorSortOrder.removeAllElements();
            ClsUtils.Write2ErrLog( "RtvBitBuffer.SetActiveSortFile (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return false;
        }
    }

    /**
     * Returns the set bits of the sequence's set as 0-based numbers. They are ascending when no
     * sort file is active, otherwise in the loaded sort order. An unknown sequence sets nLastError
     * to 28 and returns null. The sorted path can also return null, with error 33. The array
     * length comes from CountBitBuffer, so it fits the hit count exactly. The bits are read from
     * ppbBitBuffer, so this applies to memory mode.
     */
    public int[] CreateLocalHitPoints( int nSequence )
    {
        short nBBPos;
        int[] nHits;

        if( (nBBPos = GetBitSetPos(nSequence)) >= 0 )
        {
            if( szCurrentSortFile == null )
            {
                nHits = new int[CountBitBuffer(nSequence)];
                GetLocalHitPoints( nBBPos, nHits );
                return nHits;
            }
            else return GetLocalHitPointsSorted( nBBPos, CountBitBuffer(nSequence) );
        }

        nLastError = 28;
        return null;
    }

    /**
     * Copies the set of sequence nCurSeq in bb into sequence nTempSeq of this object.
     * InitCurrentBitBuffer first creates or clears the target slot and leaves nCurPos on it. This
     * object's mode picks the path, and the copy spans this object's nMaxSize bytes, so both
     * objects need the same mode and size. Returns false for an out-of-range sequence, a missing
     * source, a failed init, a short read or an I/O error.
     */
    public boolean CloneBitBuffer( RtvBitBuffer bb, int nCurSeq, int nTempSeq )
    {
        short nRef1;
        int nL, i;

        if( nTempSeq >= nMaxBuf || nCurSeq >= bb.nMaxBuf ) return false;
        if( !bExtern )
        {
            if( (nRef1 = bb.GetBitSetPos(nCurSeq)) < 0 || !InitCurrentBitBuffer(nTempSeq) ) return false;
            for( i = 0; i < nMaxSize; i++ )  ppbBitBuffer[this.nCurPos][i] = bb.ppbBitBuffer[nRef1][i];
            return true;
        }
        else
        {
            if( (nRef1 = bb.GetBitSetPos(nCurSeq)) < 0 || !InitCurrentBitBuffer(nTempSeq) ) return false;

            try( RandomAccessFile f1 = new RandomAccessFile(szLocalTempFile,"rw");
                 RandomAccessFile f2 = new RandomAccessFile(bb.szLocalTempFile,"r") ) {
                byte[] data;

                // Source and target are different temp files. f2 reads bb's file from its slot
                // offset, while f1 writes this object's file at the slot InitCurrentBitBuffer left
                // in nCurPos.
                f1.seek(nCurPos*nMaxSize);
                f2.seek(nRef1*nMaxSize);
                for( i = 0; i < nMaxSize; )
                {
                    if( (nMaxSize-i) > nMaxTempBuf ) nL = nMaxTempBuf;
                    else nL = nMaxSize - i;
                    data = new byte[nL];
                    if( f2.read(data) != nL )
                    {
                        return false;
                    }

                    f1.write(data);
                    i += nL;
                }

                return true;
            }
            catch ( IOException e )
            {
                ClsUtils.Write2ErrLog( "RtvBitBuffer.CloneBitBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
                return false;
            }
        }
    }

    /**
     * Returns the number of set bits in the sequence's set by summing pnBitCount over its bytes;
     * in file mode the temp file is read in chunks. Example: bytes 0xA5, 0x00, 0x01 count 4+0+1 =
     * 5. Returns -1 for a sequence at or above nMaxBuf, one without a slot, a short read or an I/O
     * error, so callers must check the result before using it as an array size.
     */
    public int CountBitBuffer( int nSequence ) {
        int i, j, nL;
        byte[] data;

        if (nSequence < nMaxBuf)
        {
            if( !bExtern )
            {
                for( i = 0; i < nMaxPos; i++ )
                {
                    if( pnSequence[i] != nSequence ) continue;
                    for( j = nL = 0; j < nMaxSize; j++ )
                    {
                        if( ppbBitBuffer[i][j] ==0 ) continue;
                        // & 0xFF turns the signed byte into an index from 0 to 255. Zero bytes are
                        // skipped because they add nothing.
                        nL += pnBitCount[ppbBitBuffer[i][j] & 0xFF];
                    }
                    return nL;
                }
                return -1;
            }
            else
            {
                for( i = 0; i < nMaxPos; i++ )
                {
                    if( pnSequence[i] != nSequence ) continue;
                    else
                    {
                        // Only the first slot that matches is read; the method returns from inside
                        // this block on every path.
                        try( RandomAccessFile f = new RandomAccessFile(szLocalTempFile,"r") )
                        {
                            int nLen;
                            f.seek(i*nMaxSize);
                            for( j = nL = 0; j < nMaxSize; )
                            {
                                if( (nMaxSize-j) > nMaxTempBuf ) nLen = nMaxTempBuf;
                                else nLen = nMaxSize - j;
                                data = new byte[nLen];
                                if( f.read(data) != nLen )
                                {
                                    return -1;
                                }

                                for( int k = 0; k < nLen; k++ )
                                {
                                    if( data[k] == 0 ) continue;
                                    nL += pnBitCount[data[k]&0xFF];
                                }

                                j += nLen;
                            }

                            return nL;
                        }
                        catch( IOException e )
                        {
                            ClsUtils.Write2ErrLog( "RtvBitBuffer.CountBitBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
                            return -1;
                        }
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * ORs the second sequence's set into the first in place and leaves the second unchanged.
     * Returns 0 on success. Returns -1 if either sequence has no slot or, in file mode, on a read
     * or I/O failure.
     */
    public int SetBitwiseOr( int mainSelSeq, int seq2 )
    {
        short BBP1 = GetBitSetPos(mainSelSeq);
        short BBP2 = GetBitSetPos(seq2);

        if( BBP1 >= 0 && BBP2 >= 0 )
        {
            if( !bExtern )
            {
                for( int i = 0; i < nMaxSize; i++ ) ppbBitBuffer[BBP1][i] |= ppbBitBuffer[BBP2][i];
                return 0;
            }
            else return SetExternBitwise(BBP1,BBP2,1);
        }
        return -1;
    }

    /**
     * Keeps only the bits set in both sets, result in the first; return codes as in SetBitwiseOr.
     */
    public int SetBitwiseAnd( int mainSelSeq, int seq2 )
    {
        short BBP1 = GetBitSetPos(mainSelSeq);
        short BBP2 = GetBitSetPos(seq2);

        if( BBP1 >= 0 && BBP2 >= 0 )
        {
            if( !bExtern )
            {
                for( int i = 0; i < nMaxSize; i++ ) ppbBitBuffer[BBP1][i] &= ppbBitBuffer[BBP2][i];
                return 0;
            }
            else return SetExternBitwise(BBP1,BBP2,2);
        }
        return -1;
    }

    /**
     * Keeps the bits set in exactly one of the two sets. Passing the same sequence twice therefore
     * clears the set.
     */
    public int SetBitwiseXOr( int mainSelSeq, int seq2 )
    {
        short BBP1 = GetBitSetPos(mainSelSeq);
        short BBP2 = GetBitSetPos(seq2);

        if( BBP1 >= 0 && BBP2 >= 0 )
        {
            if( !bExtern )
            {
                for( int i = 0; i < nMaxSize; i++ ) ppbBitBuffer[BBP1][i] ^= ppbBitBuffer[BBP2][i];
                return 0;
            }
            else return SetExternBitwise(BBP1,BBP2,3);
        }
        return -1;
    }

    /** This function invert the bitset. */
    public int SetBitwiseXOr( int mainSelSeq )
    {
        // Every bit flips. In file mode the slot is passed as both operands to mode 4, which
        // ignores the second.
        short BBP1 = GetBitSetPos(mainSelSeq);

        if( BBP1 >= 0 )
        {
            if( !bExtern )
            {
                for( int i = 0; i < nMaxSize; i++ ) ppbBitBuffer[BBP1][i] ^= 0xFF;
                return 0;
            }
            else return SetExternBitwise(BBP1,BBP1,4);
        }
        return -1;
    }

    /** Loads a hit list (3 bytes per hit) from a file into an external BitSet. */
    public int SetExternBitwise( int nDestBitset, String szDataFile, int nHits )
    {
        byte[] data;
        short nPos1;
        int i, j, nL, nPos2, nV, nBytePos;

        // Needs file mode, because the set is built in pbMaxExtBuffer, which InitBitBuffer only
        // allocates there. The built set is then written over slot nPos1, replacing what was
        // there. nHits 3-byte records are read from the start of szDataFile. Returns 0 on success
        // and -1 for an unknown sequence, a short read or an I/O error.
        if( (nPos1 = GetBitSetPos(nDestBitset)) < 0 ) return -1;

        try
        {
            RandomAccessFile f = new RandomAccessFile(szDataFile,"r");
            nPos2 = 3*nHits;
            for( i = 0; i < nMaxSize; i++ ) pbMaxExtBuffer[i] = 0;
            // Chunks of 6144 bytes stay aligned to the 3-byte records.
            for( i = 0; i < nPos2; )
            {
                if( (nPos2-i) > nMaxTempBuf ) nL = nMaxTempBuf;
                else nL = nPos2 - i;

                data = new byte[nL];
                if( f.read(data) != nL )
                {
                    f.close();
                    return -1;
                }

                for( j = 0; j < nL; j += 3 )
                {
                    nV = (data[j+2]&0xFF)<<16;
                    nV += (data[j+1]&0xFF)<<8;
                    nV += (data[j]&0xFF);
                    // Values are 0-based, unlike the 1-based Acc records. Example: bytes 0B 00 00
                    // give 11, that is byte 1 with mask pnBitMask[3] = 0x10.
                    nBytePos = nV >> 3;
                    // A byte position past the buffer goes to SetBitBuffer, which writes through
                    // rafCurBB at slot nCurBBPos instead of into pbMaxExtBuffer.
                    if( nBytePos < nMaxSize ) pbMaxExtBuffer[nBytePos] |= pnBitMask[nV%8];
                    else SetBitBuffer( nBytePos, pnBitMask[nV%8] );
                }

                i += nL;
            }

            f.close();
            // The temp file is opened only after the whole set is built. The write covers exactly
            // nMaxSize bytes of the destination slot.
            f = new RandomAccessFile(szLocalTempFile,"rw");
            f.seek(nPos1*nMaxSize);
            f.write(pbMaxExtBuffer);
            f.close();
        }
        catch ( IOException e )
        {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.SetExternBitwise (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return -1;
        }
        return 0;
    }

    /** Bereitet die Verknüpfung von TemProp/TemProp aus einer Liste vor.*/
    public int SetBitwiseList( int nBitSet, short[] pnRef, int nTable )
    {
        // Memory mode only: clears the sequence's set, then sets bit pnRef[i] for each of the
        // first nTable entries. pnRef therefore needs at least nTable values, each below
        // nMaxSize*8. Duplicates do no harm because bits are ORed. The local nCurBBPos hides the
        // field, which stays untouched. Returns -1 in file mode or for an unknown sequence.
        short nCurBBPos = GetBitSetPos(nBitSet);
        int j;

        if( nCurBBPos >= 0 )
        {
            if( !bExtern )
            {
                for( int i = 0; i < nMaxSize; i++ ) ppbBitBuffer[nCurBBPos][i] = 0;
                for( int i = 0; i < nTable; i++ )
                {
                    j = pnRef[i];
                    // Example: j = 13 gives byte 13>>3 = 1 and mask pnBitMask[5] = 0x04.
                    ppbBitBuffer[nCurBBPos][j>>3] |= pnBitMask[j%8];
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Makes nSeq the current set (nCurPos) and zeroes it. An existing slot is reused; otherwise a
     * new one is appended at nMaxPos. nSeq must be below nMaxBuf and each sequence gets at most
     * one slot, so for non-negative sequences nMaxPos stays within the nMaxBuf slots. Returns
     * false when nSeq is out of range or the temp file cannot be written.
     */
    public boolean InitCurrentBitBuffer( int nSeq )
    {
        int i, j, nL;

        if( nSeq < nMaxBuf )
        {
            // j becomes 1 when an existing slot is found. Further down j is reused as a loop
            // index.
            for( i = 0, j = 0; i < nMaxPos; i++ )
            {
                if( pnSequence[i] != nSeq ) continue;
                else
                {
                    j = 1;
                    nCurPos = (short)i;
                    break;
                }
            }

            if( !bExtern )
            {
                if( j == 0 )
                {
                    // A new slot gets its array here in memory mode; an existing slot keeps its
                    // array and is only cleared.
                    nCurPos = nMaxPos;
                    nMaxPos++;
                    pnSequence[nCurPos] = (short)nSeq;
                    ppbBitBuffer[nCurPos] = new byte[nMaxSize];
                }
                for( i = 0; i < nMaxSize; i++ )  ppbBitBuffer[nCurPos][i] = 0;
            }
            else
            {
                try
                {
                    if( j == 0 )
                    {
                        // In file mode a new slot is a fresh region of the file. Writing zeros
                        // over it extends the file when the slot lies past its end.
                        nCurPos = nMaxPos;
                        nMaxPos++;
                        pnSequence[nCurPos] = (short)nSeq;
                    }
                    RandomAccessFile f = new RandomAccessFile(szLocalTempFile,"rw");
                    f.seek(nCurPos*nMaxSize);
                    for( i = 0; i < nMaxSize; )
                    {
                        if( (nMaxSize-i) > nMaxTempBuf ) nL = nMaxTempBuf;
                        else nL = nMaxSize - i;

                        byte[] data = new byte[nL];
                        for( j = 0; j < nL; j++ ) data[j] = 0;
                        f.write(data);
                        i += nL;
                    }
                    f.close();
                }
                catch( IOException e )
                {
                    ClsUtils.Write2ErrLog( "RtvBitBuffer.InitCurrentBitBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /** Überträgt die Treffer des Acc-Bereichs in den BitSet. */
    public int CountAccPage( RandomAccessFile inF, long hAcc, long nMaxAccPos, int nSeq )
    {
        byte[] data;
        int nAccInfo, nDataLen;

        // ORs the hits stored in inF between hAcc and nMaxAccPos into the sequence's set and
        // leaves nCurPos on its slot. In memory mode earlier bits stay set. In file mode the set
        // is rebuilt from zero in pbMaxExtBuffer and written over the slot at the end, replacing
        // earlier bits. Returns 0 on success and -1 for an unknown sequence, a short read or an
        // I/O error.
        if( (nCurPos = GetBitSetPos(nSeq)) < 0 ) return -1;
        if( bExtern )
        {
            try {
                // rafCurBB stays open for the whole parse because SetBitBuffer and
                // SetAcc2BitBuffer use it. It is closed on the short-read returns and after the
                // final write.
                rafCurBB = new RandomAccessFile(szLocalTempFile, "rw");
                nCurBBPos = nCurPos;
                for( nDataLen= 0; nDataLen < nMaxSize; nDataLen++ ) pbMaxExtBuffer[nDataLen] = 0;
            }
            catch( IOException e )
            {
                ClsUtils.Write2ErrLog( "RtvBitBuffer.CountAccPage (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
                return -1;
            }
        }

        try
        {
            // hAcc only moves past fully decoded records, and each pass seeks to hAcc. A record
            // cut off at a chunk's end is therefore read again at the start of the next chunk.
            while( hAcc < nMaxAccPos )
            {
                if( (nMaxAccPos-hAcc) > nMaxTempBuf ) nDataLen = nMaxTempBuf;
                else nDataLen = (int)(nMaxAccPos-hAcc);
                data = new byte[nDataLen];
                inF.seek(hAcc);
                if( inF.read(data) != nDataLen )
                {
                    if( bExtern ) rafCurBB.close();
                    return -1;
                }

                for( int j = 0; j+3 <= nDataLen; )
                {
                    // A record is a 3-byte little-endian 1-based hit number. Example: 0A 00 00 is
                    // 10, stored as bit 9, which is byte 1 with mask 0x40.
                    nAccInfo = (data[j+2]&0xFF)<<16;
                    nAccInfo += (data[j+1]&0xFF)<<8;
                    nAccInfo += (data[j]&0xFF);
                    j += 3;
                    hAcc += 3L;
                    // FF FF FF instead starts a bitmap block: 4 bytes skipped here, a 4-byte
                    // little-endian length, then that many bytes ORed into the set from byte 0.
                    if( nAccInfo != 0xFFFFFF )
                    {
                        nAccInfo--;
                        if( !bExtern ) ppbBitBuffer[nCurPos][nAccInfo>>3] |= pnBitMask[nAccInfo%8];
                        else {
                            int nBitPos = nAccInfo>>3;
                            if( nBitPos < nMaxSize ) pbMaxExtBuffer[nBitPos] |= pnBitMask[nAccInfo%8];
                            else SetBitBuffer(nBitPos,pnBitMask[nAccInfo%8]);
                        }
                    }
                    else if( (j+8) < nDataLen )
                    {
                        // The 8-byte header lies inside this chunk. hAcc already points just past
                        // the marker, so lHACC is the file offset of the bitmap bytes.
                        j += 4;
                        int nAccLen = (data[j+3]&0xFF)<<24;
                        nAccLen += (data[j+2]&0xFF)<<16;
                        nAccLen += (data[j+1]&0xFF)<<8;
                        nAccLen += (data[j]&0xFF);
                        j += 4;
                        long lHACC = hAcc + 8L;
                        // If the whole bitmap also lies in the chunk, it is ORed from data.
                        // Otherwise it is read straight from the file and the rest of the chunk is
                        // dropped.
                        if( (j+nAccLen) < data.length )
                        {
                            if( !bExtern )
                            {
                                for( int k = 0; k < nAccLen; k++ ) ppbBitBuffer[nCurPos][k] |= data[j+k];
                            }
                            else {
                                for( int k = 0; k < nAccLen; k++ ) pbMaxExtBuffer[k] |= data[j+k];
                            }

                            j += nAccLen;
                            hAcc = lHACC + nAccLen;
                        }
                        else
                        {
                            // Seeking to lHACC puts inF at the bitmap bytes for SetAcc2BitBuffer.
                            inF.seek(lHACC);
                            if( !SetAcc2BitBuffer(inF,nAccLen) )
                            {
                                if( bExtern ) rafCurBB.close();
                                return -1;
                            }
                            hAcc = lHACC + nAccLen;
                            j = data.length; // ends the inner loop, the next block is read
                        }
                    }
                    else
                    {
                        // The header is not fully in the chunk, so it is reread from hAcc, which
                        // already points past the marker. b8 then holds the 4 skipped bytes and
                        // the length.
                        inF.seek(hAcc);
                        long lHACC;
                        if( inF.read(b8) != 8 )
                        {
                            if( bExtern ) rafCurBB.close();
                            return -1;
                        }
                        else
                        {
                            nDataLen = (b8[7]&0xFF)<<24;
                            nDataLen += (b8[6]&0xFF)<<16;
                            nDataLen += (b8[5]&0xFF)<<8;
                            nDataLen += (b8[4]&0xFF);
                            lHACC = hAcc + 8L;
                            if( !SetAcc2BitBuffer(inF,nDataLen) )
                            {
                                if( bExtern ) rafCurBB.close();
                                return -1;
                            }
                            hAcc = lHACC + nDataLen;
                            // break leaves the inner loop, and the outer loop resumes at the new
                            // hAcc with a fresh chunk.
                            break;
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.CountAccPage (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return -1;
        }

        if( bExtern )
        {
            try {
                // Casting both factors to long lets the slot offset exceed the int range.
                rafCurBB.seek((long)nCurBBPos*(long)nMaxSize);
                rafCurBB.write(pbMaxExtBuffer);
                rafCurBB.close();
            }
            catch ( IOException e )
            {
                ClsUtils.Write2ErrLog( "RtvBitBuffer.CountAccPage (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
                return -1;
            }
        }
        return 0;
    }

    /** Kopiert das komplette Doculist/Filter Ergebnis in den Buffer. */
    public int GetAccAllBuffer( RandomAccessFile inF, long hAcc, int nSeq )
    {
        int i, j, nLen, nDataLen, nEnd;
        byte bFill;

        // Loads a whole stored set at hAcc into the sequence's slot and leaves nCurPos on it. The
        // first of two header bytes picks the form: 1 means run-length data follows; any other
        // value means nMaxSize raw bytes that are ORed in. Returns 0 on success and -1 for an
        // unknown sequence, a short read or an I/O error.
        if( (nCurPos = GetBitSetPos(nSeq)) < 0 ) return -1;
        try
        {
            nLen = 0;
            if( bExtern )
            {
                rafCurBB = new RandomAccessFile(szLocalTempFile,"rw");

                for( i = 0; i < nMaxSize; i++ ) pbMaxExtBuffer[i] = 0;
                nCurBBPos = nCurPos;
                inF.seek(hAcc);
                inF.read(b4,0,2);
                if( b4[0] ==1 )
                {
                    inF.read(b4);
                    // 4-byte little-endian length of the run-length data that follows.
                    nLen = ((b4[3]&0xFF)<<24)+((b4[2]&0xFF)<<16)+((b4[1]&0xFF)<<8)+(b4[0]&0xFF);
                    byte[] data = new byte[nLen];

                    if( inF.read(data) != nLen )
                    {
                        rafCurBB.close();
                        return -1;
                    }
                    i = 0;
                    j = 0;
                    // Decrementing nLen stops decoding before the data's last byte, so that byte
                    // never starts a literal or a run.
                    nLen--;
                    // tmp starts all zero, so bytes the data does not reach stay clear. Writing
                    // tmp replaces the whole slot.
                    byte[] tmp = new byte[nMaxSize];
                    while( i < nLen && j < nMaxSize )
                    {
                        // 0xFF starts a run: a fill byte, then a 4-byte little-endian count.
                        // Example: FF 00 10 00 00 00 writes 16 zero bytes. Any other byte is
                        // copied once, so a data byte of 0xFF has to be stored as a run.
                        if( data[i] == (byte)0xFF )
                        {
                            i++;
                            bFill = data[i++];
                            nDataLen = (data[i+3]&0xFF)<<24;
                            nDataLen += (data[i+2]&0xFF)<<16;
                            nDataLen += (data[i+1]&0xFF)<<8;
                            nDataLen += (data[i]&0xFF);
                            i += 4;
                            nEnd = j+nDataLen;
                            // Runs are cut at the end of the set, so j never passes nMaxSize.
                            if( nEnd > nMaxSize )
                            {
                                while( j < nMaxSize ) tmp[j++] = bFill;
                            }
                            else
                            {
                                while( j < nEnd ) tmp[j++] = bFill;
                            }
                        }
                        else
                        {
                            tmp[j++] = data[i];
                            i++;
                        }
                    }

                    rafCurBB.seek((long)nCurBBPos*(long)nMaxSize);
                    rafCurBB.write(tmp);
                }
                else if( !SetAcc2BitBuffer(inF,nMaxSize) )
                {
                    rafCurBB.close();
                    return -1;
                }
                else
                {
                    // The raw form was ORed into the cleared pbMaxExtBuffer, which now replaces
                    // the slot.
                    rafCurBB.seek((long)nCurBBPos*(long)nMaxSize);
                    rafCurBB.write(pbMaxExtBuffer);
                }

                rafCurBB.close();
            }
            else
            {
                inF.seek(hAcc);
                inF.read(b4,0,2);
                if( b4[0] ==1 )
                {
                    inF.read(b4);
                    nLen = ((b4[3]&0xFF)<<24)+((b4[2]&0xFF)<<16)+((b4[1]&0xFF)<<8)+(b4[0]&0xFF);
                    byte[] data = new byte[nLen];

                    if( inF.read(data) != nLen ) return -1;
                    // Same decoding as in file mode, but bytes are assigned straight into the
                    // slot's array. Bytes past the decoded length keep their previous values.
                    for( i = 0, j = 0, nLen--; i < nLen && j < nMaxSize; )
                    {
                        if( data[i] == (byte)0xFF )
                        {
                            i++;
                            bFill = data[i++];
                            nDataLen = (data[i+3]&0xFF)<<24;
                            nDataLen += (data[i+2]&0xFF)<<16;
                            nDataLen += (data[i+1]&0xFF)<<8;
                            nDataLen += (data[i]&0xFF);
                            i += 4;
                            nEnd = j+nDataLen;
                            if( nEnd > nMaxSize )
                            {
                                while( j < nMaxSize ) ppbBitBuffer[nCurPos][j++] = bFill;
                            }
                            else
                            {
                                while( j < nEnd ) ppbBitBuffer[nCurPos][j++] = bFill;
                            }
                        }
                        else
                        {
                            ppbBitBuffer[nCurPos][j++] = data[i];
                            i++;
                        }
                    }
                }
                else if( !SetAcc2BitBuffer(inF,nMaxSize) ) return -1;
            }
            return 0;
        }
        catch( IOException e )
        {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.GetAccAllBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return -1;
        }
    }

    /**
     * ORs one hit list or bitmap block at hAcc into the sequence's set and leaves nCurPos on its
     * slot. If the first 3 bytes are not FF FF FF, they are the first of nElem 1-based 3-byte hit
     * numbers. Otherwise 8 header bytes follow (4 ignored, then a 4-byte little-endian length) and
     * that many bitmap bytes are ORed from byte 0. Memory mode keeps earlier bits; file mode
     * rebuilds the set from zero and overwrites the slot. Returns 0 or -1.
     */
    public int GetAccBuffer( RandomAccessFile inF, long hAcc, int nElem, int nSeq )
    {
        int i, j, nLen, nDataLen;
        byte[] data;

        if( (nCurPos = GetBitSetPos(nSeq)) < 0 ) return -1;
        try
        {
            if( bExtern )
            {
                rafCurBB = new RandomAccessFile(szLocalTempFile,"rw");

                for( i = 0; i < nMaxSize; i++ ) pbMaxExtBuffer[i] = 0;
                nCurBBPos = nCurPos;
            }

            inF.seek(hAcc);
            i = inF.read(b3);
            if( i != 3 )
            {
                if( bExtern ) rafCurBB.close();
                return -1;
            }

            if( (b3[0]&0xFF) !=0xFF || (b3[1]&0xFF) !=0xFF || (b3[2]&0xFF) !=0xFF )
            {
                j = ((b3[2]&0xFF)<<16)+((b3[1]&0xFF)<<8)+(b3[0]&0xFF);
                j--;
                if( !bExtern ) ppbBitBuffer[nCurPos][j>>3] |= pnBitMask[j%8];
                else {
                    int nBitPos = j>>3;
                    if( nBitPos < nMaxSize ) pbMaxExtBuffer[nBitPos] |= pnBitMask[j%8];
                    else SetBitBuffer(nBitPos,pnBitMask[j%8]);
                }
                // The first hit is already in b3, so nElem-1 records remain. Example: nElem 3
                // reads 6 more bytes. With nElem 0 or 1 the loop is skipped and only the first hit
                // counts.
                nLen = (nElem-1)*3;
                for( i = 0; i < nLen; )
                {
                    if( (nLen-i) > nMaxTempBuf ) nDataLen = nMaxTempBuf;
                    else nDataLen = nLen - i;

                    data = new byte[nDataLen];
                    if( inF.read(data) != nDataLen )
                    {
                        if( bExtern ) rafCurBB.close();
                        return -1;
                    }

                    if( !bExtern )
                    {
                        for( j = 0; j < nDataLen; j += 3 )
                        {
                            // From here on nElem is reused as scratch for each decoded hit number.
                            nElem = (data[j+2]&0xFF)<<16;
                            nElem += (data[j+1]&0xFF)<<8;
                            nElem += (data[j]&0xFF);

                            nElem--;
                            ppbBitBuffer[nCurPos][nElem>>3] |= pnBitMask[nElem%8];
                        }
                    }
                    else
                    {
                        for( j = 0; j < nDataLen; j += 3 )
                        {
                            nElem = (data[j+2]&0xFF)<<16;
                            nElem += (data[j+1]&0xFF)<<8;
                            nElem += (data[j]&0xFF);

                            nElem--;
                            int nBitPos = nElem>>3;
                            if( nBitPos < nMaxSize ) pbMaxExtBuffer[nBitPos] |= pnBitMask[nElem%8];
                            else SetBitBuffer(nBitPos,pnBitMask[nElem%8]);
                        }
                    }

                    i += nDataLen;
                }
            }
            else
            {
                // inF is already past the marker, so these 8 bytes are the header, and
                // SetAcc2BitBuffer reads the bitmap right after it.
                if( inF.read(b8) != 8 )
                {
                    if( bExtern ) rafCurBB.close();
                    return -1;
                }

                nDataLen = (b8[7]&0xFF)<<24;
                nDataLen += (b8[6]&0xFF)<<16;
                nDataLen += (b8[5]&0xFF)<<8;
                nDataLen += (b8[4]&0xFF);
                if( !SetAcc2BitBuffer(inF,nDataLen) )
                {
                    if( bExtern ) rafCurBB.close();
                    return -1;
                }
            }

            if( bExtern )
            {
                rafCurBB.seek((long)nCurBBPos*(long)nMaxSize);
                rafCurBB.write(pbMaxExtBuffer);
                rafCurBB.close();
            }
            return 0;
        }
        catch( IOException e )
        {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.GetAccBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return -1;
        }
    }

    /** Returns the internal position of the BitSet for a sequence, or -1. */
    public short GetBitSetPos( int nSeq )
    {
        // Linear scan of the used slots only. pnSequence entries past nMaxPos hold 0, and skipping
        // them keeps sequence 0 from matching an unused slot.
        if( nSeq < nMaxBuf )
        {
            for( short i = 0; i < nMaxPos; i++ )
            {
                if( pnSequence[i] == nSeq ) return i;
            }
            return -1;
        }
        return -1;
    }

    /** Number of set bits for every byte value. */
    private static int[] pnBitCount;

    static {
        // Filled once at class load. Callers index it with a byte masked by 0xFF.
        pnBitCount = new int[256];
        pnBitCount[0x1] = 1;
        pnBitCount[0x2] = 1;
        pnBitCount[0x3] = 2;
        pnBitCount[0x4] = 1;
        pnBitCount[0x5] = 2;
        pnBitCount[0x6] = 2;
        pnBitCount[0x7] = 3;
        pnBitCount[0x8] = 1;
        pnBitCount[0x9] = 2;
        pnBitCount[0xa] = 2;
        pnBitCount[0xb] = 3;
        pnBitCount[0xc] = 2;
        pnBitCount[0xd] = 3;
        pnBitCount[0xe] = 3;
        pnBitCount[0xf] = 4;
        pnBitCount[0x10] = 1;
        pnBitCount[0x11] = 2;
        pnBitCount[0x12] = 2;
        pnBitCount[0x13] = 3;
        pnBitCount[0x14] = 2;
        pnBitCount[0x15] = 3;
        pnBitCount[0x16] = 3;
        pnBitCount[0x17] = 4;
        pnBitCount[0x18] = 2;
        pnBitCount[0x19] = 3;
        pnBitCount[0x1a] = 3;
        pnBitCount[0x1b] = 4;
        pnBitCount[0x1c] = 3;
        pnBitCount[0x1d] = 4;
        pnBitCount[0x1e] = 4;
        pnBitCount[0x1f] = 5;
        pnBitCount[0x20] = 1;
        pnBitCount[0x21] = 2;
        pnBitCount[0x22] = 2;
        pnBitCount[0x23] = 3;
        pnBitCount[0x24] = 2;
        pnBitCount[0x25] = 3;
        pnBitCount[0x26] = 3;
        pnBitCount[0x27] = 4;
        pnBitCount[0x28] = 2;
        pnBitCount[0x29] = 3;
        pnBitCount[0x2a] = 3;
        pnBitCount[0x2b] = 4;
        pnBitCount[0x2c] = 3;
        pnBitCount[0x2d] = 4;
        pnBitCount[0x2e] = 4;
        pnBitCount[0x2f] = 5;
        pnBitCount[0x30] = 2;
        pnBitCount[0x31] = 3;
        pnBitCount[0x32] = 3;
        pnBitCount[0x33] = 4;
        pnBitCount[0x34] = 3;
        pnBitCount[0x35] = 4;
        pnBitCount[0x36] = 4;
        pnBitCount[0x37] = 5;
        pnBitCount[0x38] = 3;
        pnBitCount[0x39] = 4;
        pnBitCount[0x3a] = 4;
        pnBitCount[0x3b] = 5;
        pnBitCount[0x3c] = 4;
        pnBitCount[0x3d] = 5;
        pnBitCount[0x3e] = 5;
        pnBitCount[0x3f] = 6;
        pnBitCount[0x40] = 1;
        pnBitCount[0x41] = 2;
        pnBitCount[0x42] = 2;
        pnBitCount[0x43] = 3;
        pnBitCount[0x44] = 2;
        pnBitCount[0x45] = 3;
        pnBitCount[0x46] = 3;
        pnBitCount[0x47] = 4;
        pnBitCount[0x48] = 2;
        pnBitCount[0x49] = 3;
        pnBitCount[0x4a] = 3;
        pnBitCount[0x4b] = 4;
        pnBitCount[0x4c] = 3;
        pnBitCount[0x4d] = 4;
        pnBitCount[0x4e] = 4;
        pnBitCount[0x4f] = 5;
        pnBitCount[0x50] = 2;
        pnBitCount[0x51] = 3;
        pnBitCount[0x52] = 3;
        pnBitCount[0x53] = 4;
        pnBitCount[0x54] = 3;
        pnBitCount[0x55] = 4;
        pnBitCount[0x56] = 4;
        pnBitCount[0x57] = 5;
        pnBitCount[0x58] = 3;
        pnBitCount[0x59] = 4;
        pnBitCount[0x5a] = 4;
        pnBitCount[0x5b] = 5;
        pnBitCount[0x5c] = 4;
        pnBitCount[0x5d] = 5;
        pnBitCount[0x5e] = 5;
        pnBitCount[0x5f] = 6;
        pnBitCount[0x60] = 2;
        pnBitCount[0x61] = 3;
        pnBitCount[0x62] = 3;
        pnBitCount[0x63] = 4;
        pnBitCount[0x64] = 3;
        pnBitCount[0x65] = 4;
        pnBitCount[0x66] = 4;
        pnBitCount[0x67] = 5;
        pnBitCount[0x68] = 3;
        pnBitCount[0x69] = 4;
        pnBitCount[0x6a] = 4;
        pnBitCount[0x6b] = 5;
        pnBitCount[0x6c] = 4;
        pnBitCount[0x6d] = 5;
        pnBitCount[0x6e] = 5;
        pnBitCount[0x6f] = 6;
        pnBitCount[0x70] = 3;
        pnBitCount[0x71] = 4;
        pnBitCount[0x72] = 4;
        pnBitCount[0x73] = 5;
        pnBitCount[0x74] = 4;
        pnBitCount[0x75] = 5;
        pnBitCount[0x76] = 5;
        pnBitCount[0x77] = 6;
        pnBitCount[0x78] = 4;
        pnBitCount[0x79] = 5;
        pnBitCount[0x7a] = 5;
        pnBitCount[0x7b] = 6;
        pnBitCount[0x7c] = 5;
        pnBitCount[0x7d] = 6;
        pnBitCount[0x7e] = 6;
        pnBitCount[0x7f] = 7;
        pnBitCount[0x80] = 1;
        pnBitCount[0x81] = 2;
        pnBitCount[0x82] = 2;
        pnBitCount[0x83] = 3;
        pnBitCount[0x84] = 2;
        pnBitCount[0x85] = 3;
        pnBitCount[0x86] = 3;
        pnBitCount[0x87] = 4;
        pnBitCount[0x88] = 2;
        pnBitCount[0x89] = 3;
        pnBitCount[0x8a] = 3;
        pnBitCount[0x8b] = 4;
        pnBitCount[0x8c] = 3;
        pnBitCount[0x8d] = 4;
        pnBitCount[0x8e] = 4;
        pnBitCount[0x8f] = 5;
        pnBitCount[0x90] = 2;
        pnBitCount[0x91] = 3;
        pnBitCount[0x92] = 3;
        pnBitCount[0x93] = 4;
        pnBitCount[0x94] = 3;
        pnBitCount[0x95] = 4;
        pnBitCount[0x96] = 4;
        pnBitCount[0x97] = 5;
        pnBitCount[0x98] = 3;
        pnBitCount[0x99] = 4;
        pnBitCount[0x9a] = 4;
        pnBitCount[0x9b] = 5;
        pnBitCount[0x9c] = 4;
        pnBitCount[0x9d] = 5;
        pnBitCount[0x9e] = 5;
        pnBitCount[0x9f] = 6;
        pnBitCount[0xa0] = 2;
        pnBitCount[0xa1] = 3;
        pnBitCount[0xa2] = 3;
        pnBitCount[0xa3] = 4;
        pnBitCount[0xa4] = 3;
        pnBitCount[0xa5] = 4;
        pnBitCount[0xa6] = 4;
        pnBitCount[0xa7] = 5;
        pnBitCount[0xa8] = 3;
        pnBitCount[0xa9] = 4;
        pnBitCount[0xaa] = 4;
        pnBitCount[0xab] = 5;
        pnBitCount[0xac] = 4;
        pnBitCount[0xad] = 5;
        pnBitCount[0xae] = 5;
        pnBitCount[0xaf] = 6;
        pnBitCount[0xb0] = 3;
        pnBitCount[0xb1] = 4;
        pnBitCount[0xb2] = 4;
        pnBitCount[0xb3] = 5;
        pnBitCount[0xb4] = 4;
        pnBitCount[0xb5] = 5;
        pnBitCount[0xb6] = 5;
        pnBitCount[0xb7] = 6;
        pnBitCount[0xb8] = 4;
        pnBitCount[0xb9] = 5;
        pnBitCount[0xba] = 5;
        pnBitCount[0xbb] = 6;
        pnBitCount[0xbc] = 5;
        pnBitCount[0xbd] = 6;
        pnBitCount[0xbe] = 6;
        pnBitCount[0xbf] = 7;
        pnBitCount[0xc0] = 2;
        pnBitCount[0xc1] = 3;
        pnBitCount[0xc2] = 3;
        pnBitCount[0xc3] = 4;
        pnBitCount[0xc4] = 3;
        pnBitCount[0xc5] = 4;
        pnBitCount[0xc6] = 4;
        pnBitCount[0xc7] = 5;
        pnBitCount[0xc8] = 3;
        pnBitCount[0xc9] = 4;
        pnBitCount[0xca] = 4;
        pnBitCount[0xcb] = 5;
        pnBitCount[0xcc] = 4;
        pnBitCount[0xcd] = 5;
        pnBitCount[0xce] = 5;
        pnBitCount[0xcf] = 6;
        pnBitCount[0xd0] = 3;
        pnBitCount[0xd1] = 4;
        pnBitCount[0xd2] = 4;
        pnBitCount[0xd3] = 5;
        pnBitCount[0xd4] = 4;
        pnBitCount[0xd5] = 5;
        pnBitCount[0xd6] = 5;
        pnBitCount[0xd7] = 6;
        pnBitCount[0xd8] = 4;
        pnBitCount[0xd9] = 5;
        pnBitCount[0xda] = 5;
        pnBitCount[0xdb] = 6;
        pnBitCount[0xdc] = 5;
        pnBitCount[0xdd] = 6;
        pnBitCount[0xde] = 6;
        pnBitCount[0xdf] = 7;
        pnBitCount[0xe0] = 3;
        pnBitCount[0xe1] = 4;
        pnBitCount[0xe2] = 4;
        pnBitCount[0xe3] = 5;
        pnBitCount[0xe4] = 4;
        pnBitCount[0xe5] = 5;
        pnBitCount[0xe6] = 5;
        pnBitCount[0xe7] = 6;
        pnBitCount[0xe8] = 4;
        pnBitCount[0xe9] = 5;
        pnBitCount[0xea] = 5;
        pnBitCount[0xeb] = 6;
        pnBitCount[0xec] = 5;
        pnBitCount[0xed] = 6;
        pnBitCount[0xee] = 6;
        pnBitCount[0xef] = 7;
        pnBitCount[0xf0] = 4;
        pnBitCount[0xf1] = 5;
        pnBitCount[0xf2] = 5;
        pnBitCount[0xf3] = 6;
        pnBitCount[0xf4] = 5;
        pnBitCount[0xf5] = 6;
        pnBitCount[0xf6] = 6;
        pnBitCount[0xf7] = 7;
        pnBitCount[0xf8] = 5;
        pnBitCount[0xf9] = 6;
        pnBitCount[0xfa] = 6;
        pnBitCount[0xfb] = 7;
        pnBitCount[0xfc] = 6;
        pnBitCount[0xfd] = 7;
        pnBitCount[0xfe] = 7;
        pnBitCount[0xff] = 8;
    }

    // ====================== PRIVAT =================================================================

    private boolean SetAcc2BitBuffer( RandomAccessFile inF, int nDataLen )
    {
      // Reads nDataLen bytes from inF's current position and ORs them into the current set from
      // byte 0: ppbBitBuffer[nCurPos] in memory mode, pbMaxExtBuffer in file mode. The caller must
      // position inF and set nCurPos, plus nCurBBPos and an open rafCurBB in file mode. nDataLen
      // must not exceed nMaxSize, or the index runs past the array. Returns false on a short read
      // or I/O error.
      int i, j, nL;
      long lAccPos;
      byte[] data;

      try {
          lAccPos = 0L;
          if( bExtern ) {
              // In file mode rafCurBB is moved to the slot start. The bytes themselves go only to
              // pbMaxExtBuffer, which the caller writes out.
              lAccPos = nCurBBPos * nMaxSize;
              rafCurBB.seek(lAccPos);
          }
          for( i = 0; i < nDataLen; ) {
              if ((nDataLen - i) > nMaxTempBuf) nL = nMaxTempBuf;
              else nL = nDataLen - i;

              data = new byte[nL];
              if (inF.read(data) != nL) return false;
              if (!bExtern) {
                  for( j = 0; j < nL; j++ )
                      ppbBitBuffer[nCurPos][i + j] |= data[j];
              } else {
                  for (j = 0; j < nL; j++)
                      pbMaxExtBuffer[i + j] |= data[j];
              }
              i += nL;
          }
          return true;
      } catch (IOException e) {
          ClsUtils.Write2ErrLog("RtvBitBuffer.SetAcc2BitBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage());
          return false;
      }
    }

    /**
     * Combines slot nBB2 into slot nBB1 of the temp file, chunk by chunk. Mode 1 is OR, 2 is AND,
     * 3 is XOR, and 4 inverts nBB1 while ignoring the chunk from nBB2; any other mode rewrites the
     * bytes unchanged. Two handles on the same file let source and destination be read
     * independently. Returns 0, or -1 on a short read or I/O error.
     */
    private int SetExternBitwise( int nBB1, int nBB2, int nMode )
    {
        int i, j, nL;
        long L;
        byte[] data, data2;

        try( RandomAccessFile f1 = new RandomAccessFile(szLocalTempFile,"rw");
             RandomAccessFile f2 = new RandomAccessFile(szLocalTempFile,"r") )
        {
            L = nBB1*nMaxSize;
            f1.seek(L);
            f2.seek(nBB2*nMaxSize);
            for( i = 0; i < nMaxSize; )
            {
                if( (nMaxSize-i) > nMaxTempBuf ) nL = nMaxTempBuf;
                else nL = nMaxSize - i;
                data = new byte[nL];
                data2 = new byte[nL];
                // Both reads must return full chunks. A short read returns -1, and the chunks
                // already rewritten stay changed.
                if( f1.read(data)==nL && f2.read(data2)==nL )
                {
                    switch( nMode )
                    {
                        case 1: for( j = 0; j < nL; j++ ) data[j] |= data2[j];
                                break;
                        case 2: for( j = 0; j < nL; j++ ) data[j] &= data2[j];
                                break;
                        case 3: for( j = 0; j < nL; j++ ) data[j] ^= data2[j];
                                break;
                        case 4: for( j = 0; j < nL; j++ ) data[j] ^= (byte)0xFF;
                                break;
                    }
                }
                else
                {
                    return -1;
                }
                // f1's read moved its position forward by nL, so it seeks back to L to overwrite
                // exactly the chunk just read. L then advances to the next chunk.
                f1.seek(L);
                f1.write(data);
                L += nL;
                i += nL;
            }
        }
        catch ( IOException e )
        {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.SetExternBitwise (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return -1;
        }
        return 0;
    }

    /**
     * Read-modify-write of one byte in the rafCurBB file, at slot nCurBBPos plus nPos, ORing in
     * nByte so the byte's other bits survive. If the byte lies past the file's end, the read gets
     * nothing and nByte is written alone. Returns false only on an I/O error.
     */
    private boolean SetBitBuffer( int nPos, byte nByte )
    {
        try {
            byte[] data = new byte[1];
            rafCurBB.seek(((long)nCurBBPos*(long)nMaxSize)+(long)nPos);
            rafCurBB.read(data);
            rafCurBB.seek(((long)nCurBBPos*(long)nMaxSize)+(long)nPos);
            data[0] |= nByte;
            rafCurBB.write(data);
            return true;
        }
        catch( IOException e ) {
            ClsUtils.Write2ErrLog( "RtvBitBuffer.SetBitBuffer (IOException)", PubTools.GetCatchMessage("RTV_ERR"), e.getMessage() );
            return false;
        }
    }

    /** Liest für einen Bitbuffer die Treffer aus. Das ist der ungebrochene oder keine sortierte Zugriff.
     * @param nBBPos Interne relative Position für den BitBuffer.
     * @param pnHits Init. Array, welches hier gefüllt wird.
     */
    private void GetLocalHitPoints( int nBBPos, int[] pnHits )
    {
        // Memory mode: GetBitBuffer returns the slot's array. pnHits must have room for every set
        // bit. Hits come out in ascending 0-based order; for example, byte 2 = 0x41 gives 17 and
        // 23.
        byte[] data = GetBitBuffer(nBBPos);
        int i, nId, nPos = 0;

        for( i = 0; i < nMaxSize; i++ )
        {
            if( data[i] == 0 ) continue;
            nId = i*8;
            if( (data[i]&0x80) == 0x80 ) pnHits[nPos++] = nId;
            if( (data[i]&0x40) == 0x40 ) pnHits[nPos++] = nId+1;
            if( (data[i]&0x20) == 0x20 ) pnHits[nPos++] = nId+2;
            if( (data[i]&0x10) == 0x10 ) pnHits[nPos++] = nId+3;
            if( (data[i]&0x08) == 0x08 ) pnHits[nPos++] = nId+4;
            if( (data[i]&0x04) == 0x04 ) pnHits[nPos++] = nId+5;
            if( (data[i]&0x02) == 0x02 ) pnHits[nPos++] = nId+6;
            if( (data[i]&0x01) == 0x01 ) pnHits[nPos++] = nId+7;
        }
    }

    /** Erzeugt die sortierte Trefferliste anhand der mit SetActiveSortFile() geladenen
     * Sortierreihenfolge. Weicht die Anzahl der gefundenen Treffer ab, ist das ein Fehler.
     * @return Zurückgelieferte Liste mit Treffern oder null.
     */
    private int[] GetLocalHitPointsSorted( int nBitSet, int nMaxData )
    {
        // The hits come first in ascending order. Then each sort-order entry, in turn, is searched
        // for in the hit list, and a match is appended. The result follows the sort file, at a
        // cost of up to sort size times hit count comparisons.
        int n, i, j, nL = vectorSortOrder.size();
        int[] nDocOrder = new int[nMaxData];
        int[] pnSort = new int[nMaxData];

        GetLocalHitPoints(nBitSet,nDocOrder);
        for( i = n = 0; i < nL; i++ )
        {
            j = vectorSortOrder.elementAt(i);
            for( int k = 0; k < nDocOrder.length; k++ )
            {
                if( nDocOrder[k] != j ) continue;
                else {
                    pnSort[n++] = j;
                    break;
                }
            }
        }

        // Example: hits {2,5} with sort order [5,7] give n = 1, not 2, because hit 2 is missing
        // from the order.
        if( n != nMaxData ) {
            nLastError = 33;
            return null;
        }
        else return pnSort;
    }
}
