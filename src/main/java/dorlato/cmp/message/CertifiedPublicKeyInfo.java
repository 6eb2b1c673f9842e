/*
 * SEQUENCE of a PopoMacProof named authInfo followed by a SubjectPublicKeyInfo named publicKey,
 * neither tagged. The constructor registers empty defaults. Setters replace fields only, so
 * encoding depends on getEncoded rebuilding the list.
 */
package dorlato.cmp.message;

public class CertifiedPublicKeyInfo extends dorlato.asn1.Sequence {
  private PopoMacProof authInfo;
  private dorlato.x509.SubjectPublicKeyInfo publicKey;

  public CertifiedPublicKeyInfo(String name) {
    super(name);
    authInfo = new PopoMacProof("authInfo");
    publicKey = new dorlato.x509.SubjectPublicKeyInfo("publicKey");
    addComponents();
  }

  public void setAuthInfo(PopoMacProof authInfo) {
    this.authInfo = authInfo;
  }

  public void setPublicKey(dorlato.x509.SubjectPublicKeyInfo key) {
    this.publicKey = key;
  }

  public dorlato.x509.SubjectPublicKeyInfo getPublicKey() {
    return publicKey;
  }

  protected void addComponents() {
    super.addComponent(authInfo);
    super.addComponent(publicKey);
  }

  public PopoMacProof getAuthInfo() {
    return authInfo;
  }

  @Override
  public byte[] getEncoded() {
    // The list is rebuilt here because replaced fields are not registered until this point.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }

}
