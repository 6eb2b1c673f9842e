package dorlato.security.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.UtcTimeType;
import dorlato.x509.Certificate3;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import org.junit.Test;

public class X509CertInfoTest {

    /** Self-signed RSA certificate (keytool), valid 2020-01-01 to 2049-12-30 in UTCTime. */
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIICKjCCAZOgAwIBAgIII13N9JjIgnQwDQYJKoZIhvcNAQELBQAwRjELMAkGA1UEBhMCS1IxEDAOBgNVBAoTB0RvcmxhdG8x" +
            "DzANBgNVBAsTBkNyeXB0bzEUMBIGA1UEAxMLVGVzdCBTaWduZXIwHhcNMjAwMTAxMDM1MjIwWhcNNDkxMjMwMDM1MjIwWjBG" +
            "MQswCQYDVQQGEwJLUjEQMA4GA1UEChMHRG9ybGF0bzEPMA0GA1UECxMGQ3J5cHRvMRQwEgYDVQQDEwtUZXN0IFNpZ25lcjCB" +
            "nzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEArbQf6pK2u9zUq2B+b3twJTH8/FYCH4pX7oCBxUjGNx2fyD9Nxml+GWD8PcXZ" +
            "s7vaT1nIhT7oxpyMdxyK//sy1xTxV64GJMZMUhEw5VeTjooadVfxUPGUgnP4nlzX74Kyt9AElJGDAJEGUXTKtKnIH5qZxPi0" +
            "UcJ/9wAFio1vi7ECAwEAAaMhMB8wHQYDVR0OBBYEFBFUl1ugFz6dT/CwXOGrumV26dwNMA0GCSqGSIb3DQEBCwUAA4GBAK2K" +
            "Ft0wc9YkPNoy6jwcTtFR4j8noZbK1o7qi22yjSYnMKgrp5j1mmsYn2N1UKsyhBHj/sd4oJFu5nh5c15CAVyRJEw0qiQaaPhk" +
            "JAQswWCf1WEBbJj8j3smmfiYVqxYsZ/ep3hieTSheU7zuB2lACdeTI3hEmbLJ8/JVshhRlrh");

    @Test
    public void certificateDecodesWithItsValidityAndReencodes() throws Exception {
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT));
        X509CertInfo info = new X509CertInfo(CERT);
        assertEquals(jdk.getNotBefore(), info.getNotBefore());
        assertEquals(jdk.getNotAfter(), info.getNotAfter()); // "49" is 2049 (RFC 5280)
        assertEquals(jdk.getSerialNumber(), info.getSerialNumber());
        assertEquals("cn=Test Signer,ou=Crypto,o=Dorlato,c=KR", info.getSubjectName());
        assertEquals(-1, info.compareTo(new Date(jdk.getNotBefore().getTime() - 1000)));
        assertEquals(0, info.compareToNow());
        assertEquals(1, info.compareTo(new Date(jdk.getNotAfter().getTime() + 1000)));

        Certificate3 cert = new Certificate3("cert");
        cert.decode(CERT);
        assertArrayEquals(CERT, cert.getEncoded());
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
}
