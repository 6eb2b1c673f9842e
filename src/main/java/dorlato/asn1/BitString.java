package dorlato.asn1;

import java.math.BigInteger;

public class BitString extends Asn1Object {

	// internal convenience field for additional
	// bytes beyond the byte boundary
	protected int unusedBits = 0;
	
	// the value in this bit string.
	protected byte[] bytes;

	/*
	 * Default Constructor, constructs a default BitString
	 */
	public BitString() {
		super();
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(3);
		this.setTagNumber(3);
	}
	
	/* 
	 *  constructor, instantiates this object with the given name
	 *  and a default tagClass and tagnumber, defaults to
	 *  the UNIVERSAL tag class and tag number 3
	 */
	public BitString(String name) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(3);
		this.setTagNumber(3);
	}
	
	/*
	 * name - used to give the parsed component a human readable name
	 * o - set the value of this instance, the object is assumed 
	 *     to be a byte[]
	 */
	public BitString(String name, Object o) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(3);
		this.setTagNumber(3);
		// only a byte array value is applied
		if(o instanceof byte[]) {
			// set the bits
			setValue(o);
		}
	}

	public static byte[] encodeBits(boolean[] bits) {

		BigInteger bi = 
			new BigInteger("0");
		for(int i = 0; i < bits.length; i++) {
			if( bits[i] ) {
				bi = bi.setBit(bits.length - i);
			}
		}
		
		// jump to the first set bit
		int m = bi.getLowestSetBit();
		// shift to get the value of the raw number
		// with the last actually bit at position zero
		bi = bi.shiftRight(m);
		// calculate the number of empty bits at the head
		// of the buffer to shift by in order to complete 
		// whole octets ala: 011 would still be a byte but
		// will require 1 bit shifted left to make it an 
		// octet.
		int b =
			8 - ((bits.length - (m - 1)) % 8);
		if( b == 8 ) {
			b = 0;
		}
		byte[] blks = bi.shiftLeft(b).toByteArray();
		// remove the leading zero byte that BigInteger
		// adds to keep a value with its MSB set positive.
		if(blks[0] == 0) {
			byte[] tmp = new byte[blks.length - 1];
			System.arraycopy(blks, 1, tmp, 0, tmp.length);
			blks = tmp;
		}
		// restore any leading zero octets that BigInteger drops
		int n = (bits.length - (m - 1) + b) / 8;
		if(blks.length > 0 && blks.length < n) {
			byte[] tmp = new byte[n];
			System.arraycopy(blks, 0, tmp, n - blks.length, blks.length);
			blks = tmp;
		}
		// build the contents
		byte[] b2 = new byte[blks.length + 3];
		// set the tag
		b2[0] = (byte)3;
		// set the length field
		b2[1] = (byte)(blks.length + 1);
		// save off the number of bits(less-the-byte)
		b2[2] = (byte)b;
		// copy in the remaining bytes
		System.arraycopy(blks, 0, b2, 3, blks.length);

		
		return b2;
	}

	/*
	 * test
	 */
	public static void main(String[] args) {

		byte[] babyObject = new byte[8];
		babyObject[0] = (byte)4;
		babyObject[1] = (byte)6;
		babyObject[2] = 'd';
		babyObject[3] = 'a';
		babyObject[4] = 't';
		babyObject[5] = 'i';
		babyObject[6] = 'd';
		BitString u = new BitString("TestBitString");
		u.decode(babyObject);
		System.out.println(u.toString());
		
		byte[] b = u.getEncoded();
		for(int i = 0; i < b.length; i++) {
			System.out.println( 
					Integer.toString(b[i]& 0xff, 16));
		}
	}
	
	/* 
	 * decode a byte encoded ASN.1 object of this type back
	 * into its corresponding Java type
	 */
	public void decode(byte[] bytes) {

		TagInfo tagInfo = 
			readTagInfo(bytes, 0);
		setTagClass(tagInfo.tagClass);
		setForm(tagInfo.constructed);
		setTagNumber(tagInfo.tagNumber);
		int start = tagInfo.contentIndex;
		// the first bit of content is the number of unused
		// bits in the last byte of the encoding
		unusedBits = bytes[start]&0xFF;
		// length should be one less than supplied for the
		// unused bits field
		int length = tagInfo.contentLength;
		this.bytes = new byte[length - 1];
		System.arraycopy(bytes, start + 1, this.bytes, 0, this.bytes.length);
	}

	/*
	 * Get the value for this type, for this type it should 
	 * return the contents as a byte array
	 */
	public Object getValue() {

		return bytes;
	}

	/*
	 * Encode the contents for this object ( the data bytes less the
	 * tag and length bytes) into a byte array.
	 */
	protected byte[] encodeContents() {
		// if the value isn't set then return null
		if(bytes == null) {
			log("BitString."+getName2()+".getContentEncoding: "
					+"value not set, returning null");
			return null;
		}
		
		// note that we don't try and calculate the actual number
		// of un-used bits in this object, we just write out the
		// stored unused bit count.  Note this relies on all of the
		// bits being passed in (INCLUDING any zero/filler bits).
		byte[] encoding = new byte[bytes.length + 1];
		// store off this value at the head of the encoding
		encoding[0] = (byte)unusedBits;
		System.arraycopy(bytes, 0, encoding, 1, bytes.length);
		log("BitString."+getName2()+".getContentEncoding: "
				+"returning a "+encoding.length+" length byte array");
		return encoding;
	}

	/*
	 * Return the bit string represented by this object as a 
	 * boolean array.
	 */
	public boolean[] getBits() {
		int bitLength = (bytes.length * 8) - unusedBits;
		int index = 0;
		// the number of octets
		int octets = (bitLength + 7) / 8;
		boolean[] bits = new boolean[bitLength];
		
		for(int i = 0; i < octets; i++) {
			byte b = bytes[i];
			for(int j = 0; j < 8; j++) {
				if(index >= bitLength) {
					// we're out of bits.
					break;
				}
				if( (b & (1 << (7 - j)) ) != 0) {
					bits[index++] = true;
				} else {
					bits[index++] = false;
				}
			}
		}
		
		return (bits);
	}
	
	/*
	 * Override the Object toString for this type, this calls
	 * Object.toString if there is no value set
	 */
	public String toString() {

		if(bytes != null) {
			return new String(super.toString() + 
					" length =\t" + bytes.length);
		} else {
			return (new String(super.toString()));
		}
	}
	
	public void setValue(Object o) {
		bytes = (byte[])o;
	}
}
