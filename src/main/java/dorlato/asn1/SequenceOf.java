package dorlato.asn1;

import java.util.Vector;

public class SequenceOf extends Asn1Object {

	protected Vector elements = new Vector();
	
	private Class componentClass;

	/* 
	 *  constructor, instantiates this object with the given name
	 *  and a default tagClass and tagnumber, defaults to
	 *  the UNIVERSAL tag class and tag number 16
	 */
	public SequenceOf(String name) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(16);
		this.setTagNumber(16);
		this.setConstructed(true);
		// no element class given: elements are decoded as ANY
		componentClass = Asn1Any.class;
	}
	
	/*
     * name - used to give the parsed component a human readable name
     * o - set the value of the type, should be the class over which
     *     this sequence is composed
	 */
	public SequenceOf(String name, Object o) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(16);
		this.setTagNumber(16);
		this.setConstructed(true);
		if(o instanceof Class) {
			componentClass = (Class)o;
		} else {
			componentClass = o.getClass();
		}
	}
	
	/*
	 * test code
	 */
	public static void main(String[] args) {
		try {
			Asn1Object.log("SequenceOf.main: creating a new SequenceOf");
			SequenceOf s = new SequenceOf("sequenceOf", IntegerType.class);
			Asn1Object.log("SequenceOf.main: adding integers");
			s.addElement(new IntegerType("e1", "9"));
			s.addElement(new IntegerType("e2", "4"));
			Asn1Object.log("SequenceOf.main: decoding");
			byte[] b = s.getEncoded();
			for(int i = 0; i < b.length; i++) {
				System.out.print( 
						Integer.toString(b[i]& 0xff, 16) + " " );
			}
			System.out.println("");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 
	 * decode a byte encoded ASN.1 object of this type back
	 * into its corresponding Java type
	 */
	public void decode(byte[] encodedObject) {

		TagInfo tagInfo = 
			readTagInfo(encodedObject, 0);
		setTagClass(tagInfo.tagClass);
		setForm(tagInfo.constructed);
		setTagNumber(tagInfo.tagNumber);
		
		log("SequenceOf."+getName2()+".decode: "+toString());
		log("SequenceOf."+getName2()+".decode: "+"tagInfo =\n"+tagInfo.toString()+"\n");
		// parse the contents of this object into the vector
		// of sequenceof components.
		
		reset();
		int index = tagInfo.contentIndex;
		int endContent = tagInfo.contentIndex+tagInfo.contentLength;
		
		// this is used in case we need to add and autogenerate
		// element names
		int count = 1;
		
		while(index < endContent){

			// Parse out a component from the sequence.
			// first create a TagInfo object from the
			// encoding.  This will be used to determine
			// what the bytes specify about the object
			// we're expecting.
			tagInfo = readTagInfoChecked(encodedObject, index);
			log("SequenceOf."+getName2()+".decode: "+
				"decoding component specified by:\n" +
				tagInfo.toString());

			try {
				Asn1Element e = 
					(Asn1Element)componentClass.newInstance();
				e.setName(getName2()+"."+(count++));
				log("SequenceOf."+getName2()+".decode: added " +
						"component "+e.getName2());
				
				int size = 
					tagInfo.contentLength +
					(tagInfo.contentIndex - tagInfo.tagIndex);
				if(tagInfo.tagIndex < 0 || tagInfo.contentLength < 0 ||
						size <= 0 ||
						size > encodedObject.length - tagInfo.tagIndex) {
					log("SequenceOf."+getName2()+".decode: "+
							"component length exceeds the encoding");
					return;
				}
			
				byte[] elementBytes = new byte[size];
				System.arraycopy(encodedObject, 
						tagInfo.tagIndex, 
						elementBytes, 
						0, 
						size);
				e.decode(elementBytes);
				this.addElement(e);
				log("SequenceOf."+getName2()+".decode: "+
						"done: "+e.toString());
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}
			index = tagInfo.contentIndex + tagInfo.contentLength;
		}
	}
	
	/*
	 * clears the list of elements for this type
	 */
	protected void reset() {
		elements = new Vector();
	}

	/*
	 * Get the value for this type, for this type it should 
	 * return the list of elements that make up this SEQUENCE OF.
	 */
	public Object getValue() {

		return elements;
	}
	
	/*
	 * Encode the contents for this object ( the data bytes less the
	 * tag and length bytes) into a byte array.
	 */
	protected byte[] encodeContents() {
		// Java Note: Vectors can only hold Objects.
		// Therefore we must first read the content bytes
		// into a vector and then later flatten it out
		// when the size of the array is known.
		Vector byteArrays = new Vector(elements.size());
		int size = 0;
		if(elements.size() == 0 ) {
			// do not encode any components here
			return null;
		}
		// loop through the elements
		for(int i = 0; i < elements.size(); i++) {
			Asn1Element e = 
				(Asn1Element)elements.elementAt(i);
			byte[] encoding = e.getEncoded();
			// add the encoding to the vector
			byteArrays.addElement(encoding);
			// increase the size of the buffer necessary
			size += encoding.length;
		}
		// here we flatten out the array of byte[]s into
		// one big byte[]
		byte[] content = new byte[size];
		
		int index = 0;
		for(int i = 0; i < byteArrays.size(); i++) {
			byte[] b = (byte[])byteArrays.elementAt(i);
			System.arraycopy(b, 0, content, index, b.length);
			index += b.length;
		}
		
		return content;
	}

	/*
	 * add a new element to the list
	 */
	public void addElement(Asn1Element component) {
		// check to see if the element is the decoded class; a SEQUENCE OF ANY takes any element
		if(componentClass == Asn1Any.class || component.getClass().equals(componentClass)) {
			elements.addElement(component);
		}
	}
	
	/*
	 * gets the value of this sequence element aka by name
	 * e.g. the element with name "uniqueId"
	 * 
	 * if the element is not in the sequence return null
	 */
	public Asn1Element getComponent(String name) {
		Asn1Element e = null;
		if(elements == null) {
			return e;
		}
		// here we loop through all of the elements
		// ignoring case of the element names
		for(int i = 0; i < elements.size(); i++) {
			Asn1Element e1 = (Asn1Element) elements.elementAt(i);
			String s1 = e1.getName2();
			if( (s1 != null) && s1.equalsIgnoreCase(name)) {
				e = e1;
				break;
			}
		}
		return e;
	}

	/*
	 * Override the Object toString for this type, this calls
	 * Object.toString.
	 */
	public String toString() {
		return (new String(super.toString()));
	}
	
	public void setValue(Object o) {
		if(o instanceof Vector) {
			elements = (Vector)o;
		}
	}
}
