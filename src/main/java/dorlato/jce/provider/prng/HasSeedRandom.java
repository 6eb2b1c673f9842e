/*
 * Generates random bytes in 20-byte blocks, using HAS-160 through deriveBytes as the mixing
 * function, with seed2 and state2 kept as big integers. For each block it hashes (state2+seed2)
 * mod 2^160 to get the output. It then advances state2 by the hash of that output plus seed2.
 * setSeed hashes any input down to 160 bits. state2 starts from 192 bytes of generateSeed output
 * and is redrawn whenever it equals seed2. nextBytes slices a request into blocks and, unless
 * repeatable mode is on, rejects a block equal to the raw block before it.
 */
package dorlato.jce.provider.prng;

import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.ModuleStatus;
import dorlato.xcrypto.SeedRandomBase;
import dorlato.util.ByteArrays;
import dorlato.xutil.StackTraces;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

public class HasSeedRandom extends SeedRandomBase {

	private final static long serialVersionUID = 5287347363428959847L;
	protected static final BigInteger MODULUS = BigInteger.valueOf(2).pow(160);

	protected static int    SEED_BITS  = 160;
	protected static int    SEED_BYTES = (SEED_BITS+7)/8;
	protected static Random random     = new Random();

	/**
	 * Public and static, so assigning it changes the output reduction of every instance; at its
	 * default of 2^160 any 20-byte value is already below it.
	 */
	public static BigInteger modulus = MODULUS;
	
	public HasSeedRandom() 
	{
		super();
		reseed();
	}
	
	private void reseed() 
	{
		setState(generateSeed(192));
	}
	
	private static long   counter2  = 1;
	protected boolean     repeatable2 = false;
	protected byte[]      lastBytes2  = null;

	/**
	 * Zero until setSeed runs; setSeed only ever stores a 160-bit deriveBytes result, so it stays
	 * below 2^160.
	 */
	private BigInteger seed2  = BigInteger.ZERO;
	private BigInteger state2 = null;
	
	@Override
	protected void setRepeatable(boolean repeatable)
	{
		this.repeatable2 = repeatable;
	}
	
	@Override
	protected void
	setSeed(byte[] seedBytes)
	{
		// Any input length maps to 160 bits: the HAS-160 digest of the bytes followed by a zero
		// byte.
		seedBytes = deriveBytes(seedBytes, SEED_BITS);
		this.seed2 = new BigInteger(1, seedBytes);
	}
	@Override
	protected byte[] generateSeed(int numBytes)
	{
		byte[] seed = new byte[numBytes];
		byte[] pad  = ("wntlrghltkqlxldnjrtm").getBytes();
        try 
        {
		     CryptoDigest digest  = CryptoDigest.create("SHA256");
		     pad            = ByteArrays.concat(pad, gatherEntropy());
		     final int dummy = 1024;
		     for (int i=0; i<dummy;i++) pad = digest.hash(pad);
		     for (int i=0, n=pad.length; i<seed.length;) 
		     {
		         n = Math.min(seed.length-i, pad.length);
		         System.arraycopy(pad, 0, seed, i, n);
		         i += n;
		         pad = digest.hash(pad);
		     }
        } 
        catch (Exception e) 
        {
            throw new IllegalArgumentException("seed-generator is unavailable : \n"+
            		StackTraces.stackTraceToString(e));
        }
        return seed;
	}
	@Override
	protected void setState(byte[] seedBytes) 
	{
		this.state2 = new BigInteger(1, seedBytes);
	}
	@Override
	protected void nextBytes(byte[] nbs)
	{
		int len    = nbs.length;
		// With SEED_BYTES = 20, 41 bytes gives 3 blocks, and the last copies only 1 byte.
		int blks   = (len+SEED_BYTES-1)/SEED_BYTES;
		try 
		{
			for (int p=0;;p++)
			{
			    byte[] rbs = nextBlock2();
			    if (repeatable2) lastBytes2 = new byte[rbs.length]; 
			    else 
			    {
			    	if (lastBytes2 == null)
			    	{
			    		// the first block only primes the comparison and is not emitted
			    		lastBytes2 = new byte[rbs.length];
			    		System.arraycopy(rbs, 0, lastBytes2, 0, rbs.length);
			    		p--;
			    		continue;
			    	}
			    	// The comparison spans calls, because lastBytes2 keeps the last raw block of
			    	// the previous request.
			    	if (ModuleStatus.getInstance().checkBytesDiffer(lastBytes2, rbs) == false) 
			        {
			    		throw new Exception("should not beforeBytes is same with nextBytes");
			        }
			    }
			    System.arraycopy(rbs, 0, lastBytes2, 0, rbs.length); // save only last raw-block!!
			    if (p >= blks-1) { System.arraycopy(rbs, 0, nbs, p*SEED_BYTES, len-p*SEED_BYTES); break;}
			    System.arraycopy(rbs, 0, nbs, p*SEED_BYTES, rbs.length);
			}
        } 
        catch (Exception e) 
        {
            throw new IllegalArgumentException("random generation failure.\n<caused> "+StackTraces.stackTraceToString(e));
        }
	}
	    
