/*
 * Generates random bytes from a big-integer state. For each block it adds the seed to the state,
 * passes the 20-byte sum through the subclass transform starting from the SHA-1 initial words,
 * reduces the result modulo order and emits it as 20 bytes. It then advances the state by that
 * output plus one, modulo 2^160. The state starts from 192 bytes of generateSeed output and is
 * redrawn whenever it equals the seed. nextBytes splits a request into 20-byte blocks and, unless
 * repeatable is set, rejects any block equal to the raw block before it, even across calls.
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

public abstract class AbstractSha1Random extends SeedRandomBase 
{
    protected final static BigInteger MODULUS = BigInteger.valueOf(2).pow(160);
    protected final static int[] SHA1_INITIAL_STATE = 
    {
		 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0
    };

    /**
     * Each output value is reduced modulo this 40-hex-digit number, so it is below 2^160 and fits
     * in 20 bytes.
     */
    public    BigInteger order    = new BigInteger("9eedc3fde07ed95848e3e0f0c7e690ad1327e511", 16);
    private   static long   counter = 1;
    private   BigInteger seed      = BigInteger.ZERO;
    /**
     * Null until the constructor's reseed sets it, and it must be set before nextBlock compares it
     * with seed; after reseed it is 192 bytes wide until the first block reduces it modulo 2^160.
     */
    private   BigInteger state     = null; 
    protected boolean          repeatable = false;
    protected byte[]           lastBytes  = null;
    
	public
	AbstractSha1Random()
	{
		reseed();
	}
	/**
	 * Mixes five chaining words with the block bytes and returns five result words; nextBlock
	 * always passes a 20-byte block at offset 0.
	 */
	protected abstract int[] transform(int chA, int chB, int chC, int chD, int chE, byte[] bs, int off) throws Exception;
	
    private static byte[] longToBytes(long val)
    {
        byte[] bs = new byte[8];
        for (int i=0;i<8;i++) bs[i] = (byte)(val >>> (56 - 8*i));
        return bs;
    }
    
	private synchronized byte[] nextBlock() throws Exception
	{
        byte[] tmpS = null; 
    	while (seed.compareTo(state) == 0) reseed();
		// state+seed is non-negative, so toByteArray may add a zero sign byte; the following steps
		// cut or zero-pad the bytes to exactly 20 for the transform.
		tmpS = state.add(seed).toByteArray();
	    if (tmpS[0] == 0) tmpS = ByteArrays.dropLeading(tmpS, 1);
	    while (tmpS.length>20) tmpS = ByteArrays.dropLeading(tmpS, 1);
	    while (tmpS.length<20) tmpS = ByteArrays.concat(new byte[1], tmpS);
	    int[] sc = SHA1_INITIAL_STATE;
	    sc   = transform(sc[0], sc[1], sc[2], sc[3], sc[4], tmpS, 0);
	    tmpS = new byte[20];
	    for (int i=0, p0=0;i<5;i++) {
	        tmpS[p0] = (byte)(sc[i] >>> 24); p0++;
	        tmpS[p0] = (byte)(sc[i] >>> 16); p0++;
	        tmpS[p0] = (byte)(sc[i] >>>  8); p0++;
	        tmpS[p0] = (byte)(sc[i]       ); p0++;
	    }
        // Because order has 160 bits, the remainder fits in 20 bytes; any sign byte toByteArray
        // adds is trimmed below.
        BigInteger tmpN = (new BigInteger(1, tmpS)).mod(order);
        tmpS = tmpN.toByteArray();
        while (tmpS.length>20)  tmpS = ByteArrays.dropLeading(tmpS, 1);
        while (tmpS.length<20)  tmpS = ByteArrays.concat(new byte[1], tmpS);
        // Adding one as well as the output moves the state even when the output is zero, and the
        // modulus shrinks the 192-byte initial state on the first block.
        state = state.add(tmpN).add(BigInteger.ONE).mod(MODULUS);
        return tmpS;
	}
	/**
	 * Returns 32 SecureRandom bytes followed by a SHA-256 snapshot taken after each source is fed
	 * to a running digest: time, system properties, host, hash codes with counter, total and free
	 * memory, 224 bytes in all when nothing throws. Each snapshot finalizes a clone, so the
	 * running digest keeps every earlier input.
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

            digest.update((String.valueOf(AbstractSha1Random.this.hashCode())+"::"+(new Object()).hashCode()+"::"+counter++).getBytes());
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());

            Runtime rt = Runtime.getRuntime();
            digest.update(longToBytes(rt.totalMemory()));
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());
            digest.update(longToBytes(rt.freeMemory()));
            seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest());
        } catch (Exception e) {
            // After a failure the exception text and one byte of its hash code are mixed in and
            // two more snapshots appended, so the result length depends on where gathering
            // stopped.
            digest.update(e.toString().getBytes());
            try { seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest()); } catch(CloneNotSupportedException e2){}
            digest.updateByte((byte)e.hashCode());
            try { seedBytes = ByteArrays.concat(seedBytes, ((CryptoDigest)digest.clone()).digest()); } catch(CloneNotSupportedException e2){}
        }
        return seedBytes;
    }

	private void reseed()
	{
		setState(generateSeed(192));
	}

	@Override
	protected void setRepeatable(boolean repeatable)
	{
		this.repeatable = repeatable;
	}
	
	@Override
	protected synchronized void setSeed(byte[] seedBytes)
	{
		this.seed  = new BigInteger(1, seedBytes);
	}
	@Override
	protected byte[] generateSeed(int numBytes)
	{
		// Prefixes the fixed pad to gathered entropy, hashes it 1024 times with SHA-256, then
		// fills seed 32 bytes at a time with a rehash between chunks; 192 bytes takes six chunks,
		// 70 takes 32, 32 and 6.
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
		this.state = new BigInteger(1, seedBytes);
	}
	@Override
	protected synchronized void nextBytes(byte[] nbs)
	{
		int len    = nbs.length;
		int blks   = (len+19)/20;
		try 
		{
			for (int p=0;;p++)
			{
			    byte[] rbs = nextBlock();
			    if (repeatable) lastBytes = new byte[rbs.length]; 
			    else 
			    {
			    	if (lastBytes == null)
			    	{
			    		// the first block only primes the comparison and is not emitted
			    		lastBytes = new byte[rbs.length];
			    		System.arraycopy(rbs, 0, lastBytes, 0, rbs.length);
			    		p--;
			    		continue;
			    	}
			    	if (ModuleStatus.getInstance().checkBytesDiffer(lastBytes, rbs) == false) 
			        {
			    		throw new Exception("should not beforeBytes is same with nextBytes");
			        }
			    }
			    System.arraycopy(rbs, 0, lastBytes, 0, rbs.length); // save only last raw-block!!
			    // The last block copies only the remainder: for 45 bytes blks is 3 and p=2 copies
			    // 45-40=5 bytes at offset 40. A zero-length array still draws one block.
			    if (p >= blks-1) { System.arraycopy(rbs, 0, nbs, p*20, len-p*20); break;}
			    System.arraycopy(rbs, 0, nbs, p*20, rbs.length);
			}
        } 
        catch (Exception e) 
        {
            throw new IllegalArgumentException("random generation failure.\n<caused> "+StackTraces.stackTraceToString(e));
        }
	}
}
