/*
 * CHOICE of three alternatives: a BIT STRING, an EncryptedValue and a second BIT STRING. The
 * constructor builds all three and tags them once with context-specific numbers 0, 1 and 2 in that
 * order. There are no setters and no getEncoded override, so these tags and objects stay fixed for
 * the object's life.
 */
package dorlato.cmp.message;

/**
 * DhPopInfo ::= CHOICE { thisMessage [0] BIT STRING, subsequentMessage [1]
 * EncryptedValue, dhMAC [2] BIT STRING }
 */
public class DhPopInfo extends dorlato.asn1.ChoiceType {
  private dorlato.asn1.BitString thisMessage;
  private EncryptedValue subsequentMessage;
  private dorlato.asn1.BitString dhMAC;

  public DhPopInfo(String name) {
    super(name);
    thisMessage = new dorlato.asn1.BitString("thisMessage");
    subsequentMessage = new EncryptedValue("subsequentMessage");
    dhMAC = new dorlato.asn1.BitString("dhMAC");
    addComponents();
  }

  protected void addComponents() {
    super.addComponent(thisMessage);
    thisMessage.setForm(1);
    // (byte) -128 is 0x80, the context-specific class bits of an ASN.1 identifier octet.
    thisMessage.setTagClass((byte) -128);
    thisMessage.setTagNumber(0);
    super.addComponent(subsequentMessage);
    subsequentMessage.setForm(1);
    subsequentMessage.setTagClass((byte) -128);
    subsequentMessage.setTagNumber(1);
    super.addComponent(dhMAC);
    dhMAC.setForm(1);
    dhMAC.setTagClass((byte) -128);
    dhMAC.setTagNumber(2);
  }
}
