package dorlato.security.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorlato.asn1.Asn1Set;
import dorlato.asn1.BooleanType;
import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.IntegerType;
import dorlato.asn1.SequenceOf;
import dorlato.asn1.SetOfType;
import dorlato.asn1.UtcTimeType;
import dorlato.cmp.message.PkiStatusInfo;
import dorlato.cmp.message.RevRepContent;
import dorlato.x509.Certificate3;
import dorlato.x509.CertificateSerialNumber;
import dorlato.x509.DigestInfo;
import dorlato.x509.DistinguishedName;
import dorlato.x509.DistributionPoint;
import dorlato.x509.DssParameters;
import dorlato.x509.GeneralSubtree;
import dorlato.x509.GeneralSubtrees;
import dorlato.x509.IssuingDistributionPoint;
import dorlato.x509.KeyUsage;
import dorlato.x509.NameConstraints;
import dorlato.x509.OctetString;
import dorlato.x509.PolicyConstraints;
import dorlato.x509.RsaPublicKey;
import dorlato.x509.SequenceElement;
import dorlato.x509.ValidationParams;
import dorlato.x509.Validity;
import dorlato.x509.X500NameBuilder;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;

public class X509CertInfoTest {

    /** Self-signed RSA certificate (keytool), valid 2020-01-01 to 2049-12-30 in UTCTime. */
    private static byte[] certificate() throws Exception {
        try (InputStream in = X509CertInfoTest.class.getResourceAsStream("/dorlato/test-signer-cert.der")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void certificateDecodesWithItsValidityAndItsNameEncodes() throws Exception {
        byte[] cert = certificate();
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert));
        X509CertInfo info = new X509CertInfo(cert);
        assertEquals(jdk.getNotBefore(), info.getNotBefore());
        assertEquals(jdk.getNotAfter(), info.getNotAfter()); // "49" is 2049 (RFC 5280)
        assertEquals(jdk.getSerialNumber(), info.getSerialNumber());
        assertEquals("cn=Test Signer,ou=Crypto,o=Dorlato,c=KR", info.getSubjectName());
        assertEquals(-1, info.compareTo(new Date(jdk.getNotBefore().getTime() - 1000)));
        assertEquals(0, info.compareToNow());
        assertEquals(1, info.compareTo(new Date(jdk.getNotAfter().getTime() + 1000)));

        Certificate3 decoded = new Certificate3("cert");
        decoded.decode(cert);
        assertArrayEquals(cert, decoded.getEncoded());

        DistinguishedName subject = new DistinguishedName("subject");
        subject.parse(info.getSubjectName());
        assertArrayEquals(jdk.getSubjectX500Principal().getEncoded(), subject.getRdnSequence().getEncoded());
    }

    @Test
    public void subjectNameOfACertificateNamedByItsCommonNameAlone() throws Exception {
        // Self-signed RSA certificate (keytool, -dname "CN=Test Signer")
        try (InputStream in = X509CertInfoTest.class.getResourceAsStream("/dorlato/test-cn-cert.der")) {
            X509CertInfo info = new X509CertInfo(in.readAllBytes());
            assertEquals("cn=Test Signer", info.getSubjectName());
        }
    }

    @Test
    public void namesEncodeValuesOutsideThePrintableSetAsUtf8Strings() throws Exception {
        X500NameBuilder built = new X500NameBuilder("subject");
        built.parseDistinguishedName("O=Caf\u00e9 & Co,L=Z\u00fcrich,C=CH");
        assertArrayEquals(new X500Principal("L=Z\u00fcrich,O=Caf\u00e9 & Co,C=CH").getEncoded(),
                built.getRdnSequence().getEncoded());

        DistinguishedName parsed = new DistinguishedName("subject");
        parsed.parse("cn=Ren\u00e9e,o=Caf\u00e9 & Co,c=CH");
        assertArrayEquals(new X500Principal("CN=Ren\u00e9e,O=Caf\u00e9 & Co,C=CH").getEncoded(),
                parsed.getRdnSequence().getEncoded());
    }

