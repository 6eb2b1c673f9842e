package dorlato.cmp.message;

/**
 * This class represents the Certificate Management Protocol's CertResponse type
 * within a PkiMessage assembled object. Specification follows:
 * <p/>
 * CertResponse CMP::= SEQUENCE { certReqId INTEGER,-- to match this response
 * with corresponding request (a nonce) status PKIStatusInfo, certifiedKeyPair
 * CertifiedKeyPair OPTIONAL, rspInfo OCTET STRING OPTIONAL -- analogous to the
 * id-regInfo-utf8Pairs string defined -- for regInfo in CertReqMsg [CRMF]}
 */
public class CertResponse extends dorlato.asn1.Sequence {

  private dorlato.asn1.IntegerType certReqId;
  private PkiStatusInfo status;

  private CertifiedKeyPair certifiedKeyPair;
  private dorlato.asn1.OctetStringType rspInfo;


  /**
   * Both constructors build the same four fields; this one names the sequence "certResponse".
   */
  public CertResponse() {
    super("certResponse");
    certReqId = new dorlato.asn1.IntegerType("certReqId");
    status = new PkiStatusInfo("status");
    certifiedKeyPair = new CertifiedKeyPair("certifiedKeyPair");
    rspInfo = new dorlato.asn1.OctetStringType("rspInfo");
    addComponents();
  }

  public CertResponse(String name) {
    super(name);
    certReqId = new dorlato.asn1.IntegerType("certReqId");
    status = new PkiStatusInfo("status");
    certifiedKeyPair = new CertifiedKeyPair("certifiedKeyPair");
    rspInfo = new dorlato.asn1.OctetStringType("rspInfo");
    addComponents();
  }

  /**
   * A replaced field reaches the encoding only through getEncoded, which rebuilds the component
   * list.
   */
  public void setCertifiedKeyPair(CertifiedKeyPair certifiedKeyPair) {
    this.certifiedKeyPair = certifiedKeyPair;
  }

  public void setStatus(PkiStatusInfo status) {
    this.status = status;
  }

  public void setRspInfo(dorlato.asn1.OctetStringType rspInfo) {
    this.rspInfo = rspInfo;
  }

  public void setCertReqId(dorlato.asn1.IntegerType certReqId) {
    this.certReqId = certReqId;
  }

  public CertifiedKeyPair getCertifiedKeyPair() {
    return certifiedKeyPair;
  }

  public dorlato.asn1.OctetStringType getRspInfo() {
    return rspInfo;
  }

  public dorlato.asn1.IntegerType getCertReqId() {
    return certReqId;
  }

  public PkiStatusInfo getStatus() {
    return status;
  }

  protected void addComponents() {
    // The call order fixes the encoding order: certReqId, status, certifiedKeyPair, rspInfo.
    super.addComponent(certReqId);
    super.addComponent(status);
    super.addComponent(certifiedKeyPair);
    // The two fields the specification marks OPTIONAL are the ones flagged indefinite. The flag is
    // set after adding and reapplied on each rebuild.
    certifiedKeyPair.setIndefinite(true);
    super.addComponent(rspInfo);
    rspInfo.setIndefinite(true);

  }


  @Override
  public byte[] getEncoded() {
    // Re-adding from the current fields makes objects passed to the setters, not the
    // constructor's, get encoded.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
