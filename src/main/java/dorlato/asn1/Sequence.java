package dorlato.asn1;

import java.util.Vector;

public class Sequence extends Asn1Object {

	private Vector components;

	private static final boolean DEBUG = false;
	
	/* 
	 *  default constructor, instantiates this object with a default
	 *  tagClass and tagnumber, defaults to
	 *  the UNIVERSAL tag class and tag number 16
	 */
	public Sequence() {
		super();
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(16);
		this.setTagNumber(16);
		this.setConstructed(true);
	}
	
	/* 
	 *  constructor, instantiates this object with the given name
	 *  and a default tagClass and tagnumber, defaults to
	 *  the UNIVERSAL tag class and tag number 16
	 */
	public Sequence(String name) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(16);
		this.setTagNumber(16);
		this.setConstructed(true);
	}
	
	/*
	 * name - used to give the parsed component a human readable name
	 * o - the list of components, only used if it is a Vector
	 */
	public Sequence(String name, Object o) {
		super(name);
		// set the tag class and tag # defaults
		this.setTagClass((byte) 0);
		this.setForm(0); 
		this.setUniversalTag(16);
		this.setTagNumber(16);
		this.setConstructed(true);
		setValue(o);
	}
	
	/*
	 * test code
	 */
	public static void main(String[] args) {
		Sequence s = new Sequence("Sequence");
		IntegerType int1 = new IntegerType("PublicExponent");
		IntegerType int2 = new IntegerType("Modulus");
		s.addComponent(int1);
		s.addComponent(int2);
		
		byte[] babyObject = new byte[10];
		babyObject[0] = 0x30;
		babyObject[1] = 0x08;
		babyObject[2] = 0x02;
		babyObject[3] = 0x01;
		babyObject[4] = 0x10;
		babyObject[5] = 0x02;
		babyObject[6] = 0x03;
		babyObject[7] = 0x01;
		babyObject[8] = 0x00;
		babyObject[9] = 0x01;
		
		s.decode(babyObject);
		Asn1Element a = s.getComponent("PublicExponent");
		System.out.println("\nPublicExponent = " +
				a.getValue().toString());
		a = s.getComponent("modulus");
		System.out.println("\nModulus = " +
				a.getValue().toString());
		
		byte[] b = s.getEncoded();
		for(int i = 0; i < b.length; i++) {
			System.out.print( 
					Integer.toString(b[i]& 0xff, 16) + " " );
		}
		System.out.println("");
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
		
		log("Sequence."+getName2()+".decode: "+toString());
		log("Sequence."+getName2()+".decode: "+"tagInfo =\n"+tagInfo.toString()+"\n");
		// parse the contents of this object into the vector
		// of sequence components.
		int index = tagInfo.contentIndex;
		int endContent = tagInfo.contentIndex+tagInfo.contentLength;
		int last = 0;
		while(index < endContent) {
			
			// Parse out a component from the sequence.
			// first create a TagInfo object from the
			// encoding.  This will be used to determine
			// what the bytes specify about the object
			// we're expecting.
			// save off the first byte as it may be destroyed
			// by readtaginfo bit shifting
			byte tmp = encodedObject[index];
			tagInfo = readTagInfoChecked(encodedObject, index);
			log("Sequence."+getName2()+".decode: "+
					" decoding component specified by:\n" +
					tagInfo.toString());

			for(int i = last; i < components.size(); i++){
				// initialize the component to the one in 
				// the vector
				Asn1Element e = (Asn1Element) components.elementAt(i);
				// check if this is a choice object
				Asn1Element obj = null;
				boolean isChoice = false;

				if(e instanceof ChoiceType) {
					if(lengthError) {
						// masks off the zero'ed component of
						// the tag byte
						tagInfo.tagNumber = tmp & 0x1F;
					}
					// if this is a choice type then set
					// the flag and check all the options
					// in the list.
					obj = e;
					ChoiceType ct = (ChoiceType)e;
					log("Sequence."+getName2()+".decode: "+
							"checking for match: " + obj.toString() +
							"([" + obj.getLength() + "]" +
							obj.getClass().getName() + ")");
					log("Choice Process...tagNumber: "+tagInfo.tagNumber);
					try {
						Asn1Element tmpChoiceObj = 
							ct.getComponent(tagInfo.tagNumber);
						if(tmpChoiceObj == null) {
							// no match keep searching
							continue;
						}
						e = tmpChoiceObj;
						ct.setTagNumber2(tagInfo.tagNumber);
						isChoice = true;
					} catch(ArrayIndexOutOfBoundsException aioobe) {
						// no such option, keep searching
						continue;
					}
				}
				log("Sequence."+getName2()+".decode: "+
						"checking for match2: " + e.toString() +
						"([" + e.getLength() + "]" +
						e.getClass().getName() + ")");
				if( e.getLength() != 0 &&
						!lengthError) {
					// check the universal class and number
					// of the object we've parsed against
					// the class that we read from the bytes
					// if they don't match then this element
					// doesn't match in which case we go to
					// the next component in the sequence
					byte class1 = e.getTagClass();
					log("Sequence."+getName2()+".decode: "+
							"Comparing tag classes; " +
							"component ("+class1+") == encoded ("+
							tagInfo.tagClass+")?");
					// if the tag classes are different then
					// these aren't the same types of objects
					// so continue
					if((class1 != tagInfo.tagClass)) {
						log("tag classes are not equal");
						continue;
					}
					// get the universal tag, this should be
					// the same as the component tagNumber
					int tu = e.getUniversalTag();
					
					log("Sequence."+getName2()+".decode: "+
							"Comparing tag numbers; " +
							"component ("+tu +") == encoded ("+
							tagInfo.tagNumber+")?");
					// if the universals are different then 
					// this doesn't match this component
					// continue
					if(tu != tagInfo.tagNumber) {
						log("tag numbers are not equal");
						continue;
					}
					
				} // else if this is a length error
				// then just assume its a match
				
				// keep track of where we left off last so we don't
				// loop all the way through the list again
				last = i + 1;
				
				log("Sequence."+getName2()+".decode: "+
						"setting the value of "+e.getName2() +
						"("+e.getClass().getName()+")" +
						"\n");
				int size = tagInfo.contentLength +
					(tagInfo.contentIndex - tagInfo.tagIndex);
			
				// if this is a Null component then leave it
				// blank.
				if(tagInfo.contentLength == 0 && !isChoice && e instanceof Asn1Null) {
					e = new Asn1Null("Null");
				} else {
				
					byte[] elementBytes = new byte[size];
					System.arraycopy(encodedObject, 
							tagInfo.tagIndex, 
							elementBytes, 
							0, 
							size);
					e.decode(elementBytes);
					if(isChoice) {
						((ChoiceType)obj).setSelected(e);
					}
				}
				
				log("Sequence."+getName2()+".decode: "+
						"done: "+e.toString());
				break;
			}
			// restore the saved off byte
			encodedObject[index] = tmp;
			index = tagInfo.contentIndex + tagInfo.contentLength;
		}
	}
	
	/*
	 * clear out the list of components for this object
	 */
	public void clearComponents() {
		// remove the components
		if(components != null) {
			components.clear();
		} else {
			components = new Vector();
		}
	}

	/*
	 * Get the value for this type, for this type it should 
	 * return the list of components that make up this SEQUENCE.
	 */
	public Object getValue() {

		return components;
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
		Vector byteArrays = new Vector(components.size());
		int size = 0;
		// loop through the components 
		for(int i = 0; i < components.size(); i++) {
			Asn1Element e = (Asn1Element)components.elementAt(i);
			byte[] encoding = null;
			try {
				if(e.isOptional()) {
					log("Sequence."+getName2()+".getContentEncoding: "+
						"getting encoding for " +
						e.getName2() + "(optional)");
				} else {
					log("Sequence."+getName2()+".getContentEncoding: "+
						"getting encoding for " +
						e.getName2());
				}
				// the the matchesAlt method to see if this is
				// an optional object and if the object has the
				// same value as the explicitly defined value
				// for this object type.  If this is the case
				// then exclude the element from the encoding.
				if(e.isOptional() && e.matchesAlt()) {
					log("Sequence."+getName2()+".getContentEncoding: "+
						e.getName2() +
						" is optional and has default value, not included in the encoding");
					continue;
				}
			} catch(NullPointerException npe) {
				// if the component could not be inspected
				// skip it
				continue;
			}
			// try and read the element encoding if it exists
			try {
				encoding = e.getEncoded();
			} catch(NullPointerException npe2) {
			}
			// if the element has no value and it is 
			// optional then continue
			if(encoding == null && e.isOptional()) {
				log("Sequence."+getName2()+".getContentEncoding: "+
						e.getName2() +
						" is optional and has no value, not included in the encoding");
				continue;
			}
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
	 * gets the value of this sequence component aka by name
	 * e.g. the component with name "uniqueId"
	 * 
	 * if the component is not in the sequence return null
	 */
	public Asn1Element getComponent(String name) {
		Asn1Element e = null;
		if(components == null) {
			return e;
		}
		// here we loop through all of the components
		// ignoring case of the component names
		for(int i = 0; i < components.size(); i++) {
			Asn1Element e1 = (Asn1Element) components.elementAt(i);
			String s1 = e1.getName2();
			if( (s1 != null) && s1.equalsIgnoreCase(name)) {
				e = e1;
				break;
			}
		}
		return e;
	}
	
	/*
	 * add a new component to the list
	 */
	public void addComponent(Asn1Element component) {
		if(components == null) {
			components = new Vector();
		}
		components.addElement(component);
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
			components = (Vector)o;
		}
	}
}
