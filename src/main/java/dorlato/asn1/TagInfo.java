package dorlato.asn1;

class TagInfo {

	// the index of the start of the encoding for this
	// object starting at the supplied index
	protected int tagIndex = -1;
	// all bytes between this and the content 
	// start are part of the specifier.
	// this is also the index to where the actual
	// encoded object content starts
	protected int contentIndex = -1;
	// the remaining bytes are the original object
	// ready for re-encoding.
	protected int contentLength = -1;
	// the tag class field for this object
	protected byte tagClass = -1;
	// the corresponding tag number
	protected int tagNumber = -1;
	// boolean for the determining if this is
	// a constructed form or not
	protected int constructed = -1;
	// the corresponding object type
	protected int objectType = -1;

	public String toString() {
		return( new String(
				"tag index = " + tagIndex +  "\n" +
				"content index =\t" + contentIndex + "\n" +
				"content length = " + contentLength + "\n" +
				"tag number = " + tagNumber + "\n" +
				"object type = " + objectType 
				));
	}
}