	private synchronized byte[] nextBlock2() throws Exception 
	{
        byte[] tagBytes = null; 
    	while (seed2.compareTo(state2) == 0) reseed();
	    // Reduced and then cut or zero-padded to 20 bytes, so deriveBytes always hashes a
	    // fixed-length tag.
	    tagBytes = state2.add(seed2).mod(MODULUS).toByteArray();
	    while (tagBytes.length>SEED_BYTES) tagBytes = ByteArrays.dropLeading(tagBytes, 1);
	    while (tagBytes.length<SEED_BYTES) tagBytes = ByteArrays.concat(new byte[1], tagBytes);
	    byte[] rbs = deriveBytes(tagBytes, SEED_BITS);
	    BigInteger rbi = (new BigInteger(1, rbs)).mod(modulus);
	    rbs = rbi.add(seed2).mod(MODULUS).toByteArray();
	    while (rbs.length>SEED_BYTES) rbs = ByteArrays.dropLeading(rbs, 1);
	    while (rbs.length<SEED_BYTES) rbs = ByteArrays.concat(new byte[1], rbs);
	    // The state step hashes output plus seed, ibi = H((rbi+seed2) mod 2^160), so two instances
	    // with equal state but different seeds diverge.
	    BigInteger ibi = new BigInteger(1, deriveBytes(rbs, SEED_BITS));
	    state2 = state2.add(ibi).mod(MODULUS);
	    // The block returned is rbi itself, padded to 20 bytes; ibi only moves the state and is
	    // never emitted.
	    rbs = rbi.toByteArray();
	    while (rbs.length>20) rbs = ByteArrays.dropLeading(rbs, 1);
	    while (rbs.length<20) rbs = ByteArrays.concat(new byte[1], rbs);
	    return rbs;
	}
	    
    private static byte[] longToBytes(long val)
    {
        byte[] bs = new byte[8];
        for (int i=0;i<8;i++) bs[i] = (byte)(val >>> (56 - 8*i));
        return bs;
    }
    /**
     * Expands bs to len bits. Block i is the digest of bs followed by byte i: there are len/160
     * full blocks and a final block trimmed to ceil((len%160)/8) bytes. The blocks are placed
     * highest index first, and the unused top bits of the first byte are cleared. For len=160 the
     * result is the digest of bs||00 and the tail is empty. For len=170 it is the last two bytes
     * of the digest over bs||01, then the digest over bs||00, with the top six bits cleared.
     */
    private byte[] deriveBytes(byte[] bs, int len)
    {
    	final int dig_len    = 160;
    	    int  blk_cnt     = len/dig_len;
    	    int  rem_len     = len % dig_len;
    	    int  rem_byt     = (rem_len + 7)/8;
    	    // Spare high bits in ret[0]: len=170 leaves 6, giving mask 0x03.
    	    int  rem_msk     = (8 - (len % 8)) % 8;
    	    byte rem_bmk     = (byte)(0xFF >>> rem_msk);

    	byte[] ret = null;
    	byte[][] tmp = new byte[blk_cnt+1][];
    	CryptoDigest dig = CryptoDigest.create("HAS-160");
    	for (int i=0;i<blk_cnt;i++) {
    	    dig.update(bs);
		    dig.updateByte((byte)i);
    	    tmp[i] = dig.digest();
        }
    	dig.update(bs);
        dig.updateByte((byte)(blk_cnt));
        // Keeps the trailing rem_byt bytes; with rem_byt 0 the whole digest is dropped.
        tmp[blk_cnt] = ByteArrays.dropLeading(dig.digest(), 20 - rem_byt);
    	ret = new byte[blk_cnt*20+rem_byt];
    	// Walks tmp from the last entry down, so the partial block becomes the most significant
    	// bytes.
    	for (int n=0, m=tmp.length;--m>=0;)
        {
    	    System.arraycopy(tmp[m], 0, ret, n, tmp[m].length);
		    n += tmp[m].length;
        }
    	if (rem_msk>0) ret[0] = (byte)(ret[0]&(rem_bmk)); 
        return ret;
    }

    /**
     * Returns 32 SecureRandom bytes plus one SHA-256 snapshot after each added source; each
     * snapshot finalizes a clone so that the running digest keeps accumulating.
     */
    private byte[] gatherEntropy(){
        byte[] seedBytes = new byte[32];
        new SecureRandom().nextBytes(seedBytes);
        CryptoDigest digest = null;
        try {
            digest = CryptoDigest.create("SHA256");

            digest.update(longToBytes(System.currentTimeMillis()));
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());

            Properties props = System.getProperties();
            Enumeration enums = props.propertyNames();

            while (enums.hasMoreElements()) {
                String k = (String)enums.nextElement();
                String v = props.getProperty(k);
                digest.update(k.getBytes());
                digest.update(v.getBytes());
            }
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());

            digest.update(InetAddress.getLocalHost().toString().getBytes());
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());

            digest.update((String.valueOf(HasSeedRandom.this.hashCode())+"::"+(new Object()).hashCode()+"::"+counter2++).getBytes());
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());

            Runtime rt = Runtime.getRuntime();
            digest.update(longToBytes(rt.totalMemory()));
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());
            digest.update(longToBytes(rt.freeMemory()));
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());
        } catch (Exception e) {
            // On failure the exception text and a byte of its hash code add two more snapshots, so
            // the length varies.
            digest.update(e.toString().getBytes());
            try { seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest()); } catch(CloneNotSupportedException e2){}
            digest.updateByte((byte)e.hashCode());
            try { seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest()); } catch(CloneNotSupportedException e2){}
        }
        return seedBytes;
    }
}
