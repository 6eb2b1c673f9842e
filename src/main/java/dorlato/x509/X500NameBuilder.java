package dorlato.x509;

import java.util.StringTokenizer;
import java.util.Vector;

import dorlato.asn1.Asn1Element;
import dorlato.asn1.PrintableStringType;
import dorlato.asn1.SetOfType;
import dorlato.asn1.UTF8StringType;

/**
 * <p>Defines X.500 name with more convenient methods.</p>
 */
public class X500NameBuilder {
	static final String COUNTRY = "C";
	static final String ORGANIZATION = "O";
	static final String STATE = "ST";
	static final String LOCALITY = "L";
	static final String ORGANIZATIONAL_UNIT = "OU";
	static final String COMMON_NAME = "CN";
	String primaryCommonName;
	String[] organizationalUnits;
	String[] commonNames;
	String locality;
	String state;
	String organization;
	String country;
	
	/**
	 * RDNs are kept in append order. Each append adds an RDN holding a single attribute.
	 */
	X500Name rdnSequence;
    /**
     * Constructs with default arguments. 
     */
	public X500NameBuilder() {
		this("undefiend");
	}
    /**
     * Constructs with specified arguments. 
     * @param name name of the X.500 name element.
     */
	public X500NameBuilder(String name) {
		rdnSequence = new X500Name(name);
	}
    /**
     * Converts specified X.500 name to string with display format.
     * @param name X.500 name to convert.
     * @return string for user interface.
     */
	public static String toDisplayString(X500Name name) {
		// Uses upper-case labels such as CN= and O=.
		return formatName(name, true);
	}

	/**
	 * Each value is decoded as a UTF8String whatever its stored string type, then quoted if
	 * needed. Attributes whose OID is not CN, OU, O, L, ST or C are dropped.
	 */
	private static Vector collectAttributes(X500Name name, boolean upperCase) {
		Vector fullName = (Vector) name.getValue();
		Vector content = new Vector();
		for (int i=0; i<fullName.size(); i++) {
			Vector someName = (Vector)((RdnSequence)fullName.elementAt(i)).getValue();
			for (int j=0; j<someName.size(); j++) {
				AttributeTypeAndValue attribute = (AttributeTypeAndValue)someName.elementAt(j);
				String oid = (String)attribute.getAttributeType().getValue();
				byte[] bs = (byte[])attribute.getAttributeValue().getValue();
				UTF8StringType encodedString = new UTF8StringType("utf8str");
				encodedString.decode((byte[])attribute.getAttributeValue().getValue());
				String value = quoteSpecialChars((String)encodedString.getValue());
				StringBuffer groupName = null;
				if (oid.equalsIgnoreCase("2.5.4.3")) {
					// commonNameOid
					groupName = upperCase? new StringBuffer("CN=") : new StringBuffer("cn=");
				} else if (oid.equalsIgnoreCase("2.5.4.11")) {
					// orgUnitOid
					groupName = upperCase? new StringBuffer("OU=") : new StringBuffer("ou=");
				} else if (oid.equalsIgnoreCase("2.5.4.10")) {
					// organizationOid
					groupName = upperCase? new StringBuffer("O=") : new StringBuffer("o=");
				} else if (oid.equalsIgnoreCase("2.5.4.7")) {
					// localityOid
					groupName = upperCase? new StringBuffer("L=") : new StringBuffer("l=");
				} else if (oid.equalsIgnoreCase("2.5.4.8")) {
					// stateOid
					groupName = upperCase? new StringBuffer("ST=") : new StringBuffer("st=");
				} else if (oid.equalsIgnoreCase("2.5.4.6")) {
					// countryOid
					groupName = upperCase? new StringBuffer("C=") : new StringBuffer("c=");
				} else {
					// Unexpected OID
					continue;
				}
				content.addElement(groupName.append(value).toString());
			}
		}
		return content;
	}


	/**
	 * Formats X.500 name in display format.
	 * @param name name to format
	 * @param isUpperCase <code>true</code> if attribute labels should be upper case (e.g, "CN")
	 * @return formatted name string
	 */
	public static String formatName(X500Name name, boolean isUpperCase) {
		Vector content = collectAttributes(name, isUpperCase);
		// An empty name makes elementAt(0) throw. Only the first attribute's label decides the
		// output order.
		String firstElement = ((String) content.elementAt(0)).toLowerCase();
		StringBuffer buff = new StringBuffer();
		int i;
		int topIndex = content.size()-1;
		if (firstElement.startsWith("cn=")) {
			for (i=0; i<topIndex; i++) {
				buff.append((String)content.elementAt(i));
				buff.append(",");
			}
			// ends with the last element
			buff.append((String)content.elementAt(topIndex));
		} else {
			// Otherwise the list is reversed: stored C, O, CN becomes CN=x,O=y,C=z.
			for (i=topIndex; i>0; i--) {
				buff.append((String)content.elementAt(i));
				buff.append(",");
			}
			buff.append((String)content.elementAt(0));
		}
		return buff.toString();
	}
	private static String quoteSpecialChars(String str) {
		// Values containing a comma, plus, equals, double quote, carriage return, <, >, # or ; are
		// wrapped in single quotes, so a,b becomes 'a,b'.
		if ((str.indexOf(",")!=-1) ||
			(str.indexOf("+")!=-1) ||
			(str.indexOf("=")!=-1) ||
			(str.indexOf("\"")!=-1) ||
			(str.indexOf("\r")!=-1) ||
			(str.indexOf("<")!=-1) ||
			(str.indexOf(">")!=-1) ||
			(str.indexOf("#")!=-1) ||
			(str.indexOf(";")!=-1)) {
			return new StringBuffer("'").append(str).append("'").toString();
		}
		return str;
	}

