/*
 * Models a CHOICE of nine alternatives, each given a context-specific tag number from 0 to 8 in
 * the order they are added. initFields adds each component, then sets form 1, class 0x80 and its
 * number, so the alternatives differ by tag number alone. Both constructors run initFields, and
 * the no-argument one names the element GenName. There are no setters and no getEncoded override,
 * so the alternatives stay the objects created with the instance.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.ChoiceType;
import dorlato.asn1.IA5String;
import dorlato.asn1.OctetStringType;

// GeneralName ::= CHOICE {
//	otherName                       [0]     OtherName,
//	rfc822Name                      [1]     IA5String,
//	dNSName                         [2]     IA5String,
//	x400Address                     [3]     ORAddress,
//	directoryName                   [4]     Name,
//	ediPartyName                    [5]     EDIPartyName,
//	uniformResourceIdentifier       [6]     IA5String,
//	iPAddress                       [7]     OCTET STRING,
//	registeredID                    [8]     OBJECT IDENTIFIER
//}
public class GeneralName extends ChoiceType {
	/**
	 * The [0] alternative uses OtherName2, a different class from the OtherName used for [5].
	 */
	private OtherName2 otherName = new OtherName2("otherName");
	private IA5String rfc822Name = new IA5String("rfc822Name");
	/**
	 * Tag [2] is held as an Asn1Any named any2 rather than as a string type.
	 */
	private Asn1Any any = new Asn1Any("any2");
	/**
	 * The [3] alternative is held as a ParametersField.
	 */
	private ParametersField oRAddress = new ParametersField("oRAddress");
	private X500Name directoryName = new X500Name("directoryName");
	/**
	 * The [5] alternative reuses the OtherName class.
	 */
	private OtherName ediPartyName = new OtherName("ediPartyName");
	private IA5String uniformResourceIdentifier =
		new IA5String("uniformResourceIdentifier");
	private OctetStringType iPAddress = new OctetStringType("iPAddress");
	private Asn1ObjectIdentifier registeredID =
		new Asn1ObjectIdentifier("registeredID");

	public GeneralName() {
		super("GenName");
		initFields();
	}
	public GeneralName(String name){
		super(name);
		initFields();
	}

	protected void initFields() {
		//		[0]     OtherName,
		super.addComponent(otherName);
		otherName.setForm(1);
		otherName.setTagClass((byte) 0x80);
		otherName.setTagNumber(0);
		//		[1]     IA5String,
		super.addComponent(rfc822Name);
		rfc822Name.setForm(1);
		rfc822Name.setTagClass((byte) 0x80);
		rfc822Name.setTagNumber(1);
		//		[2]     Asn1Any,
		super.addComponent(any);
		any.setForm(1);
		any.setTagClass((byte) 0x80);
		any.setTagNumber(2);
		//		[3]     ORAddress,
		super.addComponent(oRAddress);
		oRAddress.setForm(1);
		oRAddress.setTagClass((byte) 0x80);
		oRAddress.setTagNumber(3);
		//		[4]     Name,
		super.addComponent(directoryName);
		// The [4] alternative holds a full X500Name, so a directory name carries its whole RDN
		// sequence inside the tag.
		directoryName.setForm(1);
		directoryName.setTagClass((byte) 0x80);
		directoryName.setTagNumber(4);
		//		[5]     EDIPartyName,
		super.addComponent(ediPartyName);
		ediPartyName.setForm(1);
		ediPartyName.setTagClass((byte) 0x80);
		ediPartyName.setTagNumber(5);
		//		[6]     IA5String,
		super.addComponent(uniformResourceIdentifier);
		uniformResourceIdentifier.setForm(1);
		uniformResourceIdentifier.setTagClass((byte) 0x80);
		uniformResourceIdentifier.setTagNumber(6);
		//		[7]     OCTET STRING,
		super.addComponent(iPAddress);
		// Tag [7] is an octet string, so an address is held as raw bytes, not as text.
		iPAddress.setForm(1);
		iPAddress.setTagClass((byte) 0x80);
		iPAddress.setTagNumber(7);
		//		[8]     OBJECT IDENTIFIER
		super.addComponent(registeredID);
		// Tag [8] is the last alternative, an object identifier. Tag numbers track the add order,
		// so a new alternative placed earlier would shift the numbers of those after it.
		registeredID.setForm(1);
		registeredID.setTagClass((byte) 0x80);
		registeredID.setTagNumber(8);
	}
}
