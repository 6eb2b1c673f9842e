/*
 * Wraps one DER X.509 certificate. decode runs the Certificate3 codec and keeps the TBSCertificate
 * tree and the input bytes, and the getters then read fields from that tree or codec. The no-arg
 * constructor leaves the tree unset, so decode must run before any getter. Extension getters find
 * a raw value by OID through getExtensionValue and decode it with the matching ASN.1 type. verify
 * checks the stored signature over the TBS encoding with an RSA key built from encoded key bytes.
 */
package dorlato.security.cert;

import dorlato.asn1.Asn1Element;
import dorlato.asn1.OctetStringType;
import dorlato.cmp.message.OobCertHashHolder;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.x509.AuthorityKeyIdentifier;
import dorlato.x509.Certificate3;
import dorlato.x509.CertificatePolicies;
import dorlato.x509.Extension;
import dorlato.x509.PolicyInformation2;
import dorlato.x509.TBSCertificate;
import dorlato.x509.X500NameBuilder;
import dorlato.xcrypto.Signer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class X509CertInfo {

  /**
   * Exact bytes given to decode; getEncoded returns these instead of encoding again.
   */
  byte[] encoded; 
  Certificate3 codec;
  TBSCertificate tree;
  /**
   * Validity dates, cached on first read by getNotAfter and getNotBefore.
   */
  Date notAfter;
  Date notBefore;

  
  public X509CertInfo() {
    codec = new Certificate3("x509");
  }
  
  
  public X509CertInfo(InputStream is) throws IOException, CertDecodeException {
    this();
    // The buffer is sized by available() and filled by a single read; the stream is left open for
    // the caller to close.
    byte[] bytes = new byte[is.available()];
    is.read(bytes);
    decode(bytes);
  }

  
  public X509CertInfo(String filePath) throws IOException, CertDecodeException {
    this();
    FileInputStream fis = new FileInputStream(filePath);
    byte[] buffer = new byte[fis.available()];
    fis.read(buffer);
    decode(buffer);
    fis.close();
  }
  

  public X509CertInfo(byte[] encodedCert) throws CertDecodeException {
   this();
   this.decode(encodedCert);
  }


  public static void main(String[] argv) throws Exception {
    
    if (argv.length < 1) {
      System.err.println("Usage: java dorlato.security.cert.X509CertInfo DER_CERT_FILE");
      System.exit(0);
    }

    String filePath = argv[0];

    FileInputStream fis = new FileInputStream(filePath);
    byte[] buffer = new byte[fis.available()];
    fis.read(buffer);
    fis.close();

    X509CertInfo info = new X509CertInfo(buffer);
    
    System.out.println("[Certificate filename]: " + filePath);
    System.out.println("version: " + info.getVersion());
    // intValue keeps only the low 32 bits of the serial number.
    System.out.println("serialNumber: " + info.getSerialNumber().intValue());
    System.out.println("signature alg oid: " + info.getSigAlgOid());
    System.out.println("issuer: " + info.getIssuerName());
    System.out.println("notBefore: " + info.getNotBefore());
    System.out.println("notAfter: " + info.getNotAfter());
    System.out.println("subject: " + info.getSubjectName());
    System.out.println("Policy OID: " + info.getPolicyIds());
    
    byte[] vid = info.getVendorId();
    if (vid != null) {
      System.out.println("VID: " + HexCodec.toHex(vid));
    }
    
    byte[] authorityKeyId = info.getAuthorityKeyId();
    if (authorityKeyId != null) {
      System.out.println("AuthorityKeyID: " + HexCodec.toHex(authorityKeyId));
    }

    byte[] subjectKeyId = info.getSubjectKeyId();
    if (subjectKeyId != null) {
      System.out.println("SubjectKeyID: " + HexCodec.toHex(subjectKeyId));
    }
  }
  
  
  public int compareToNow() {
      return compareTo(new Date());
  }

  
  public int compareTo(Date d) {
      // These calls fill the cached fields, which the comparisons below read directly.
      getNotAfter();
      getNotBefore();
      // Returns 1 once d is past notAfter, -1 before notBefore, and 0 inside the window with both
      // ends included.
      if (d.after(notAfter)) {
          return 1;
      } else if (d.before(notBefore)) {
          return -1;
      } else {
          return 0;
      }
  }

  
  public void decode(byte[] encodedCert) throws CertDecodeException {
    try {
      // Any codec exception becomes a CertDecodeException that carries only its message.
      codec.decode(encodedCert);
      tree = codec.getTbsCertificate();
      encoded = encodedCert;
      
    } catch (Exception ex) {
      throw new CertDecodeException("Certificate decoding fail: " + ex.getMessage());
    }
  }
  
  
  public byte[] getAuthorityKeyId() {
    byte[] extVal = getExtensionValue("2.5.29.35");
    if (extVal != null) {
      AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier("aki");
      aki.decode(extVal);
      extVal = (byte[]) aki.getKeyIdentifier().getValue();
    }
    return extVal;
  }

  
  public byte[] getEncoded() throws CertDecodeException {
      try {
          // A decoded certificate returns its input bytes; otherwise the codec's encoding is
          // computed once and cached.
          if (encoded == null) {
              encoded = codec.getEncoded();
          }
          return encoded;
      } catch (Exception ex) {
        throw new CertDecodeException("Certificate encoding fail: " + ex.getMessage());
      }
  }
  

  public byte[] getExtensionValue(String oid) {
    byte[] ret = null;
    // Linear scan of the extensions; the first OID match wins, and null means no match.
    Enumeration exts = ((Vector)tree.getExtensions().getValue()).elements();
    while (exts.hasMoreElements()) {
      Extension e = (Extension) exts.nextElement();
      String eoid = (String) e.getObjectId().getValue();
      if (eoid.equals(oid)) {
        return (byte[]) e.getExtensionValue().getValue();
      }
    }
    return ret;
  }
  
  
  public String getIssuerName() {
      return X500NameBuilder.formatName(tree.getIssuer(), false);
  }

  
  public String getIssuerName(boolean crFormat) {
      return X500NameBuilder.formatName(tree.getIssuer(), crFormat);
  }

  
  public Date getNotAfter() {
      if (notAfter == null) {
          notAfter = (Date) tree.getValidity().getNotAfter().getValue();
      }
      return notAfter;
  }

  
  public Date getNotBefore() {
      if (notBefore == null) {
          notBefore = (Date) tree.getValidity().getNotBefore().getValue();
      }
      return notBefore;
  }


  /**
   * Returns the certificate policy OIDs joined with ";", or null if there are none.
   */
  public String getPolicyIds() {
    byte[] extVal = getExtensionValue("2.5.29.32");
    String ids = null;
    if (extVal != null) {
      try {
        Asn1Element policies = new CertificatePolicies("cp");
        policies.decode(extVal);
        Vector list = (Vector) policies.getValue();
        // Joins the policy OIDs in order, e.g. 1.2.3 and 1.2.4 give "1.2.3;1.2.4".
        for (int i = 0; i < list.size(); i++) {
          String id = (String) ((PolicyInformation2) list.elementAt(i)).getPolicyIdentifier().getValue();
          if (ids == null) {
            ids = id;
          } else {
            ids = ids + ";" + id;
          }
        }
        return ids;
      } catch (Exception ex) {
        // On a decode failure the stack trace is printed, and whatever was joined so far, or null,
        // is returned.
        ex.printStackTrace();
      }
    }
    return ids;
  }
  
  
  public byte[] getPublicKeyEncoded() {
      return (byte[]) tree.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
  }


  public PublicKey getPublicKey() {
      // Always builds an RSA key, so the subject key bits must be in the form the RsaPublicKey
      // codec decodes.
      return new BtRsaPublicKey(getPublicKeyEncoded());
  }

  
  public BigInteger getSerialNumber() {
      return (BigInteger) tree.getSerialNumber().getValue();
  }

  
  public String getSigAlgName() {
      String oid = getSigAlgOid();
      // Maps three PKCS#1 RSA signature OIDs to algorithm names; any other OID gives null, which
      // verify rejects.
      if (oid.equals("1.2.840.113549.1.1.5")) {
          return "SHA1withRSA";
      } else if (oid.equals("1.2.840.113549.1.1.11")) {
          return "SHA256withRSA";
      } else if (oid.equals("1.2.840.113549.1.1.4")) {
          return "MD5withRSA";
      }
      return null;
  }

  
  public String getSigAlgOid() {
      // Read from the signature field inside the TBS part, not from the outer signature algorithm.
      return (String) tree.getSignature().getAlgorithm().getValue();
  }

  
  public byte[] getSignature() {
      return (byte[]) codec.getSignature().getValue();
  }

  
  public String getSubjectName() {
    return X500NameBuilder.formatName(tree.getSubject(), false);
  }
  
  
  public String getSubjectName(boolean crFormat) {
      return X500NameBuilder.formatName(tree.getSubject(), crFormat);
  }
  
  
  public byte[] getSubjectKeyId() {
    byte[] extVal = getExtensionValue("2.5.29.14");
    if (extVal != null) {
      OctetStringType ex = new OctetStringType("extValue");
      ex.decode(extVal);
      extVal = (byte[]) ex.getValue();
    }
    return extVal;
  }
  
  
  public byte[] getTbsCertBytes() {
    return tree.getEncoded();
  }

  
  /** 
   * Reads the length-prefixed VID that follows the marker OID
   * in the subject alternative name extension.
   */
  public byte[] getVendorId() {
    byte[] ret = null;

    byte[] extVal = getExtensionValue("2.5.29.17");
    if (extVal != null) {
      // The length byte sits 10 bytes past the marker's start, and that many value bytes follow
      // it.
      int vidIndex = ByteArrays.indexOf(extVal, HexCodec.fromHex("2A831A8C9A440A0101"));
      byte vidSize = extVal[vidIndex + 10];
      ret = ByteArrays.copyRange(extVal, vidIndex + 10 + 1, vidIndex + 10 + 1 + vidSize);
    }
    return ret;
  }
  
  
  public Object[] getVidParts() {
    byte[] extVal = getExtensionValue("2.5.29.17");
    if (extVal == null) {return null;}

    int vidIndex = ByteArrays.indexOf(extVal, HexCodec.fromHex("2A831A8C9A440A010101"));
    // Everything from 10 bytes past the marker's start is decoded as an OobCertHashHolder. The
    // result holds the hash algorithm OID string, then the virtual ID bytes.
    byte[] buffer = ByteArrays.copyFrom(extVal, vidIndex + 10);

    Object[] result = new Object[2];
    OobCertHashHolder vid = new OobCertHashHolder("vid");
    vid.decode(buffer);
    result[0] = (String)vid.getHashAlg().getAlgorithm().getValue();
    result[1] = (byte[]) vid.getVirtualID().getValue();
    return result;
  }
  
  
  public int getVersion() {
      return ((BigInteger) tree.getVersion().getValue()).intValue();
  }

  
  /**
   * PublicKey holds encoded RSA key bytes in the form BtRsaPublicKey decodes; the method returns
   * normally only when the signature matches.
   */
  public void verify(byte[] PublicKey) throws Exception {
      
      byte[] tbsCertBytes = tree.getEncoded();
      byte[] signature = getSignature();
      String sigAlgName = getSigAlgName();

      // Unknown OIDs fail here, before any key is built.
      if (sigAlgName == null) {
          throw new IllegalArgumentException("unsupported signature algorithm: " + 
                  getSigAlgOid());
      }
      
      Signer sig = Signer.create(sigAlgName);
      sig.initVerify(new BtRsaPublicKey(PublicKey));
      sig.update(tbsCertBytes);
      // A mismatch throws SignatureException; verify has no boolean result.
      if (!sig.verify(signature)) {
          throw new SignatureException("certificate signature does not verify");
      }
      
  }

  
}