    @Test
    public void timesEncodeInUtcAndDecodeBack() {
        Date date = new Date(2524607999000L); // 2049-12-31 23:59:59 UTC
        UtcTimeType utc = new UtcTimeType("t");
        utc.setValue(date);
        byte[] encoded = utc.getEncoded();
        assertEquals("491231235959Z", new String(encoded, 2, encoded.length - 2, StandardCharsets.US_ASCII));
        UtcTimeType utcBack = new UtcTimeType("t");
        utcBack.decode(encoded);
        assertEquals(date, utcBack.getValue());

        GeneralizedTime generalized = new GeneralizedTime("g");
        generalized.setValue(date);
        encoded = generalized.getEncoded();
        assertEquals("20491231235959Z", new String(encoded, 2, encoded.length - 2, StandardCharsets.US_ASCII));
        GeneralizedTime generalizedBack = new GeneralizedTime("g");
        generalizedBack.decode(encoded);
        assertEquals(date, generalizedBack.getValue());
    }

    @Test
    public void setDecodesTwoIntegersIntoItsTwoComponents() {
        Asn1Set set = new Asn1Set("set");
        IntegerType first = new IntegerType("first");
        IntegerType second = new IntegerType("second");
        set.addComponent(first);
        set.addComponent(second);
        set.decode(new byte[] {0x31, 0x06, 0x02, 0x01, 0x05, 0x02, 0x01, 0x07});
        assertEquals(BigInteger.valueOf(5), first.getValue());
        assertEquals(BigInteger.valueOf(7), second.getValue());
    }

    @Test
    public void subtreeEncodesTheMaximumItsSetterGives() {
        GeneralSubtree subtree = new GeneralSubtree("subtree");
        subtree.decode(new byte[] {0x30, 0x06, (byte) 0x81, 0x01, 0x61, (byte) 0x81, 0x01, 0x05});
        CertificateSerialNumber maximum = new CertificateSerialNumber("maximum");
        maximum.setValue(BigInteger.valueOf(9));
        subtree.setMaximum(maximum);
        byte[] encoded = subtree.getEncoded();
        assertEquals(9, encoded[encoded.length - 1]); // maximum [1] 9, no minimum (DEFAULT 0)
    }

    @Test
    public void sequencesEncodeTheFieldsTheirSettersGive() {
        UtcTimeType notAfter = new UtcTimeType("notAfter");
        notAfter.setValue(new Date(0));
        Validity validity = new Validity("validity");
        validity.setNotAfter(notAfter);
        assertEquals("0\u000f\u0081\r700101000000Z", // notAfter [1] alone
                new String(validity.getEncoded(), StandardCharsets.ISO_8859_1));

        DigestInfo digestInfo = new DigestInfo("digestInfo");
        digestInfo.decode(new byte[] {0x30, 0x08, 0x30, 0x03, 0x06, 0x01, 0x2a, 0x04, 0x01, 0x05});
        OctetString digest = new OctetString("digest");
        digest.setValue(new byte[] {7});
        digestInfo.setDigest(digest);
        byte[] encoded = digestInfo.getEncoded();
        assertEquals(7, encoded[encoded.length - 1]);

        KeyUsage reasons = new KeyUsage("reasons");
        reasons.setValue(new byte[] {0x60});
        DistributionPoint point = new DistributionPoint("point");
        point.setReasons(reasons);
        assertArrayEquals(new byte[] {0x30, 0x04, (byte) 0x81, 0x02, 0x00, 0x60}, point.getEncoded());

        IssuingDistributionPoint issuingPoint = new IssuingDistributionPoint("issuingPoint");
        issuingPoint.setIndirectCRL(new BooleanType("indirectCRL", Boolean.TRUE));
        encoded = issuingPoint.getEncoded();
        assertEquals(-1, encoded[encoded.length - 1]); // indirectCRL [4] TRUE

        ValidationParams params = new ValidationParams("params");
        params.decode(new byte[] {0x30, 0x06, 0x04, 0x01, 0x01, 0x02, 0x01, 0x02});
        params.setCount(new IntegerType("count", "3"));
        encoded = params.getEncoded();
        assertEquals(3, encoded[encoded.length - 1]);

        GeneralSubtree subtree = new GeneralSubtree("subtree");
        subtree.decode(new byte[] {0x30, 0x03, (byte) 0x81, 0x01, 0x61});
        GeneralSubtrees excluded = new GeneralSubtrees("excluded");
        excluded.addElement(subtree);
        NameConstraints constraints = new NameConstraints("constraints");
        constraints.setExcludedSubtrees(excluded);
        assertEquals("0\u0007\u00a1\u0005" + new String(subtree.getEncoded(), StandardCharsets.ISO_8859_1),
                new String(constraints.getEncoded(), StandardCharsets.ISO_8859_1)); // excludedSubtrees [1]

        DssParameters dss = new DssParameters("dss");
        dss.setP(new IntegerType("p", "7"));
        dss.setQ(new IntegerType("q", "3"));
        dss.setG(new IntegerType("g", "2"));
        assertArrayEquals(new byte[] {0x30, 0x09, 0x02, 0x01, 0x07, 0x02, 0x01, 0x03, 0x02, 0x01, 0x02}, dss.getEncoded());

        RsaPublicKey rsa = new RsaPublicKey("rsa");
        rsa.setModulus(new IntegerType("modulus", "33"));
        rsa.setPublicExponent(new IntegerType("publicExponent", "3"));
        assertArrayEquals(new byte[] {0x30, 0x06, 0x02, 0x01, 0x21, 0x02, 0x01, 0x03}, rsa.getEncoded());

        SequenceElement inhibit = new SequenceElement("inhibitPolicyMapping");
        inhibit.setValue(BigInteger.ONE);
        PolicyConstraints policy = new PolicyConstraints("policy");
        policy.setInhibitPolicyMapping(inhibit);
        assertArrayEquals(new byte[] {0x30, 0x03, (byte) 0x81, 0x01, 0x01}, policy.getEncoded()); // [1] 1
    }

