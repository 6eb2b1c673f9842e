package dorlato.asn1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GeneralizedTime extends Asn1Object {

	// the time value for this type encoded as a java date
	private Date time;

	/* 
	 *  constructor, instantiates this object with the given name
	 *  and a default tagClass and tagnumber, defaults to
	 *  the UNIVERSAL tag class and tag number 24
	 */
	public GeneralizedTime(String name) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(24);
		this.setTagNumber(24);
	}
	
	/*
     * name - used to give the parsed component a human readable name
     * o - the initial value, only applied if it is a byte array
	 */
	public GeneralizedTime(String name, Object o) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(24);
		this.setTagNumber(24);
	
		// only a byte array value is passed on
		if(o instanceof byte[]) {
			decode((byte[]) o);
		}
	}
	
	/* 
	 * decode a byte encoded ASN.1 object of this type back
	 * into its corresponding Java type
	 */
	public void decode(byte[] encodedObject) {

		TagInfo tagInfo = readTagInfo(encodedObject, 0);
		setTagClass(tagInfo.tagClass);
		setForm(tagInfo.constructed);
		setTagNumber(tagInfo.tagNumber);
		setUniversalTag(24);

		try {
			String s = 
				new String(encodedObject,
						tagInfo.contentIndex, 
						tagInfo.contentLength);
			log("GeneralizedTime.decode: "+s);
			SimpleDateFormat df = 
				new SimpleDateFormat("yyyyMMddHHmmss");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = df.parse(s);
		} catch(ParseException pe) {
			throw new IllegalArgumentException(pe);
		}
	}

	/*
	 * Get the value for this type, for this type it should 
	 * return the Java Date object representing this date
	 */
	public Object getValue() {

		return time;
	}

	/*
	 * Encode the contents for this object ( the data bytes less the
	 * tag and length bytes) into a byte array.
	 */
	protected byte[] encodeContents() {

		if(time != null) {
			// time is stored as ASCII, without fractional seconds
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			return df.format(time).getBytes();
		}
		return null;
	}
	
	/*
	 * set the time for this object using the Java Date object
	 */
	public void setDate(Date inTime) {
		SimpleDateFormat df = 
			new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = df.format(inTime);
		
		byte encoding[] = new byte[date.length()+2];
		encoding[0] = 24;
		encoding[1] = (byte)date.length();
		System.arraycopy(date.getBytes(), 0, encoding, 2, date.length()); 
		decode(encoding);
	}

	/*
	 * Override the Object toString for this type, this calls
	 * Object.toString if there is no value set
	 */
	public String toString() {
		if(time != null) {
			// return the tag metadata concatenated with the
			// time string itself
			return new String(super.toString() + " " + time.toString());
		} else {
			return (new String(super.toString()));
		}
	}
	
	public void setValue(Object o) {
		time = (Date)o;
	}
}
