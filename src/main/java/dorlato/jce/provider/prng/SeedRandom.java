/*
 * Supplies AbstractSha1Random with a transform built from the block cipher named in blockCipher
 * rather than from a hash. The five input words are XORed with the chaining words. For each of
 * five positions, four key words and four plaintext words are chosen by rotation and one 16-byte
 * block is encrypted. The twenty encrypted words are then folded by XOR into five output words.
 */
package dorlato.jce.provider.prng;

import dorlato.xcrypto.CryptoCipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SeedRandom extends AbstractSha1Random 
{
	private final static long serialVersionUID = 5404365123794101967L;

	/** The 128-bit block cipher of the transform (AriaRandom uses ARIA). */
	protected String blockCipher = "SEED";

	static byte[] wordsToBytes(int[] ibs)
    {
        byte[] rbs = new byte[ibs.length*4];
        for (int i=0, p0=0; i<ibs.length; i++)
        {
    	     rbs[p0] = (byte)(ibs[i] >>> 24); p0++;
    	     rbs[p0] = (byte)(ibs[i] >>> 16); p0++;
    	     rbs[p0] = (byte)(ibs[i] >>>  8); p0++;
    	     rbs[p0] = (byte)(ibs[i]       ); p0++;
        }
        return rbs;
    }
    /**
     * Reads big-endian ints and ignores bytes past the last whole group of four, so 18 bytes give
     * 4 words.
     */
    static int[] bytesToWords(byte[] bs)
    {
        int[] rwd = new int[bs.length/4];
        for (int i=0,p0=0; i<rwd.length; i++)
        {
	         rwd[i] = (bs[p0] & 0xff) << 24; p0++;
	    	 rwd[i] = rwd[i] | ((bs[p0] & 0xff) << 16); p0++;
	    	 rwd[i] = rwd[i] | ((bs[p0] & 0xff) << 8); p0++;
	    	 rwd[i] = rwd[i] | (bs[p0] & 0xff); p0++;
        }
        return rwd;
    }
	@Override
	protected int[] transform(int chA, int chB, int chC, int chD, int chE, byte[] bs, int off) throws Exception
    {
        // Filled from the first 20 bytes of bs, so bs needs at least 20 bytes.
        final int[] Kt = new int[]
        {
           0, 0, 0, 0, 0
        };
        
        final int[] ch = new int[]
        {
        		chA,chB,chC,chD,chE
        };

        // the input words are always read from the start of bs
        for (int p0=0, i=0;i<Kt.length;i++) {
       	     Kt[i] = (bs[p0] & 0xff) << 24; p0++;
    	     Kt[i] = Kt[i] | ((bs[p0] & 0xff) << 16); p0++;
    	     Kt[i] = Kt[i] | ((bs[p0++] & 0xff) << 8); 
    	     Kt[i] = Kt[i] | (bs[p0] & 0xff); p0++;
        }
        int[] tmp = new int[Kt.length];
        for (int i=0;i<tmp.length;i++) tmp[i] = ch[i]^Kt[i];

        int[] l = new int[Kt.length];
        int[] m = new int[Kt.length];
        int[] r = new int[Kt.length];
        int[] h = new int[Kt.length];
        
        for (int i=0;i<Kt.length;i++)
        {
    	     int   ni = (i+1)%Kt.length;
    	     
    	     // The key is every Kt word except Kt[i], taken in descending rotated order: for i=0
    	     // it is Kt[4], Kt[3], Kt[2], Kt[1].
    	     int[] Ki = new int[]
    	    	      {
    	    		   0, 0, 0, 0
    	    	      };
    	     Ki[0] = Kt[(i+4)%Kt.length];
    	     Ki[1] = Kt[(i+3)%Kt.length];
    	     Ki[2] = Kt[(i+2)%Kt.length];
    	     Ki[3] = Kt[ni%Kt.length];
    	     
    	     // For i=0 these are tmp0, tmp1^tmp3, tmp0^tmp2^tmp3 and tmp4^tmp0^tmp1^tmp2.
    	     int[] Xi = new int[]
    	    	      {
    	    		   tmp[i],
    	    		   tmp[ni]^tmp[(i+3)%Kt.length],
    	    		   tmp[i%Kt.length]^tmp[(i+2)%Kt.length]^tmp[(i+3)%Kt.length],
    	    		   tmp[(i+4)%Kt.length]^(tmp[i%Kt.length]^tmp[ni]^tmp[(i+2)%Kt.length])
    	    	      };

    	     byte[] k = wordsToBytes(Ki);
    	     byte[] x = wordsToBytes(Xi);

    		 SecretKeySpec skeySpec = new SecretKeySpec(k, blockCipher);
    		 // Each position uses its own key, so a new cipher is made each time, five encryptions
    		 // per 20-byte block.
    		 CryptoCipher cipher = CryptoCipher.create(blockCipher);
    		 cipher.init(Cipher.ENCRYPT_MODE,skeySpec);
    		 x = cipher.doFinal(x);
    		 int[] mm = bytesToWords(x);
    		 l[i] = mm[0];
    		 m[i] = mm[1];
    		 r[i] = mm[2];
    		 h[i] = mm[3];
    	}
        // Each output word XORs seven encrypted words from neighbouring positions, with indices
        // wrapping modulo 5.
        int[] bct = new int[5];
        for (int i=0;i<bct.length;i++)
        bct[i] = l[i]^m[(i+1)%Kt.length]^r[(i+2)%Kt.length]^
        		 h[(i+3)%Kt.length]^r[(i+4)%Kt.length]^
                 m[i]^l[(i+1)%Kt.length];
    	return bct;
    }
}