    @Test
    public void setEncodesItsUniversalMemberBeforeItsContextTaggedOne() {
        IntegerType tagged = new IntegerType("tagged", "5");
        tagged.setForm(1);
        tagged.setTagClass((byte) 0x80);
        tagged.setTagNumber(0);
        Asn1Set set = new Asn1Set("set");
        set.addComponent(tagged);
        set.addComponent(new IntegerType("plain", "7"));
        assertArrayEquals(new byte[] {0x31, 0x06, 0x02, 0x01, 0x07, (byte) 0x80, 0x01, 0x05}, set.getEncoded());
    }

    @Test
    public void listsBuiltWithoutAnElementClassKeepTheirElements() {
        SequenceOf sequence = new SequenceOf("sequence");
        sequence.decode(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05});
        sequence.addElement(new IntegerType("i", "7"));
        assertArrayEquals(new byte[] {0x30, 0x06, 0x02, 0x01, 0x05, 0x02, 0x01, 0x07}, sequence.getEncoded());
        SetOfType set = new SetOfType("set");
        set.decode(new byte[] {0x31, 0x03, 0x02, 0x01, 0x07});
        set.addComponent(new IntegerType("i", "5"));
        assertEquals(2, ((Vector) set.getValue()).size());
        RevRepContent revocation = new RevRepContent(); // status: one PKIStatusInfo, granted (0)
        revocation.decode(new byte[] {0x30, 0x07, 0x30, 0x05, 0x30, 0x03, 0x02, 0x01, 0x00});
        assertTrue(((Vector) revocation.getStatus().getValue()).get(0) instanceof PkiStatusInfo);
    }

    @Test
    public void setsAreEqualByTheirContent() {
        SetOfType five = new SetOfType("five", IntegerType.class);
        five.addComponent(new IntegerType("i", "5"));
        SetOfType seven = new SetOfType("seven", IntegerType.class);
        seven.addComponent(new IntegerType("i", "7"));
        assertTrue(five.equals(five));
        assertFalse(five.equals(seven));
        Asn1Set fiveSet = new Asn1Set("fiveSet");
        fiveSet.addComponent(new IntegerType("i", "5"));
        assertFalse(fiveSet.equals(new Asn1Set("empty")));
    }
}
