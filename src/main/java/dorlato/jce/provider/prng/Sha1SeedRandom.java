/*
 * Supplies AbstractSha1Random with the SHA-1 compression function over a single 64-byte block: the
 * input bytes followed by zeros, with no length padding. The result is therefore not the SHA-1
 * digest of those bytes. It expands 16 message words to 80, runs four 20-step rounds, and adds the
 * result to the chaining words.
 */
package dorlato.jce.provider.prng;

public class Sha1SeedRandom extends AbstractSha1Random
{
	private final static long serialVersionUID = -7007141096025899791L;
	/**
	 * Message schedule reused across calls, so calls on one instance must not overlap;
	 * AbstractSha1Random reaches this through its synchronized nextBlock.
	 */
	private int[] words = new int[80];
	
	@Override
	protected int[] transform(int chA, int chB, int chC, int chD, int chE, byte[] bs, int off) throws Exception
    {
        // bs may hold at most 64 bytes, and off must be 0 because 64 bytes are read from buf
        // starting at off; the unused tail stays zero.
        byte[] buf = new byte[64];
        int   cCnt = bs.length;
	    System.arraycopy(bs, 0, buf, 0, cCnt);
    	for (int i=0, p=off;i<16;i++) {
        	     // No mask is needed on the top byte, because the shift by 24 pushes its
        	     // sign-extension bits out.
        	     words[i] = buf[p++] << 24;
        	     words[i] = words[i] | ((buf[p++] & 0xff) << 16); 
        	     words[i] = words[i] | ((buf[p++] & 0xff) << 8); 
        	     words[i] = words[i] | (buf[p++] & 0xff);
        }
        for (int i=16; i<80; i++)
        {
        	 int tmp = words[i-3] ^ words[i-8] ^ words[i-14] ^ words[i-16];
        	 words[i] = (tmp << 1) | (tmp >>> 31);
        }
		    int tmpA = chA;
		    int tmpB = chB;
		    int tmpC = chC;
		    int tmpD = chD;
		    int tmpE = chE;

        for (int i=0;i<20;i++)
        {
 		     int tmpT  = ((tmpA << 5)       | (tmpA >>> 27)) + ((tmpB & tmpC) | (~tmpB & tmpD)) + tmpE  + words[i] + 0x5a827999;
 		     tmpE = tmpD;
 		     tmpD = tmpC;
 		     tmpC = ((tmpB << 30) | (tmpB >>> 2));
 		     tmpB = tmpA;
 		     tmpA = tmpT ;
        }
        for (int i=20;i<40;i++)
        {
        	 int tmpT  = ((tmpA << 5)       | (tmpA >>> 27)) + (tmpB ^ tmpC ^ tmpD) + tmpE  + words[i] + 0x6ed9eba1;
 		     tmpE = tmpD;
 		     tmpD = tmpC;
 		     tmpC = ((tmpB << 30) | (tmpB >>> 2));
 		     tmpB = tmpA;
 		     tmpA = tmpT ;
        }
        for (int i=40;i<60;i++)
        {
        	 int tmpT  = ((tmpA << 5)       | (tmpA >>> 27)) + ((tmpB & tmpC) | (tmpB & tmpD) | (tmpC & tmpD)) + tmpE + words[i] + (0xffffffff&0x8f1bbcdc);
 		     tmpE = tmpD;
 		     tmpD = tmpC;
 		     tmpC = ((tmpB << 30) | (tmpB >>> 2));
 		     tmpB = tmpA;
 		     tmpA = tmpT ;
        }
        for (int i=60;i<80;i++)
        {
        	 int tmpT  = ((tmpA << 5)       | (tmpA >>> 27)) + (tmpB ^ tmpC ^ tmpD) + tmpE  + words[i] + (0xffffffff&0xca62c1d6);
 		     tmpE = tmpD;
 		     tmpD = tmpC;
 		     tmpC = ((tmpB << 30) | (tmpB >>> 2));
 		     tmpB = tmpA;
 		     tmpA = tmpT ;
        }
        // Feed-forward step: each chaining word plus its round result, wrapping modulo 2^32.
        return new int[]{chA+tmpA, chB+tmpB, chC+tmpC, chD+tmpD, chE+tmpE};
    }
}
