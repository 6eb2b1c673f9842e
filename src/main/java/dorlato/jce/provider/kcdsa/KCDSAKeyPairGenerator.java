/*
 * Generates KCDSA domain parameters and key pairs. initialize(int) maps the p size to a q size
 * (1024 to 160 bits, 2048 to 256) and builds new p, q and g with generateParameters;
 * initialize(spec) takes p, q and g from a given spec instead. generateKeyPair derives x from
 * random bytes mixed with an expanded fixed seed string, computes y = g^(x⁻¹ mod q) mod p, and
 * then signs and verifies a random message with the new pair before returning it. One of the
 * initialize methods must run first, because generateKeyPair reads random, qBits, p, q, g and
 * params.
 */
package dorlato.jce.provider.kcdsa;

import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.KeyPairGeneratorEngine;
import dorlato.xcrypto.ModuleStatus;
import dorlato.xcrypto.Signer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KCDSAKeyPairGenerator extends KeyPairGeneratorEngine 
{
	/**
	 * Certainty passed to isProbablePrime; BigInteger keeps the chance of a composite passing
	 * below 2^-80.
	 */
	private static final int PRIME_CERTAINTY = 80;
	public SecureRandom random;
	public int keySize;
	public int qBits;
	/**
	 * Holds the counter value at which the q search stopped.
	 */
	public int counter;
	public byte[] seed;
	public String seedString;
	private boolean debug = false;
	private BigInteger p, q, g, x, y, modulus;
	KCDSAParameterSpec params;
	KCDSAPrivateKey privateKey; 
	KCDSAPublicKey publicKey;

	/**
	 * Stretches seed to m bits by hashing seed||i with HAS-160 for i = 0..l, where l = m/160.
	 * Blocks are written from the highest i down to 0, and the high bits of the first byte are
	 * cleared. Example: m=860 gives l=5 and r=60 bits, so 8 bytes, with pad=4. R is then 5*20+8 =
	 * 108 bytes: block 5 (8 bytes) comes first and the top 4 bits of R[0] are cleared.
	 */
	private byte[] expandSeed(byte[] seed, int m) 
	{
		int l = m/160;
		int r = m%160;
		byte[][] P = new byte[l+1][];

		r = (r+7)/8; //* round up to byte */
		int pad = (8-m%8)%8;

		CryptoDigest dig = CryptoDigest.create("HAS-160");
		for(int i = 0; i < l; i++) 
		{
			dig.update(seed);
			dig.update((byte)i);
			P[i] = dig.digest();
		}
		dig.update(seed);
		dig.update((byte)l);
		P[l] = dig.digest();
		// Shortens the final digest to r bytes so the blocks fill R exactly; when m is a multiple
		// of 160 this block is empty.
		P[l] = ByteArrays.dropLeading(P[l],20-r);

		byte[] R = new byte[(l*20)+r];
		int offs = 0;
		for(int i = l; i >=0; i--) 
		{
			System.arraycopy(P[i],0, R, offs,P[i].length);
			offs +=P[i].length;
		}
		if(pad > 0)
			R[0]=(byte)((0xff>>>pad) & R[0]);
		return R;
	}

	@Override
	protected PublicKey getPublicKey() 
	{
		return publicKey;
	}

	@Override
	protected void initialize(int size, SecureRandom secureRandom) 
	{
		this.keySize = size;
		this.random = secureRandom;
		seedString = ("haenvi~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");//1024, 2048

		// Only 1024 and 2048 are accepted; any other size throws before any parameters are
		// generated.
		if (keySize == 1024) qBits = 160;
		else if(keySize == 2048) qBits = 256;
		else throw new IllegalArgumentException("keysize: invalid size ("+keySize+")");		
		generateParameters();
	}

	@Override
	protected PrivateKey getPrivateKey() 
	{
		return privateKey;
	}

	@Override
	protected KeyPair generateKeyPair() 
	{

		int len = qBits/8;
		byte[] qrnd = new byte[len];
		random.nextBytes(qrnd);
		// XKEY is qBits/8 fresh random bytes read as a non-negative number.
		BigInteger XKEY = new BigInteger(1, qrnd);
		byte seedExpand[] = expandSeed(seedString.getBytes(), qBits);
		BigInteger XSEED = new BigInteger(1, seedExpand);
		if(debug) System.out.println("XXXX XSEED = "+HexCodec.toHexString(XSEED.toByteArray()));
		modulus = BigInteger.valueOf(2).pow(qBits);
		// XVAL = (XKEY + XSEED) mod 2^qBits.
		byte[] XVAL = XKEY.add(XSEED).mod(modulus).toByteArray();
		// toByteArray can add a leading zero sign byte; it is dropped so only the value bytes are
		// expanded.
		if(XVAL[0]==0) XVAL = ByteArrays.dropLeading(XVAL, 1);
		if(debug) System.out.println("XXXX XVAL = "+HexCodec.toHexString(XVAL));
		x = new BigInteger(expandSeed(XVAL,qBits));
		if(debug) System.out.println("XXXX X1 = "+HexCodec.toHexString(x.toByteArray()));
		// Reducing mod q puts x in [0, q), even if the expanded bytes were read as negative.
		x = x.mod(q);
		if(debug) System.out.println("XXXX X2 = "+HexCodec.toHexString(x.toByteArray()));

		XVAL = x.add(XSEED).mod(modulus).toByteArray();
		if(XVAL[0]==0) XVAL = ByteArrays.dropLeading(XVAL, 1);
		XKEY.add(new BigInteger(1, expandSeed(XVAL,qBits)).mod(modulus));
		BigInteger modX = x.modInverse(q);
		if(debug) System.out.println("XXXX modinverse = "+HexCodec.toHexString(modX.toByteArray()));
		// KCDSA uses the inverse of x in the exponent, unlike DSA's g^x.
		y = g.modPow(modX, p);
		if(debug) System.out.println("XXXX Y = "+HexCodec.toHexString(y.toByteArray()));
		BigInteger z = y.mod(BigInteger.valueOf(2).pow(512));
		if(debug) System.out.println("XXXX Z = "+HexCodec.toHexString(z.toByteArray()));

		// Stored in fields so getPrivateKey and getPublicKey return the latest pair.
		privateKey  = new KCDSAPrivateKey(params, x);
		publicKey  = new KCDSAPublicKey(params, y);

		//////////////////////////////////////////////////////////
		//키쌍 검증 로직
		//////////////////////////////////////////////////////////
		int byteLength = len;
		boolean result = true;
		// Self-test: signs a random message with the new private key and verifies it with the new
		// public key. ModuleStatus decides the outcome. The RuntimeException thrown inside the try
		// is caught below and re-reported as a failure, so either path ends in the same check.
		try{
			byte[] msg = new BigInteger(byteLength, random).toByteArray(); 
			Signer util = Signer.create("HAS160withKCDSA");

			util.initSign(privateKey); 
			util.update(msg); 
			byte[] signatureValue = util.sign();
			
			Signer util1 = Signer.create("HAS160withKCDSA");
			util1.initVerify(publicKey);
			util1.update(msg);
		    result = result & util1.verify(signatureValue);
		    if(!ModuleStatus.getInstance().checkKeyPairVerification(result)){
				throw new RuntimeException("KCDSA KeyPair doesn't work");
		    }
		}catch(Exception e){
			if(!ModuleStatus.getInstance().checkKeyPairVerification(false)){
				throw new RuntimeException("KCDSA KeyPair doesn't work");
			}
		}
		//////////////////////////////////////////////////////////
		
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * Uses the spec's p, q and g as they are, with no generation. The key size is p's bit length,
	 * so p must be exactly 1024 or 2048 bits. A spec that is not a KCDSAParameterSpec fails at the
	 * cast.
	 */
	protected void initialize(AlgorithmParameterSpec spec, SecureRandom secureRandom) 
	{
		this.params = (KCDSAParameterSpec) spec;
		this.random = secureRandom;
		seedString = ("haenvi~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");//1024, 2048
		keySize = params.getP().bitLength();
		p = params.getP();
		q = params.getQ();
		g = params.getG();
		if (keySize == 1024) qBits = 160;
		else if(keySize == 2048) qBits = 256;
		else throw new IllegalArgumentException("keysize: invalid size ("+keySize+")");
	}

	/**
	 * Searches for p = 2Wq + 1 with W and q both prime. Finding prime W from a random seed comes
	 * first; q is then derived from that seed plus a counter. If the counter runs out, or g comes
	 * out as 1, the whole search starts again recursively with a new seed.
	 */
	protected void generateParameters() 
	{
		// 1. counter : counter max size 2^24
		int maxCounter = (int)Math.pow(2,24);
		int uLen = keySize - qBits - 4;  //qBits=160 uLen = 1024-160-4 = 860

		seed = new byte[qBits/8];      // 160/8 = 20
		BigInteger W;
		do
		{
			random.nextBytes(seed); // 2-1

			if(debug) System.out.println("uLen : "+uLen);
			byte UB[] = expandSeed(seed,uLen);// 2-2  seed = 20 // uLen = 1024-160-4 = 860     
			// U 값과 J 값
			if(debug) System.out.println("1. U = "+HexCodec.toHexString(UB));             

			byte JB[] = new byte[UB.length];
			System.arraycopy(UB,0, JB, 0, UB.length);
			// Sets the top bit of the first byte, clears its bits 4–6 and keeps its low nibble;
			// the next line makes the number odd.
			JB[0] = (byte)((JB[0] | 0x80) & (byte)0x8f);    // 2-3   U의 가장 높은 비트와 가장 낮은 비트를 1로 시킴
			JB[UB.length-1] = (byte)(JB[UB.length-1] | 1);  // 2-4

			if(debug) System.out.println("2. J = "+HexCodec.toHexString(JB));

			W = new BigInteger(1, JB);        // 2-5    J 값을 BigInteger 형으로 전환
			if(debug) System.out.println("3. Prime = "+W.isProbablePrime(PRIME_CERTAINTY));
		} while (!W.isProbablePrime(PRIME_CERTAINTY)); // 2-6   소수를 발생할때 까지 확률이 높은 방법으로 SEED 값을 구한다. 

		// 2-7 3. generate q (160bits)
		for (counter=0; ++counter <= maxCounter;) 
		{
			// B = seed || counter as 4 big-endian bytes; the counter runs from 1 to 2^24.
			byte B[] = new byte[(seed.length + 4)];    // seed 길이에 4바이트를 더한 배열을 만든다.
			System.arraycopy(seed,0,B, 0,seed.length); // seed를 byte 형태로 복사
			int i = counter;
			B[seed.length] = (byte)((i >>> 24) & 0xff);            // seed에 counter를 추가한다
			B[seed.length+1] = (byte)((i >>> 16) & 0xff);
			B[seed.length+2] = (byte)((i >>> 8) & 0xff);
			B[seed.length+3] = (byte)(i & 0xff);

			//q = seed 값과 counter를 이용해서 만들고 길이를 160으로 자른다.                    
			byte qB[] = expandSeed(B,qBits);
			// Forces q to a full qBits length and makes it odd before it is tested.
			qB[0] = (byte)(qB[0] | 0x80);   // 2-7-1                  
			qB[qB.length-1] = (byte)(qB[qB.length-1] | 1); // 2-7-2, 3                                 

			if(debug) System.out.println("4. U = "+HexCodec.toHexString(qB));

			q = new BigInteger(1, qB);
			// The checks run in this order: p's bit length, then q's primality, then p's
			// primality, so the cheap length test comes first.
			p = BigInteger.valueOf(2).multiply(W).multiply(q).add(BigInteger.ONE);  // 2-10 p 값 생성
			// 2-11 p값이 너무 크므로 다시 q값을 구하도록 한다.            
			if(p.bitLength()>keySize){
				if(debug) System.out.println("5. Psize = "+(p.bitLength()>keySize));
				continue;
			}
			if(!q.isProbablePrime(PRIME_CERTAINTY)){
				if(debug) System.out.println("Q pass");
				continue;
			}            
			if(p.isProbablePrime(PRIME_CERTAINTY)){
				break;
			} else {
				if(debug) System.out.println("P pass");
				continue;
			}
		}
		// 재 연산 필요
		if (counter > maxCounter) {
			// Counter exhausted: a new seed and W are drawn by restarting.
			generateParameters();
			return;
		}            

		// 2-12 Output of domain parameter generation process
		if(debug) System.out.println("6. Qvl = "+HexCodec.toHexString(q.toByteArray()));    
		if(debug) System.out.println("6. Pvl = "+HexCodec.toHexString(p.toByteArray()));    
		byte[] gB = new byte[(keySize/8)];
		random.nextBytes(gB);
		// 2-13 g 값을 생성한다
		g = new BigInteger(1, gB);
		// The random h is reduced mod p before exponentiation.
		g = g.mod(p);

		BigInteger n = W.multiply(BigInteger.valueOf(2));
		// Because p − 1 = 2Wq, g = h^((p−1)/q) mod p, so g's order divides q.
		g = g.modPow(n, p);
		if(debug) System.out.println("6. G = "+HexCodec.toHexString(g.toByteArray()));
		if(g.compareTo(BigInteger.ONE) == 0 ){generateParameters();return;}

		params = new KCDSAParameterSpec(p, q, g);
	}
}
