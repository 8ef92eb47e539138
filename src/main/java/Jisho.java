/*
 * Turns a kana reading into a list of conversion candidates for a Japanese input method and
 * remembers chosen conversions in a small persistent cache. setWord resets the list with the
 * input's literal and kana forms. getNext then extends it on demand: first from the cache, then
 * from the SKK-format dictionary part picked by the first kana (read from a resource stream or
 * from parts held in memory), then again with a leading お removed. The kakutei overloads commit a
 * candidate by reordering or inserting cache entries, which storeCache saves and the constructor
 * reloads. setWord must run before getNext, getPrev or kakutei.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Jisho 
{
	private String sFileName;
	private String sWord; // 日本語単語
	/**
	 * Part of sWord left after the matched dictionary key or cached reading; searchDict and
	 * dictMatch set it, and it is appended to every candidate built from that match.
	 */
	private String sRemain;
	
	/**
	 * Maps a rank (0 is the front) to a slot of the parallel arrays below. Ranks 0..iCachePos form
	 * a permutation of the used slots, so reordering the cache moves only bytes here.
	 */
	private byte[] indexCache;
	private String[] wordCache;
	private String[] contCache;
	/**
	 * getHash of each slot's reading, compared before the costlier startsWith in searchDict.
	 */
	private byte[] hashCache;
	/**
	 * True for entries committed through kakutei(String, String); these go to rank 0 on each hit,
	 * while unflagged entries are placed behind the leading flagged ones by hitCacheIndex2.
	 */
	private boolean[] stCache;
	/**
	 * Highest rank in use, -1 for an empty cache; since slots are handed out in order, it is also
	 * the highest used slot.
	 */
	private int iCachePos;
	
	/**
	 * Dictionary parts held whole when bMemDic is set; entry i holds part i + 1, or null if that
	 * part was empty or failed to load.
	 */
	private char[][] caMemDict;
	private char[] caMD;
	/**
	 * True until the cache has been searched once for the current reading, so each reading
	 * consults the cache only on its first searchDict call.
	 */
	private boolean bCacheMode = true;
	/**
	 * Set by setWord so the next searchDict opens the resource part for idx; in stream mode the
	 * reader then stays open across calls.
	 */
	private boolean bNeedOpenDic = true;
	/**
	 * Tells the kana helpers called from setWord that no head node has been written yet, so the
	 * first of them to produce a form reuses v as the head instead of appending.
	 */
	private boolean bFirstV = false;
	public boolean bCN = false;
	private int idx;
	/**
	 * v is the head of the candidate list and is reused for every reading, vCurrent is the
	 * candidate now shown, and vBase is the hiragana node setWord adds last, after which checkDup
	 * looks for repeats.
	 */
	private Vect v,vCurrent,vBase;
	private char cIni;
	/**
	 * Either empty or "お" once setWord2 strips that prefix; it is put back in front of every later
	 * candidate and cached reading.
	 */
	private String sPre = "";
	public String sError;
	public StringBuffer sbDebug;
	public static byte dicVersion = 3;
	public static byte dicType = 0;
	private InputStream in = null;
	private InputStreamReader isn = null;
	private static String enc = "UTF-8";

	public int iCacheHit;
	public int iTotalHit;
	/**
	 * Slot count of the cache; at 128 every slot number 0..127 fits in a non-negative byte, as
	 * indexCache needs.
	 */
	public static int iNumCacheEntries = 16 * 8;
	/**
	 * Length of the leading rank window that hitCacheIndex2 searches for the first entry without
	 * the stCache flag.
	 */
	public static int iNumStCache = 16;
	/**
	 * Fixed byte length of the single kjCache record; storeCache drops entries that would not fit.
	 */
	public static int iCacheSize = 256 * 10; 
	/**
	 * Particle kana: when the text left after a dictionary key starts with one of these,
	 * searchDict caches the conversion without it; otherwise the following kana is cached along
	 * with the word.
	 */
	private static String sSetuzokusi = "てにをはともを" +
									"がでの";

	public boolean bLoadIndex;
	public boolean bMemDic;
	public String sUdicErr = null;

	/**
	 * The steps run in a fixed order: the resource name must be known before loadDict reads its
	 * parts, and loadIndex may set bCN from the stored record before it is copied to KKJConv.
	 */
	public Jisho()
	{
		v = new Vect();
		idx = -1;
		setDictName();
		sError = "";
		// A missing or outdated dicVer record is rewritten with the current version and type.
		bLoadIndex = loadIndex();
		if(bLoadIndex == false)
		{
			storeIndex();
		}

		KKJConv.bCN = bCN;
		sbDebug = new StringBuffer();
		// cacheInit allocates the cache arrays before loadCache fills them from the record store.
		cacheInit();
		
		bMemDic = KKJConv.bMemDic;
		if(bMemDic == true) loadDict();
	}
	
	//-------------------------------------------------------------------------- 
	private void setDictName()
	{
		// Probes three resource names in turn and keeps the first that opens. The probe stream is
		// closed at once; lookups later open numbered parts built from this name.
		sFileName = "/SKK-JISYO.M";
		in = getClass().getResourceAsStream(sFileName);
		if(in == null)
		{
			sFileName = "/SKK-JISYO.MML";
			in = getClass().getResourceAsStream(sFileName);
			if(in == null)
			{
				sFileName = "/SKK-JISYO.L";
				in = getClass().getResourceAsStream(sFileName);
			}
		}
		
		try
		{
			// If none opens, sFileName keeps the last name tried and the failure is reported
			// through sError.
			if(in == null)
			{
				sError = "Dictionary Resource Open Failure.";
			}
			else
			{
				in.close();
			}
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		in = null;
	}
	//-------------------------------------------------------------------------- 
	private void cacheInit()
	{
		iTotalHit = 0;
		iCacheHit = 0;

		indexCache = new byte[iNumCacheEntries];
		hashCache = new byte[iNumCacheEntries];
		wordCache = new String[iNumCacheEntries];		
		contCache = new String[iNumCacheEntries];
		stCache = new boolean[iNumCacheEntries];
		
		// indexCache starts as the identity order, so entries loaded into slots 0..n keep the rank
		// order in which storeCache wrote them.
		for(int i = 0; i < iNumCacheEntries; i++)
		{
			indexCache[i] = (byte)i;
			hashCache[i] = 0;
			stCache[i] = false;
		}
		iCachePos = -1;
		loadCache();
	}
	//-------------------------------------------------------------------------- 
	private void loadDict()
	{
		// Array index ii - 1 holds part ii, matching caMemDict[idx - 1] in searchDict.
		caMemDict = new char[46][];
		char c;
		int ii, iRead;
		int iTotLen = 0;
		int iLen = 0;
		StringBuffer sb = new StringBuffer();
		
		// The dictionary is split into resources sFileName plus ".1" to ".46", one per group of
		// initial kana as numbered by getIndx; each is kept whole as a char array.
		for(ii = 1; ii <= 46; ii++)
		{
			try
			{
				sbDebug.append("loadDict open ");
				in = getClass().getResourceAsStream(sFileName + "." + ii);
				isn = new InputStreamReader(in, enc);
			
				// the first line holds the length of the rest of the file
				iLen = 0;
				sb.delete(0, sb.length());
				
				while((iRead = isn.read()) != -1)
				{
					// iLen counts every char of the header line, including skipped '\r' and ';'
					// and the newline, so the array sized below also holds the header. Example:
					// header ";1234\n" gives iLen 6, sb "1234" and iTotLen 1240.
					iLen++;
					c = (char)iRead;
					if(c == '\n') break;
					if(c == '\r' || c == ';') continue;
					sb.append(c);				
				}
				// The stream is reopened from the start because the array is filled with the
				// header included.
				in.close();
		
				// An empty part, whose first read already returns -1, leaves a null entry that
				// searchDict treats as having no lines.
				if(0 < iLen)
				{
					iTotLen = iLen + Integer.parseInt(sb.toString());
					caMD = new char[iTotLen];
					in = getClass().getResourceAsStream(sFileName + "." + ii);
					isn = new InputStreamReader(in, enc);
					// A read may return fewer chars than asked, so it is repeated until the part is full.
					for(iLen = 0; iLen < iTotLen && (iRead = isn.read(caMD, iLen, iTotLen - iLen)) != -1; iLen += iRead);
				}
				else caMD = null;
				
				caMemDict[ii - 1] = caMD;
			}
			catch (IOException e) 
			{
			    // An I/O failure is recorded in sError and sbDebug, and this part's entry stays
			    // null.
			    sbDebug.append(""+e);
			    sError = "loadDict: " +  e;
			}
			
			// Runs on both paths, closing whichever stream was opened last.
			try
			{
				in.close();
			}
			catch(IOException e)
			{}
		}
		in = null;
	}
	
	//-------------------------------------------------------------------------- 
	private void loadCache()
	{
		RecordStore store = null;
		RecordStore storeStat = null;
		int ii;
		int iIndx, iWPos, iCPos;
				
		try
		{
			// Current format: one record holding zero-terminated reading and candidate strings in
			// rank order.
			store = RecordStore.openRecordStore("kjCache", false);
		}
		catch (Exception e)
		{
			// When kjCache is missing, the old two-store format is converted instead. store stays
			// null, so the getRecord below throws and the empty catch skips the rest, keeping what
			// loadCache2 read.
			loadCache2();
		}
		
		try
		{
			iIndx = 0;
			iWPos = 0;
			iCPos = 0;
			byte[] buf = store.getRecord(1);
			if(0 < buf.length)
			{
				// words and candidates alternate, each terminated by 0;
				// a leading '\r' in a candidate sets its stCache flag
				for(ii = 0; ii < buf.length; ii++)
				{
					// Example: the bytes of "か", 0, "蚊", 0, 0 give reading "か" and candidate "蚊"
					// in slot 0; the second zero then ends the scan, leaving iCachePos 0.
					if(buf[ii] == 0)
					{
						// Two zeros in a row make an empty field, which ends the list; storeCache
						// ends its record that way.
						if(ii != iIndx)
						{
							// Fields alternate, so equal counters mean the next field is a
							// reading.
							if(iWPos == iCPos)
							{
								wordCache[iWPos] = new String(buf, iIndx, ii - iIndx, enc);
								hashCache[iWPos] = getHash(wordCache[iWPos]);
								iWPos++;
								// The candidate of the last word is still to come; the candidate
								// branch ends the loop.
								iIndx = ii+1;
							}
							else
							{
								contCache[iCPos] = new String(buf, iIndx, ii -iIndx, enc);
								if(contCache[iCPos].startsWith("\r"))
								{
									stCache[iCPos] = true;
									contCache[iCPos] = contCache[iCPos].substring(1);
								}
								else
								{
									stCache[iCPos] = false;
								}
								iCPos++;
								// Stops once all iNumCacheEntries pairs are filled, since a
								// further pair would run past the arrays.
								if (iCPos < iNumCacheEntries)
								{
									iIndx = ii+1;
								}
								else
								{
									break;
								}
							}
						}
						else
						{
							break;
						}
					}
				}
				// Only complete pairs count; a reading without its candidate is ignored.
				iCachePos = iCPos-1;
			}
			
			// The hit counters sit in records 1 and 2, in the base-128 form of int2ba.
			storeStat = RecordStore.openRecordStore("statCache", false);
			iCacheHit = ba2int(storeStat.getRecord(1));
			iTotalHit = ba2int(storeStat.getRecord(2));


		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if(null != store)
				{
					store.closeRecordStore();
				}
				if(null != storeStat)
				{
					storeStat.closeRecordStore();
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	//-------------------------------------------------------------------------- 
	private void loadCache2()
	{
		RecordStore store = null;
		RecordStore storeCnt = null;
		RecordStore storeStat = null;
		int ii;

		try
		{
			// Older format: record n of wordCache holds a reading and record n of contCache its
			// candidate. The first empty record in either store ends the list, and stCache stays
			// false for every entry.
			store = RecordStore.openRecordStore("wordCache", false);
			storeCnt = RecordStore.openRecordStore("contCache", false);
			int iNums = store.getNumRecords();
			for(ii = 0; ii < iNums; ii++)
			{
				byte[] buf = store.getRecord(ii + 1);
				if(0 != buf.length)
				{
					wordCache[ii] = new String(buf, enc);
					hashCache[ii] = getHash(buf);
					byte[] buf2 = storeCnt.getRecord(ii + 1);
					if(0 != buf2.length)
					{
						contCache[ii] = new String(buf2, enc);
					}
					else
					{
						break;
					}
				}
				else
				{
					break;
				}

			}
			// ii is the number of pairs read, whether the loop ended at a break or ran out of
			// records.
			iCachePos = ii -1;

			storeStat = RecordStore.openRecordStore("statCache", false);
			iCacheHit = ba2int(storeStat.getRecord(1));
			iTotalHit = ba2int(storeStat.getRecord(2));

		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if(null != store)
				{
					store.closeRecordStore();
				}
				if(null != storeCnt)
				{
					storeCnt.closeRecordStore();
				}
				if(null != storeStat)
				{
					storeStat.closeRecordStore();
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The old stores are deleted even if reading failed; the converted entries reach kjCache
		// only when storeCache runs later.
		delOldCache();
	}
	
	//-------------------------------------------------------------------------- 
	private void delOldCache()
	{
		try
		{
			// sError is set only when both deletions succeed.
			RecordStore.deleteRecordStore("wordCache");
			RecordStore.deleteRecordStore("contCache");
			sError = "Old Cache was deleted.";
		}
		catch(Exception e)
		{
			// Old Cacheがない場合は、エラーになる
		}
	}
	
	//-------------------------------------------------------------------------- 
	private int ba2int(byte ba[])
	{
		// Reads four base-128 digits, least significant first: {44, 2, 0, 0} gives 2 * 128 + 44 =
		// 300.
		int id = 0;
		int ii;
		for(ii = 3; ii >= 0 ;ii--)
		{
			id *= 0x80;
			id += ba[ii];
		}
		return id;
	}
	//-------------------------------------------------------------------------- 
	private byte[] int2ba(int num)
	{
		// Writes num as four base-128 digits, least significant first, so each byte stays within
		// 0..127 for non-negative input. Values from 0 to 268435455 (128^4 - 1) survive the round
		// trip through ba2int.
		byte[] buf = new byte[4];
		int ii;
		for(ii = 0; ii < 4; ii++)
		{
			buf[ii] = (byte)(num % 0x80);
			num /= 0x80;
		}
		return buf;
	}
	//-------------------------------------------------------------------------- 
	private byte getHash(String str)
	{
		// Hashes the UTF-8 bytes; if the encoding is refused, the hash is 0.
		byte b = 0;
		try
		{
			b = getHash(str.getBytes(enc));
		}
		catch(UnsupportedEncodingException e)
		{
			
		}
		return b;
	}
	//-------------------------------------------------------------------------- 
	private byte getHash(byte[] b)
	{
		// The hash is the third byte, which is the last byte of a leading three-byte UTF-8 char
		// such as a kana; shorter input gives 0. It only filters candidates, and searchDict still
		// compares the strings.
		if(b.length < 3) return 0;
		return(b[2]);
	}
	//-------------------------------------------------------------------------- 
	public void storeCache()
	{
		byte[] buf;
		byte[] tmp;
		byte[] tmp2;
		int ii;
		int iLen = 0;
		RecordStore store = null;
		
		// The record always has iCacheSize bytes; unused bytes stay zero, which the loader reads
		// as the end marker.
		buf = new byte[iCacheSize];
		
		try
		{
			try
			{
				RecordStore.deleteRecordStore("kjCache");
			}
			catch(RecordStoreNotFoundException e)
			{
				
			}
			store = RecordStore.openRecordStore("kjCache", true);
			
			// Entries are written in rank order, so after a reload the slot order equals the saved
			// ranking.
			for(ii = 0; ii <= iCachePos; ii++)
			{
				byte iP = indexCache[ii];
				tmp = wordCache[iP].getBytes(enc);
				
				// The extra 2 bytes leave room for this field's terminator and the zero that ends
				// the list. An entry that would not fit stops the loop, dropping it and every
				// entry ranked after it.
				if(iCacheSize < iLen + tmp.length + 2)
				{
					break;
				}
				
				int jj;
				for(jj = 0; jj < tmp.length; jj++)
				{
					buf[iLen + jj] = tmp[jj];
				}
				buf[iLen + tmp.length] = 0;
				iLen += tmp.length + 1;
				
				String s = "";
				// A leading '\r' records the stCache flag; loadCache strips it again.
				if(stCache[iP]) s = "\r";
				s += contCache[iP];
				tmp2 = s.getBytes(enc);
				
				// If only the candidate is too long, its reading is already written. The zero
				// written after the loop then follows the reading's terminator, and loadCache
				// discards that unpaired reading.
				if(iCacheSize < iLen + tmp2.length + 2) 
				{
					break;
				}
				
				for(jj = 0; jj < tmp2.length; jj++)
				{
					buf[iLen + jj] = tmp2[jj];
				}
				buf[iLen + tmp2.length] = 0;
				
				iLen += tmp2.length + 1;
			}
			buf[iLen] = 0;
			// Guards the second zero so a nearly full buffer is not overrun; the buffer's bytes
			// are zero already.
			if(iLen + 1 < iCacheSize)
			{
				buf[iLen + 1] = 0;
			}
			store.addRecord(buf,0, buf.length);
			store.closeRecordStore();
			
			try
			{
				// statCache is recreated so that it holds exactly the two counter records that
				// loadCache reads as records 1 and 2.
				RecordStore.deleteRecordStore("statCache");
			}
			catch(RecordStoreNotFoundException e)
			{
				
			}
			RecordStore storeStat = RecordStore.openRecordStore("statCache", true);
			storeStat.addRecord(int2ba(iCacheHit),0, 4);
			storeStat.addRecord(int2ba(iTotalHit),0, 4);
			storeStat.closeRecordStore();

		}
		catch (Exception e)
		{
			sError = "storeIndex: " +  e;
			e.printStackTrace();
			// A failed addRecord must not leave kjCache open; a store already closed just throws.
			try
			{
				if(null != store) store.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
		}
	}

	//-------------------------------------------------------------------------- 
	public String cacheStatusReport(char cBr)
	{
		// One flag per possible hash byte, offset by 128 so that -128..127 index 0..255; their sum
		// is the number of distinct hashes in use.
		int iHash[] = new int[256];
		int ii = 0, hash, cntBytes;
		cntBytes = 0;
		StringBuffer sb = new StringBuffer();
		try
		{
		for(ii = 0; ii < 256; ii++) iHash[ii] = 0;
		for(ii = 0; ii <= iCachePos; ii++)
		{
			iHash[hashCache[ii] + 128] = 1;
			// Counts each reading and candidate in UTF-8 plus its terminator, without the '\r'
			// flag byte that storeCache adds.
			cntBytes += wordCache[ii].getBytes(enc).length + 1;
			cntBytes += contCache[ii].getBytes(enc).length + 1;
		}
		}
		catch (Exception e)
		{
			sb.append(""+hashCache[ii]);
			e.printStackTrace();
		}
		
		hash = 0;
		for(ii = 0; ii < 256; ii++) hash += iHash[ii];
		// iRatio is in hundredths of a percent: 3 hits in 4 gives 7500, shown as "75.00%".
		long iRatio = 0 == iTotalHit ? 0 : iCacheHit * 10000L / iTotalHit;
		int iRatio1 = (int)(iRatio % 100);
		long iRatio2 = iRatio / 100;
		sb.append("[ Cache Statistical Summary ]" + cBr);
		sb.append(" Cache hit ratio : " + iRatio2 + "." + (iRatio1 < 10 ? "0" : "") + iRatio1 + "%" + cBr);
		sb.append(" Total cache hit = " + iCacheHit + cBr);
		sb.append(" Total Retrieve = " + iTotalHit + cBr);
		sb.append(" Hash Variety : " + hash + cBr);
		sb.append(" Number of cache entries = " + (iCachePos + 1) + cBr);
		sb.append(" Cache size = " + cntBytes + " byte" + cBr);
		sb.append(" sError: " + sError + cBr);
		
		return sb.toString(); 
	}
	
	//-------------------------------------------------------------------------- 
	public String printCache(char cBr)
	{
		int ii, ik;
		StringBuffer sb = new StringBuffer();
		sb.append("Cache Entries" + cBr);
		// Lists entries in rank order as slot, hash, reading and candidate, with '*' marking an
		// stCache entry.
		for(ii = 0; ii <= iCachePos; ii++)
		{
			ik = indexCache[ii];
			sb.append("" + ik + ", " + hashCache[ik] + ", " +
					wordCache[ik] + ", " + contCache[ik] + (stCache[ik] == true ? "*" : "") + cBr);
		}
		return sb.toString();
	}
	
	//-------------------------------------------------------------------------- 
	public void kakutei()
	{
		// Every commit counts toward iTotalHit; if a counter wraps negative, both restart at 0 so
		// the ratio stays meaningful.
		iTotalHit++;
		if(iTotalHit < 0)
		{
			iCacheHit = 0;
			iTotalHit = 0;
		}
		// cachePosition -2 marks forms that are never cached: the supplied text, its full-width
		// form and the plain hiragana.
		if(-2 == vCurrent.cachePosition) return;
		
		int iPos;
		// A cachePosition of 0 or more is the rank the entry had when searchDict found it; the
		// entry is only promoted and counted as a hit.
		if(0 <= (iPos = vCurrent.cachePosition))
		{
			if(stCache[indexCache[iPos]])
			{
				hitCacheIndex(iPos);
			}
			else
			{
				hitCacheIndex2(iPos);
			}
			iCacheHit++;
			if(iCacheHit < 0)
			{
				iTotalHit = 0;
				iCacheHit = 0;
			}
			return;
		}
		
		// A new entry takes the next free slot while any remain; once all 128 are used, the slot
		// at the last rank is overwritten.
		if(iCachePos < iNumCacheEntries - 1)
		{
			iCachePos++;
			iPos = iCachePos;
			indexCache[iCachePos] = (byte)iCachePos;
		}
		else
		{
			iPos = indexCache[iCachePos];
		}
		
		wordCache[iPos] = vCurrent.cacheYomi;
		contCache[iPos] = vCurrent.cacheWord;
		hashCache[iPos] = getHash(vCurrent.cacheYomi);
		stCache[iPos] = false;
		// hitCacheIndex2 then lifts the new entry from the last used rank to just behind the
		// leading stCache entries.
		hitCacheIndex2(iCachePos);
	}	

	//-------------------------------------------------------------------------- 
	public void kakutei(String str1, String str2)
	{
		// Commits an explicit reading and word pair. If the shown candidate came from the cache
		// with the same pair, it is promoted; otherwise a new flagged entry is stored at rank 0,
		// even if an equal pair sits elsewhere in the cache.
		byte hash = getHash(str1);
		iTotalHit++;
		if(iTotalHit < 0)
		{
			iCacheHit = 0;
			iTotalHit = 0;
		}
		if(0 <= vCurrent.cachePosition)
		{
			// Comparing hashes first skips the string comparisons for most mismatches.
			if(hash == getHash(vCurrent.cacheYomi))
			{
				if(0 == str1.compareTo(vCurrent.cacheYomi) && 
						0 == str2.compareTo(vCurrent.cacheWord))
				{
					hitCacheIndex(vCurrent.cachePosition);
					iCacheHit++;
					if(iCacheHit < 0)
					{
						iTotalHit = 0;
						iCacheHit = 0;
					}
					return;
				}
			}
		}
		int iPos;
		if(iCachePos < iNumCacheEntries - 1)
		{
			iCachePos++;
			iPos = iCachePos;
			indexCache[iCachePos] = (byte)iCachePos;
		}
		else
		{
			iPos = indexCache[iCachePos];
		}
		
		wordCache[iPos] = str1;
		contCache[iPos] = str2;
		hashCache[iPos] = hash;
		stCache[iPos] = true;
		hitCacheIndex(iCachePos);
	}	


	//-------------------------------------------------------------------------- 
	public void kakutei(int iSeq)
	{
		// Walks from the head to the node whose seq equals iSeq and commits it. The walk stops at
		// the list end or on reaching a node with seq 0, so an unmatched iSeq commits nothing but
		// still leaves vCurrent moved.
		vCurrent = v;
		while(true)
		{
			if(iSeq == vCurrent.seq)
			{
				kakutei();
				return;
			}
			if(null == vCurrent.next) return;
			vCurrent = vCurrent.next;
			if(0 == vCurrent.seq) return;
		}
	}
	//-------------------------------------------------------------------------- 
	public void hitCacheIndex2(int iPos)
	{
		// Example: with ranks 0 and 1 flagged and rank 2 not, ii becomes 2, and moving rank 5
		// shifts ranks 2..4 down by one and puts its slot at rank 2. If all 16 leading ranks are
		// flagged, ii stays 16.
		int ii = iNumStCache;
		byte tmp = indexCache[iPos];
		int jj;
		for(jj = 0; jj < iNumStCache; jj ++)
		{
			if(! stCache[indexCache[jj]])
			{
				ii = jj;
				break;
			}
		}

		for(jj = iPos; jj > ii; jj--)
		{
			indexCache[jj] = indexCache[jj - 1];
		}
		indexCache[ii] = tmp;
	}
	
	//-------------------------------------------------------------------------- 
	public void hitCacheIndex(int iPos)
	{
		// Moves the slot at rank iPos to rank 0, shifting ranks 0..iPos-1 down by one.
		byte tmp = indexCache[iPos];
		int ii;
		for(ii = iPos; ii > 0; ii--)
		{
			indexCache[ii] = indexCache[ii - 1];
		}
		indexCache[0] = tmp;
	}
	
	//-------------------------------------------------------------------------- 
	public int getAll()
	{
		while(v != vCurrent) getNext();
		// Calls getNext until the list wraps back to the head, which forces every remaining cache,
		// dictionary and お-stripped search. Wrapping sets v.prev to the tail, whose seq plus one
		// is returned.
		return v.prev.seq + 1;
	}
	
	//-------------------------------------------------------------------------- 
	public int getCurrentSeq()
	{
		return vCurrent.seq;
	}

	//-------------------------------------------------------------------------- 
	public String getFirst()
	{
		return v.word;
	}

	//-------------------------------------------------------------------------- 
	public String getNext()
	{
		Vect searchStat;
		
		// Steps to an existing next node, or else extends the list: searchDict first, then
		// setWord2, each returning the first node it appended. When both find nothing, the list
		// wraps to the head and v.prev is pointed at the tail, so getPrev from the head reaches
		// the end.
		if(null != vCurrent.next)
		{
			vCurrent = vCurrent.next;
		}
		else
		if(null != (searchStat = searchDict()))
		{
			vCurrent = searchStat;
		}
		else
		if(null != (searchStat = setWord2()))
		{
			vCurrent = searchStat;
		}
		else
		{
			vCurrent = v;	v.prev = v.getLast();
		}
		return vCurrent.word;
	}
	
	//-------------------------------------------------------------------------- 
	public String getPrev()
	{
		// Stays put when there is no previous node, which is the head's case until getNext has
		// wrapped once.
		if(null != vCurrent.prev)
		{
			vCurrent = vCurrent.prev;
		}
		return vCurrent.word;
	}

	//-------------------------------------------------------------------------- 
	public Vect setWord2()
	{
		Vect vRet = null;
		// Runs at most once per setWord, since sPre is non-empty afterwards. A one-char reading is
		// left alone because nothing would remain.
		if('お' == sWord.charAt(0) && 0 == sPre.compareTo("") && 1 < sWord.length())
		{
			sPre = "お";
			sWord = sWord.substring(1);
			cIni = sWord.charAt(0);
			// The part is chosen again from the new first kana. The cache is not searched again,
			// because the searchDict call that came first has already cleared bCacheMode.
			idx = getIndx(cIni);
			if(bMemDic == false)
			{
				try
				{
					in.close();
					in = getClass().getResourceAsStream(sFileName + "." + idx);
					isn = new InputStreamReader(in, enc);
				}
				catch (IOException e) 
				{
				    sError = "setWord2: " +  e;
					e.printStackTrace();
				}
			}
			vRet = searchDict();
		}
		return vRet;

	}
	//-------------------------------------------------------------------------- 
	public void setWord(String str, String strCache)
	{
		// Resets the conversion for reading str; a non-empty strCache becomes the head candidate,
		// followed by its full-width form.
		bCacheMode = true;
		sPre = "";
		sWord = str;
		cIni = str.charAt(0);
		
		if(0 != strCache.compareTo(""))
		{
			v.word = strCache;
			v.cachePosition = -2;
			vCurrent = v;
			v.next = null;
			v.prev = null;
			setZenkaku(strCache);
			bFirstV = false;
		}
		else
		{
			bFirstV = true;
		}
		
		// Kana forms are appended in this order: half-width katakana, full-width katakana,
		// hiragana. The first two are added only when some char converts; the hiragana is always
		// added.
		setHanKana(str);
		setZenKana(str);
		setHiragana(str);
		// vBase marks the last fixed form, and checkDup compares new candidates only with the
		// nodes after it.
		vBase = vCurrent;
		
		idx = getIndx(cIni);
		// Any reader left from the previous reading is closed, so that searchDict reopens the part
		// for the new idx.
		bNeedOpenDic = true;
		if(bMemDic == false)
		{
			try
			{
				if(null != in)
				{
					in.close();
					in = null;
				}
			}
			catch (IOException e) 
			{
			    sError = "setWord in.close: " + e;
				e.printStackTrace();
			}
		}
	}

	//-------------------------------------------------------------------------- 
	private void setHiragana(String strCache)
	{
		// The hiragana node carries cachePosition -2, so committing it never touches the cache.
		if(bFirstV)
		{
			v.word = strCache;
			v.cacheWord = strCache;
			v.cacheYomi = strCache;
			v.cachePosition = -2;

			vCurrent = v;		v.next = null; 	v.prev = null;
			bFirstV = false;
		}
		else
		{
			Vect v2;
			v2 = vCurrent.getLast();

			v2.next = new Vect(v2);
			v2.next.cacheWord = strCache;
			v2.next.word = strCache;
			v2.next.cacheYomi = strCache;
			v2.next.cachePosition = -2;
			vCurrent = v2.next;
		}
	}
	//-------------------------------------------------------------------------- 
	private void setZenKana(String strCache)
	{
		int ii, c, bFind;
		StringBuffer sb = new StringBuffer();
		bFind = 0;
		for(ii = 0; ii < strCache.length(); ii++)
		{
			c = strCache.charAt(ii);
			switch(c)
			{
				case 'あ':	c = 'ア'; break;
				case 'い':	c = 'イ'; break;
				case 'う':	c = 'ウ'; break;
				case 'え':	c = 'エ'; break;
				case 'お':	c = 'オ'; break;
				case 'か':	c = 'カ'; break;
				case 'き':	c = 'キ'; break;
				case 'く':	c = 'ク'; break;
				case 'け':	c = 'ケ'; break;
				case 'こ':	c = 'コ'; break;
				case 'さ':	c = 'サ'; break;
				case 'し':	c = 'シ'; break;
				case 'す':	c = 'ス'; break;
				case 'せ':	c = 'セ'; break;
				case 'そ':	c = 'ソ'; break;
				case 'た':	c = 'タ'; break;
				case 'ち':	c = 'チ'; break;
				case 'つ':	c = 'ツ'; break;
				case 'て':	c = 'テ'; break;
				case 'と':	c = 'ト'; break;
				case 'な':	c = 'ナ'; break;
				case 'に':	c = 'ニ'; break;
				case 'ぬ':	c = 'ヌ'; break;
				case 'ね':	c = 'ネ'; break;
				case 'の':	c = 'ノ'; break;
				case 'は':	c = 'ハ'; break;
				case 'ひ':	c = 'ヒ'; break;
				case 'ふ':	c = 'フ'; break;
				case 'へ':	c = 'ヘ'; break;
				case 'ほ':	c = 'ホ'; break;
				case 'ま':	c = 'マ'; break;
				case 'み':	c = 'ミ'; break;
				case 'む':	c = 'ム'; break;
				case 'め':	c = 'メ'; break;
				case 'も':	c = 'モ'; break;
				case 'や':	c = 'ヤ'; break;
				case 'ゆ':	c = 'ユ'; break;
				case 'よ':	c = 'ヨ'; break;
				case 'ら':	c = 'ラ'; break;
				case 'り':	c = 'リ'; break;
				case 'る':	c = 'ル'; break;
				case 'れ':	c = 'レ'; break;
				case 'ろ':	c = 'ロ'; break;
				case 'わ':	c = 'ワ'; break;
				case 'を':	c = 'ヲ'; break;
				case 'ん':	c = 'ン'; break;
				case 'が':	c = 'ガ'; break;
				case 'ぎ':	c = 'ギ'; break;
				case 'ぐ':	c = 'グ'; break;
				case 'げ':	c = 'ゲ'; break;
				case 'ご':	c = 'ゴ'; break;
				case 'ざ':	c = 'ザ'; break;
				case 'じ':	c = 'ジ'; break;
				case 'ず':	c = 'ズ'; break;
				case 'ぜ':	c = 'ゼ'; break;
				case 'ぞ':	c = 'ゾ'; break;
				case 'だ':	c = 'ダ'; break;
				case 'ぢ':	c = 'ヂ'; break;
				case 'づ':	c = 'ヅ'; break;
				case 'で':	c = 'デ'; break;
				case 'ど':	c = 'ド'; break;
				case 'ば':	c = 'バ'; break;
				case 'び':	c = 'ビ'; break;
				case 'ぶ':	c = 'ブ'; break;
				case 'べ':	c = 'ベ'; break;
				case 'ぼ':	c = 'ボ'; break;
				case 'ぱ':	c = 'パ'; break;
				case 'ぴ':	c = 'ピ'; break;
				case 'ぷ':	c = 'プ'; break;
				case 'ぺ':	c = 'ペ'; break;
				case 'ぽ':	c = 'ポ'; break;
				case 'ぁ':	c = 'ァ'; break;
				case 'ぃ':	c = 'ィ'; break;
				case 'ぅ':	c = 'ゥ'; break;
				case 'ぇ':	c = 'ェ'; break;
				case 'ぉ':	c = 'ォ'; break;
				case 'っ':	c = 'ッ'; break;
				case 'ゃ':	c = 'ャ'; break;
				case 'ゅ':	c = 'ュ'; break;
				case 'ょ':	c = 'ョ'; break;
				default:	c = strCache.charAt(ii); break;
			}
			
			// Chars outside the table, including 'ー', pass through; a node is added only if at
			// least one char changed.
			if(c != strCache.charAt(ii)) bFind = 1;
			sb.append((char)c);
		}
		if(bFind != 0)
		{
			if(bFirstV)
			{
				v.word = v.cacheWord = sb.toString();
				v.cacheYomi = strCache;
				// cachePosition -1 lets kakutei cache the katakana form under the hiragana
				// reading.
				v.cachePosition = -1;
				vCurrent = v;		v.next = null; 	v.prev = null;
				bFirstV = false;
			}
			else
			{
				Vect v2;
				v2 = vCurrent.getLast();

				v2.next = new Vect(v2);
				v2.next.word = v2.next.cacheWord = sb.toString();
				v2.next.cacheYomi = strCache;
				v2.next.cachePosition = -1;
				vCurrent = v2.next;
			}
		}
	}
	//-------------------------------------------------------------------------- 
	private void setHanKana(String strCache)
	{
		int ii, c, bFind, bConv;
		StringBuffer sb = new StringBuffer();		bConv = 0;
			
		for(ii = 0; ii < strCache.length(); ii++)
		{
			c = strCache.charAt(ii);
			String s = "";
			bFind = 0;
			switch(c)
			{
				case 'あ':	s = "ｱ";	break;
				case 'い':	s = "ｲ";	break;
				case 'う':	s = "ｳ";	break;
				case 'え':	s = "ｴ";	break;
				case 'お':	s = "ｵ";	break;
				case 'か':	s = "ｶ";	break;
				case 'き':	s = "ｷ";	break;
				case 'く':	s = "ｸ";	break;
				case 'け':	s = "ｹ";	break;
				case 'こ':	s = "ｺ";	break;
				case 'さ':	s = "ｻ";	break;
				case 'し':	s = "ｼ";	break;
				case 'す':	s = "ｽ";	break;
				case 'せ':	s = "ｾ";	break;
				case 'そ':	s = "ｿ";	break;
				case 'た':	s = "ﾀ";	break;
				case 'ち':	s = "ﾁ";	break;
				case 'つ':	s = "ﾂ";	break;
				case 'て':	s = "ﾃ";	break;
				case 'と':	s = "ﾄ";	break;
				case 'な':	s = "ﾅ";	break;
				case 'に':	s = "ﾆ";	break;
				case 'ぬ':	s = "ﾇ";	break;
				case 'ね':	s = "ﾈ";	break;
				case 'の':	s = "ﾉ";	break;
				case 'は':	s = "ﾊ";	break;
				case 'ひ':	s = "ﾋ";	break;
				case 'ふ':	s = "ﾌ";	break;
				case 'へ':	s = "ﾍ";	break;
				case 'ほ':	s = "ﾎ";	break;
				case 'ま':	s = "ﾏ";	break;
				case 'み':	s = "ﾐ";	break;
				case 'む':	s = "ﾑ";	break;
				case 'め':	s = "ﾒ";	break;
				case 'も':	s = "ﾓ";	break;
				case 'や':	s = "ﾔ";	break;
				case 'ゆ':	s = "ﾕ";	break;
				case 'よ':	s = "ﾖ";	break;
				case 'ら':	s = "ﾗ";	break;
				case 'り':	s = "ﾘ";	break;
				case 'る':	s = "ﾙ";	break;
				case 'れ':	s = "ﾚ";	break;
				case 'ろ':	s = "ﾛ";	break;
				case 'わ':	s = "ﾜ";	break;
				case 'を':	s = "ｦ";	break;
				case 'ん':	s = "ﾝ";	break;
				// Voiced kana become two half-width chars (base plus mark), so the result can be
				// longer than the input.
				case 'が':	s = "ｶﾞ";	break;
				case 'ぎ':	s = "ｷﾞ";	break;
				case 'ぐ':	s = "ｸﾞ";	break;
				case 'げ':	s = "ｹﾞ";	break;
				case 'ご':	s = "ｺﾞ";	break;
				case 'ざ':	s = "ｻﾞ";	break;
				case 'じ':	s = "ｼﾞ";	break;
				case 'ず':	s = "ｽﾞ";	break;
				case 'ぜ':	s = "ｾﾞ";	break;
				case 'ぞ':	s = "ｿﾞ";	break;
				case 'だ':	s = "ﾀﾞ";	break;
				case 'ぢ':	s = "ﾁﾞ";	break;
				case 'づ':	s = "ﾂﾞ";	break;
				case 'で':	s = "ﾃﾞ";	break;
				case 'ど':	s = "ﾄﾞ";	break;
				case 'ば':	s = "ﾊﾞ";	break;
				case 'び':	s = "ﾋﾞ";	break;
				case 'ぶ':	s = "ﾌﾞ";	break;
				case 'べ':	s = "ﾍﾞ";	break;
				case 'ぼ':	s = "ﾎﾞ";	break;
				case 'ぱ':	s = "ﾊﾟ";	break;
				case 'ぴ':	s = "ﾋﾟ";	break;
				case 'ぷ':	s = "ﾌﾟ";	break;
				case 'ぺ':	s = "ﾍﾟ";	break;
				case 'ぽ':	s = "ﾎﾟ";	break;
				case 'ぁ':	s = "ｧ";	break;
				case 'ぃ':	s = "ｨ";	break;
				case 'ぅ':	s = "ｩ";	break;
				case 'ぇ':	s = "ｪ";	break;
				case 'ぉ':	s = "ｫ";	break;
				case 'っ':	s = "ｯ";	break;
				case 'ゃ':	s = "ｬ";	break;
				case 'ゅ':	s = "ｭ";	break;
				case 'ょ':	s = "ｮ";	break;
				case 'ー':	s = "ｰ";	break;

				// Unmapped chars are copied; bFind marks them so that bConv records whether at
				// least one char was mapped.
				default:	s = (new Character((char)c)).toString();
							bFind = 1;
							break;
			}
			sb.append(s);
			
			if(bFind == 0) bConv = 1;
		}
		if(bConv != 0)
		{
			if(bFirstV)
			{
				v.word = v.cacheWord = sb.toString();
				v.cacheYomi = strCache;
				v.cachePosition = -1;
				vCurrent = v;		v.next = null; 	v.prev = null;
				bFirstV = false;
			}
			else
			{
				Vect v2;
				v2 = vCurrent.getLast();

				v2.next = new Vect(v2);
				v2.next.word = v2.next.cacheWord = sb.toString();
				v2.next.cacheYomi = strCache;
				v2.next.cachePosition = -1;
				vCurrent = v2.next;
			}
		}
	}

	//-------------------------------------------------------------------------- 
	private void setZenkaku(String str)
	{
		int ii, c, bFind;
		StringBuffer sb = new StringBuffer();
		bFind = 0;
		for(ii = 0; ii < str.length(); ii++)
		{
			c = str.charAt(ii);

			switch(c)
			{
				case ' ':	c = 0x3000; break;
				case'!':	c = 0xff01; break;
				case'\"':	c = '”'; break;
				case'#':	c = 0xff03; break;
				case'$':	c = 0xff04; break;
				case'%':	c = 0xff05; break;
				case'&':	c = 0xff06; break;
				case'\'':	c = '’'; break;
				case'(':	c = 0xff08; break;
				case')':	c = 0xff09; break;
				case'*':	c = 0xff0a; break;
				case'+':	c = 0xff0b; break;
				case',':	c = 0xff0c; break;
				case'-':	c = 0xff0d; break;
				case'.':	c = 0xff0e; break;
				case'/':	c = 0xff0f; break;
				case'0':	c = 0xff10; break;
				case'1':	c = 0xff11; break;
				case'2':	c = 0xff12; break;
				case'3':	c = 0xff13; break;
				case'4':	c = 0xff14; break;
				case'5':	c = 0xff15; break;
				case'6':	c = 0xff16; break;
				case'7':	c = 0xff17; break;
				case'8':	c = 0xff18; break;
				case'9':	c = 0xff19; break;
				case':':	c = 0xff1a; break;
				case';':	c = 0xff1b; break;
				case'<':	c = 0xff1c; break;
				case'=':	c = 0xff1d; break;
				case'>':	c = 0xff1e; break;
				case'?':	c = 0xff1f; break;
				case'@':	c = 0xff20; break;
				case'A':	c = 0xff21; break;
				case'B':	c = 0xff22; break;
				case'C':	c = 0xff23; break;
				case'D':	c = 0xff24; break;
				case'E':	c = 0xff25; break;
				case'F':	c = 0xff26; break;
				case'G':	c = 0xff27; break;
				case'H':	c = 0xff28; break;
				case'I':	c = 0xff29; break;
				case'J':	c = 0xff2a; break;
				case'K':	c = 0xff2b; break;
				case'L':	c = 0xff2c; break;
				case'M':	c = 0xff2d; break;
				case'N':	c = 0xff2e; break;
				case'O':	c = 0xff2f; break;
				case'P':	c = 0xff30; break;
				case'Q':	c = 0xff31; break;
				case'R':	c = 0xff32; break;
				case'S':	c = 0xff33; break;
				case'T':	c = 0xff34; break;
				case'U':	c = 0xff35; break;
				case'V':	c = 0xff36; break;
				case'W':	c = 0xff37; break;
				case'X':	c = 0xff38; break;
				case'Y':	c = 0xff39; break;
				case'Z':	c = 0xff3a; break;
				case'[':	c = 0xff3b; break;
				case'\\':	c = 0xffe5; break;
				case']':	c = 0xff3d; break;
				case'^':	c = 0xff3e; break;
				case'_':	c = 0xff3f; break;
				case'`':	c = '‘'; break;
				case'a':	c = 0xff41; break;
				case'b':	c = 0xff42; break;
				case'c':	c = 0xff43; break;
				case'd':	c = 0xff44; break;
				case'e':	c = 0xff45; break;
				case'f':	c = 0xff46; break;
				case'g':	c = 0xff47; break;
				case'h':	c = 0xff48; break;
				case'i':	c = 0xff49; break;
				case'j':	c = 0xff4a; break;
				case'k':	c = 0xff4b; break;
				case'l':	c = 0xff4c; break;
				case'm':	c = 0xff4d; break;
				case'n':	c = 0xff4e; break;
				case'o':	c = 0xff4f; break;
				case'p':	c = 0xff50; break;
				case'q':	c = 0xff51; break;
				case'r':	c = 0xff52; break;
				case's':	c = 0xff53; break;
				case't':	c = 0xff54; break;
				case'u':	c = 0xff55; break;
				case'v':	c = 0xff56; break;
				case'w':	c = 0xff57; break;
				case'x':	c = 0xff58; break;
				case'y':	c = 0xff59; break;
				case'z':	c = 0xff5a; break;
				case'{':	c = 0xff5b; break;
				case'|':	c = 0xff5c; break;
				case'}':	c = 0xff5d; break;
				case'~':	c = 0xff5e; break;
				default:	c = 0x3000; break;
			}
			sb.append((char)c);
			// Chars outside printable ASCII, and the ASCII space, become U+3000; the form is
			// appended only if some char maps to anything else.
			if(0x3000 != c) bFind = 1;
		}
		if(bFind != 0)
		{
			Vect v2;
			v2 = vCurrent.getLast();

			v2.next = new Vect(v2);
			v2.next.word = sb.toString();
			v2.next.cachePosition = -2;
			vCurrent = v2.next;
		}
	}
	//-------------------------------------------------------------------------- 
	private Vect searchDict()
	{
		int ii,jj;
		Vect vRet = null;
		// This local v shadows the field: it is the tail to which this call appends, starting from
		// vCurrent.
		Vect v = vCurrent;
		int inKey = 1;
		boolean matched = false;
		boolean bFoundCache = false;
		StringBuffer s1 = new StringBuffer();
		StringBuffer s2 = new StringBuffer();
		Vect v2;
		byte b;

		if(bCacheMode == true)
		{
			// Cache pass: every entry whose reading is a prefix of sWord yields sPre plus the
			// cached word plus the rest of sWord, in rank order.
			b = getHash(sWord);
			for(ii = 0; ii <= iCachePos; ii++)
			{
				jj = indexCache[ii];
				if(b == hashCache[jj] && sWord.startsWith(wordCache[jj]))
				{
					sRemain = sWord.substring(wordCache[jj].length());
					String str = sPre + contCache[jj] + sRemain;
					if(checkDup(str) == true)
					{
						v2 = v.getLast();
						v = v2.next = new Vect(v2);

						if(null == vRet) vRet = v;
						v.word = str;
						v.cacheWord = sPre + contCache[jj];
						v.cacheYomi = wordCache[jj];
						// The rank is kept so that kakutei can promote this entry rather than add
						// a new one.
						v.cachePosition = ii;
						bFoundCache = true;
					}
				}
			}
			bCacheMode = false;
		}
		
		// The dictionary is read only when the cache yielded nothing in this call; the next
		// getNext call, with bCacheMode now false, reaches it.
		if(bFoundCache == false)
		try
		{
			if(bNeedOpenDic == true && bMemDic == false) 
			{
				sbDebug.append("searchDict open ");
				in = getClass().getResourceAsStream(sFileName + "." + idx);
				isn = new InputStreamReader(in, enc);
				bNeedOpenDic = false;
			}
			
			// ii2 restarts at 0 on each call, so in memory mode a later call rescans the part and
			// checkDup rejects the repeats; in stream mode the reader is left at its end and later
			// calls read nothing.
			int ii2 = 0;
			while(true)
			{
				if(bMemDic)
				{
					caMD = caMemDict[idx - 1];
					if(null == caMD) break;
					if(ii2 >= caMD.length) break;
					ii = caMD[ii2++];
				}
				else
				{
					if((ii = isn.read()) == -1) break;
				}
			
				// Lines have the form "key /cand1/cand2/". Chars before the space build the key,
				// the space triggers dictMatch, and each '/' closes a candidate; the empty field
				// before the first '/' is skipped.
				switch((char)ii)
				{
					case '\n':		inKey = 1; 
									s1.delete(0, s1.length());
									s2.delete(0, s2.length());
									break;
									
					case ' ':		inKey = 0; matched = dictMatch(s1.toString());
									break;
					
					case '/':		if(true == matched && 0 < s2.length())
									{
										String str = sPre + s2.toString() + sRemain;
										if(true == checkDup(str))
										{
											v2 = v.getLast();
											v = v2.next = new Vect(v2);

											if(null == vRet) vRet = v;
											v.word = str;	
											// Example: for sWord "かく" and key "かk", sRemain is
											// "く", which is not a particle, so the cache stores
											// reading "かく" with the word plus く. For "かに" and key
											// "か", に is a particle, so only "か" with the bare word
											// is cached.
											if(0 < sRemain.length())
											{												
												char c = sRemain.charAt(0);
												if(0 > sSetuzokusi.indexOf(c))
												{
													v.cacheWord = sPre + s2.toString() + c;
													v.cacheYomi = sPre + sWord.substring(
																		0, sWord.length() 
																		- sRemain.length() + 1);
												}
												else
												{
													v.cacheWord = sPre + s2.toString();
													v.cacheYomi = sPre + sWord.substring(
																		0, sWord.length() 
																		- sRemain.length());
												}
											}
											else
											{
												v.cacheWord = str;
												v.cacheYomi = sPre + sWord;
											}
											// -1 makes kakutei add this conversion to the cache.
											v.cachePosition = -1;
										}

									}
									s2.delete(0, s2.length());
									break;
									
					default:		if(0 != inKey) 
									{
										s1.append((char)ii);
									}
									else
									if(true == matched)
									{
										s2.append((char)ii);
									}
									break;
				}
			}
		}
		catch (IOException e)
		{
		    sError = "searchDict: " +  e;
			e.printStackTrace();
		}
		return vRet;
	}
	
    //-------------------------------------------------------------------------- 
	private boolean checkDup(String str)
	{
		// Returns false when str equals the word of any node after vBase; the walk ends at null or
		// when it reaches the head node v.
		Vect v = vBase.next;
		while(v != null)
		{
			if(0 == v.word.compareTo(str)) return false;
			v = v.next;
			
			if(v == this.v) break;
		}
		return true;
	}
	//-------------------------------------------------------------------------- 
	private boolean dictMatch(String s1)
	{
		boolean bRet = false;
		String s3 = "";

		// A key ending in a lowercase letter is an okurigana entry: its kana part must prefix
		// sWord, and the letter must equal getIni of the kana that follows. The length check
		// leaves at least one kana after the prefix. Example: "かk" matches "かく", since getIni("く")
		// is 'k'.
		if(s1.charAt(s1.length() - 1 ) <= 'z' && 'a' <= s1.charAt(s1.length() - 1))
		{
			// 送りも同じかどうかチェックする
			if(s1.length() <= sWord.length())
			{
				s3 = s1.substring(0, s1.length() - 1);
				if(sWord.startsWith(s3))
				{
					bRet = (s1.charAt(s1.length() - 1) == getIni(sWord.substring(s3.length())));
				}
			}
		}
		else
		{
			s3 = s1;
			bRet = sWord.startsWith(s3);
		}
		
		if(bRet == true)
		{
			// sRemain starts at the okurigana kana itself, so for "かく" it is "く", which searchDict
			// appends to each candidate.
			sRemain = sWord.substring(s3.length());
		}
		
		return bRet;
	}
	//-------------------------------------------------------------------------- 
	private char getIni(String str)
	{
		char c;
		char cRet = ' ';
		c = str.charAt(0);
		// A small っ is skipped so the consonant comes from the next kana: "った" gives 't'.
		// A trailing っ has no next kana and gives no consonant.
		if('っ' == c && 1 < str.length()) c = str.charAt(1);
		
		// Returns the romaji consonant, or the vowel for a bare vowel kana, as used by okurigana
		// keys; ん gives 'n' like the な row. Any other char, small kana included, gives ' ', which
		// never equals a key's lowercase letter.
		switch(c)
		{
			case 'か':
			case 'き':
			case 'く':
			case 'け':
			case 'こ':	cRet = 'k'; break;
			
			case 'が':
			case 'ぎ':
			case 'ぐ':
			case 'げ':
			case 'ご':	cRet = 'g'; break;
			
			case 'さ':
			case 'し':
			case 'す':
			case 'せ':
			case 'そ':	cRet = 's'; break;

			case 'ざ':
			case 'じ':
			case 'ず':
			case 'ぜ':
			case 'ぞ':	cRet = 'z'; break;
			
			case 'た':
			case 'ち':
			case 'つ':
			case 'て':
			case 'と':	cRet = 't'; break;
			
			case 'だ':
			case 'ぢ':
			case 'づ':
			case 'で':
			case 'ど':	cRet = 'd'; break;
			
			
			case 'な':
			case 'に':
			case 'ぬ':
			case 'ね':
			case 'の':	cRet = 'n'; break;
			
			case 'は':
			case 'ひ':
			case 'ふ':
			case 'へ':
			case 'ほ':	cRet = 'h'; break;
			
			case 'ば':
			case 'び':
			case 'ぶ':
			case 'べ':
			case 'ぼ':	cRet = 'b'; break;
			
			case 'ぱ':
			case 'ぴ':
			case 'ぷ':
			case 'ぺ':
			case 'ぽ':	cRet = 'p'; break;

			case 'ま':
			case 'み':
			case 'む':
			case 'め':
			case 'も':	cRet = 'm'; break;
						
			case 'や':
			case 'ゆ':
			case 'よ':	cRet = 'y'; break;
			
			case 'ら':
			case 'り':
			case 'る':
			case 'れ':
			case 'ろ':	cRet = 'r'; break;
						
			case 'わ':
			case 'を':	cRet = 'w'; break;

			case 'あ':	cRet = 'a'; break;

			case 'い':	cRet = 'i'; break;
			case 'う':	cRet = 'u'; break;
			case 'え':	cRet = 'e'; break;
						
			case 'お':	cRet = 'o'; break;
			case 'ん':	cRet = 'n'; break;
			default:	cRet = ' '; break;
		}
		return cRet;
	}

    //-------------------------------------------------------------------------- 
	private boolean loadIndex()
	{
		byte[] buf;
		boolean bRet = true;
		RecordStore store = null;

		try
		{
			// Record 1 of dicVer holds version, type and a flag byte for bCN. bCN is taken from
			// the flag even when version or type no longer match; a mismatch or missing store
			// returns false.
			store = RecordStore.openRecordStore("dicVer", false);
			buf = store.getRecord(1);
			if(1 == buf[2]) bCN = true;
			if(dicVersion != buf[0] || dicType != buf[1])
			{
				store.closeRecordStore();
				bRet = false;
			}
		} 
		catch (Exception e)
		{
			bRet = false;
		}
		finally
		{
			try
			{
				if(null != store)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return bRet;
	}
    //-------------------------------------------------------------------------- 
	public void storeIndex()
	{
		byte[] buf = new byte[4];
		try
		{
			try
			{
				// Both stores are deleted first, ignoring their absence; only dicVer is recreated,
				// as four bytes: version, type, the bCN flag (1 or 0) and 0.
				RecordStore.deleteRecordStore("dicVer");
			}
			catch(RecordStoreNotFoundException e)
			{
				
			}
			
			try
			{
				RecordStore.deleteRecordStore("dicIndex");
			}
			catch(RecordStoreNotFoundException e)
			{
				
			}

			RecordStore store = RecordStore.openRecordStore("dicVer", true);
			buf[0] = dicVersion;
			buf[1] = dicType;
			if(bCN)
			{
				buf[2] = 1;
			}
			else
			{
				buf[2] = 0;
			}
			buf[3] = 0;
			store.addRecord(buf,0, 4);
			store.closeRecordStore();

		} catch (Exception e) {
		    sError = "storeIndex: " +  e; 
			e.printStackTrace();
		}
	}


	//-------------------------------------------------------------------------- 
	private int getIndx(char c)
	{
		int idx;
		// Maps a reading's first kana to its dictionary part 1..46. Voiced kana share the part of
		// their unvoiced form, を and ん share part 1, any other char gives 46, and ';' gives -1.
		switch(c)
		{
			case ';':	idx = -1;	break;
			case 'あ':	idx = 45;	break;
			case 'い':	idx = 44;	break;
			case 'う':	idx = 43;	break;
			case 'え':	idx = 42;	break;
			
			case 'お':	idx = 41;	break;
			case 'か':	
			case 'が':	idx = 40;	break;
			case 'き':	
			case 'ぎ':	idx = 39;	break;
			case 'く':	
			case 'ぐ':	idx = 38;	break;
			case 'け':	
			case 'げ':	idx = 37;	break;
			case 'こ':	
			case 'ご':	idx = 36;	break;
			case 'さ':	
			case 'ざ':	idx = 35;	break;
			case 'し':	
			case 'じ':	idx = 34;	break;
			case 'す':	
			case 'ず':	idx = 33;	break;
			case 'せ':	
			case 'ぜ':	idx = 32;	break;
			case 'そ':	
			case 'ぞ':	idx = 31;	break;
			case 'た':	
			case 'だ':	idx = 30;	break;
			case 'ち':	
			case 'ぢ':	idx = 29;	break;
			case 'つ':	
			case 'づ':	idx = 28;	break;
			case 'て':	
			case 'で':	idx = 27;	break;
			case 'と':	
			case 'ど':	idx = 26;	break;
			
			case 'な':	idx = 25;	break;
			case 'に':	idx = 24;	break;
			case 'ぬ':	idx = 23;	break;
			case 'ね':	idx = 22;	break;
			
			case 'の':	idx = 21;	break;
			case 'は':	
			case 'ば':	
			case 'ぱ':	idx = 20;	break;
			
			case 'ひ':	
			case 'び':	
			case 'ぴ':	idx = 19;	break;
			
			case 'ふ':	
			case 'ぶ':	
			case 'ぷ':	idx = 18;	break;
			
			case 'へ':	
			case 'べ':	
			case 'ぺ':	idx = 17;	break;
			case 'ほ':	
			case 'ぼ':	
			case 'ぽ':	idx = 16;	break;
			case 'ま':	idx = 15;	break;
			case 'み':	idx = 14;	break;
			case 'む':	idx = 13;	break;
			case 'め':	idx = 12;	break;

			case 'も':	idx = 11;	break;
			case 'や':	idx = 10;	break;
			case 'ゆ':	idx = 9;	break;
			case 'よ':	idx = 8;	break;
			case 'ら':	idx = 7;	break;
			case 'り':	idx = 6;	break;
			case 'る':	idx = 5;	break;
			case 'れ':	idx = 4;	break;
			case 'ろ':	idx = 3;	break;
			case 'わ':	idx = 2;	break;
			case 'を':	idx = 1;	break;
			case 'ん':	idx = 1;	break;
			
			default:	idx = 46;
	    }
	    return idx;
	}
}