	/**
	 * Provides "common name" in X.500 name.
	 * @return string in "common name" attribute
	 */
	public String getCommonName() {
		// Null until a CN is appended through appendNamedAttribute.
		return primaryCommonName;
	}
	/** 
	 * Parses the string containing comma ',' and equal '=' and appends
	 * the attributes found to this name. A comma escaped with '\' is kept
	 * in the value.
	 * 
	 * @param nameString distinguished name to translate 
	 */
	public void parseDistinguishedName(String nameString) {
		// A token ending in a backslash is joined to the next token with the comma restored, and
		// then \, is unescaped. For example, CN=a\,b,O=x gives the CN value a,b.
		StringTokenizer tokenizer = new StringTokenizer(nameString, ",");
		// The arrays are sized to the number of components, so any count of OUs and CNs fits.
		organizationalUnits = new String[tokenizer.countTokens()];
		commonNames = new String[tokenizer.countTokens()];
		int commonIndex = 0;
		int orgUnitIndex = 0;
		
		String nameComponent = "";
		while (tokenizer.hasMoreTokens()) {
			String token = new StringBuffer(nameComponent).append(tokenizer.nextToken()).toString();
			if (token.charAt(token.length()-1)=='\\') {
				nameComponent = new StringBuffer(token).append(",").toString();
			} else {
				String name, value;
				// A component without '=' makes substring throw.
				int indexOfEquals = token.indexOf("=");
				name = token.substring(0, indexOfEquals);
				value = token.substring(indexOfEquals+1);
				value = value.replaceAll("\\\\,", ",");
				name = name.trim().toUpperCase();
				// Labels match exactly after trimming; other labels are ignored.
				if (name.equals(COMMON_NAME)) {
					commonNames[commonIndex] = value;
					commonIndex++;
				} else if (name.equals(ORGANIZATIONAL_UNIT)) {
					organizationalUnits[orgUnitIndex] = value;
					orgUnitIndex++;
				} else if (name.equals(LOCALITY)) {
					locality = value;
				} else if (name.equals(STATE)) {
					state = value;
				} else if (name.equals(ORGANIZATION)) {
					organization = value;
				} else if (name.equals(COUNTRY)) {
					country = value;
				}
				nameComponent = "";
			}
		}
		// Country, organization, state and locality are appended only when found.
		// CN=a,OU=b,O=c,C=d yields RDNs C, O, OU, CN.
		if (country != null) {
			appendAttribute("2.5.4.6", country);
		}
		if (organization != null) {
			appendAttribute("2.5.4.10", organization);
		}
		if (state != null) {
			appendAttribute("2.5.4.8", state);
		}
		if (locality != null) {
			appendAttribute("2.5.4.7", locality);
		}
		for (int i=orgUnitIndex-1; i>=0; i--) {
			appendAttribute("2.5.4.11", organizationalUnits[i]);
		}
		// CNs are appended last-to-first, so the first CN in the string is appended last and
		// becomes primaryCommonName.
		for (int i=commonIndex-1; i>=0; i--) {
			appendNamedAttribute("2.5.4.3", commonNames[i]);
		}
	}
	/**
	 * Stores the value in a new single-attribute RDN: as a PrintableString when each of its
	 * characters is in the printable set, else as a UTF8String.
	 */
	public void appendAttribute(String oidString, String value) {
		AttributeType type = new AttributeType("at");
		type.setValue(oidString);
		AttributeValue attributeValue = new AttributeValue("av");
		Asn1Element robust = value.matches("[A-Za-z0-9 '()+,./:=?-]*") ? new PrintableStringType("utf8str") : new UTF8StringType("utf8str");
		robust.setValue(value);
		attributeValue.setValue(robust);
		AttributeTypeAndValue attribute = new AttributeTypeAndValue("c");
		attribute.setAttributeValue(attributeValue);
		attribute.setAttributeType(type);
		SetOfType rdn = new RdnSequence("rdn");
		rdn.addComponent(attribute);
		rdnSequence.addElement(rdn);
	}
	public X500Name getRdnSequence() {
		return rdnSequence;
	}
	/**
	 * Stores the value as a UTF8String. For the CN OID it also replaces primaryCommonName.
	 */
	public void appendNamedAttribute(String oidString, String name) {
		if (oidString.equals("2.5.4.3")) {
			primaryCommonName = name;
		}
		AttributeType type = new AttributeType("at");
		type.setValue(oidString);
		AttributeValue value = new AttributeValue("av");
		UTF8StringType robust = new UTF8StringType("utf8str");
		robust.setValue(name);
		value.setValue(robust);
		AttributeTypeAndValue attribute = new AttributeTypeAndValue("cn");
		attribute.setAttributeType(type);
		attribute.setAttributeValue(value);
		SetOfType rdn = new RdnSequence("rdn");
		rdn.addComponent(attribute);
		rdnSequence.addElement(rdn);
	}
}
