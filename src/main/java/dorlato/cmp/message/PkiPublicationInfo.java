/*
 * SEQUENCE of an INTEGER action followed by a SequenceOf named pubInfos, built without an element
 * template. Setters replace fields; getEncoded re-registers the current ones so the encoding
 * reflects them.
 */
package dorlato.cmp.message;

public class PkiPublicationInfo extends dorlato.asn1.Sequence {
  private dorlato.asn1.IntegerType action;
  private dorlato.asn1.SequenceOf pubInfos;

  public PkiPublicationInfo(String name) {
    super(name);
    action = new dorlato.asn1.IntegerType("action");
    pubInfos = new dorlato.asn1.SequenceOf("pubInfos");
    addComponents();
  }

  public void setPubInfos(dorlato.asn1.SequenceOf pubInfos) {
    this.pubInfos = pubInfos;
  }

  public void setAction(dorlato.asn1.IntegerType action) {
    this.action = action;
  }

  public dorlato.asn1.IntegerType getAction() {
    return action;
  }

  protected void addComponents() {
    super.addComponent(action);
    super.addComponent(pubInfos);
    pubInfos.setIndefinite(true);
  }

  public dorlato.asn1.SequenceOf getPubInfos() {
    return pubInfos;
  }

  @Override
  public byte[] getEncoded() {
    // setIndefinite is reapplied to pubInfos on each rebuild, so a replacement list is flagged
    // too.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
