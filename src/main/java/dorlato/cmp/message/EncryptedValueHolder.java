/*
 * CHOICE between an untagged EncKeyWithId and a NameField tagged context-specific 0. The tag is
 * set once in the constructor, and without setters both alternatives keep their initial objects.
 */
package dorlato.cmp.message;

/**
 * A choice between an encrypted value and enveloped data tagged [0].
 */
public class EncryptedValueHolder extends dorlato.asn1.ChoiceType {
  private EncKeyWithId encryptedValue;
  private NameField envelopedData;

  public EncryptedValueHolder(String name) {
    super(name);
    encryptedValue = new EncKeyWithId("encryptedValue");
    envelopedData = new NameField("envelopedData");
    addComponents();
  }

  protected void addComponents() {
    super.addComponent(encryptedValue);
    super.addComponent(envelopedData);
    envelopedData.setForm(1);
    envelopedData.setTagClass((byte) -128);
    envelopedData.setTagNumber(0);
  }
}
