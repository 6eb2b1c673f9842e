package dorlato.asn1;

import java.nio.charset.StandardCharsets;

public class BMPString extends Asn1Object {

	// internal String object containing this type.
	private String s;

	/* 
	 *  constructor, instantiates this object with the given name
	 *  and a default tagClass and tagnumber, defaults to
	 *  the UNIVERSAL tag class and tag number 30
	 */
	public BMPString(String name) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(30);
		this.setTagNumber(30);
	}
	
	/*
	 * name - used to give the parsed component a human readable name
	 * o - set the value of this instance copied from the passed in
	 * string object
	 */
	public BMPString(String name, Object o) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(30);
		this.setTagNumber(30);
		setValue(o);
	}
	
	/*
	 * test code
	 */
	public static void main(String[] args) {

		BMPString u = new BMPString("TestBMPString", "Test string");
		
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
		setUniversalTag(30);
		s =
			new String(bytes, tagInfo.contentIndex, tagInfo.contentLength,
					StandardCharsets.UTF_16BE);
	}

	/*
	 * Get the value for this type, for this type 
	 * it should return the contents as a string
	 */
	public Object getValue() {

		return s;
	}

	/*
	 * Encode the contents for this object ( the data bytes less the
	 * tag and length bytes) into a byte array.
	 */
	protected byte[] encodeContents() {
		
		return s.getBytes(StandardCharsets.UTF_16BE);
	}
	
	/*
	 * Override the Object toString for this type, this calls
	 * Object.toString if there is no value set
	 */
	public String toString() {

		if(s != null) {
			return s;
		} else {
			return (new String(super.toString()));
		}
	}
	
	public void setValue(Object o) {
		if(o instanceof String) {
			s = (String)o;
		}
	}
}
