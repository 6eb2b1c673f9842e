package dorlato.G;

import java.security.PrivateKey;

/**
 * Base of an enveloped-data codec (cms.envelope.CmsEnvelopeCodec): holds the recipient's
 * certificate and private key, the plain data, and the content-encryption key and IV of the last
 * envelope opened or created.
 */
public abstract class d_2 {

    /** the recipient's certificate (DER) */
    protected byte[] b;
    /** the recipient's private key */
    protected PrivateKey c;
    /** the plain data */
    protected byte[] d;
    /** the content-encryption key */
    protected byte[] e;
    /** the content-encryption IV */
    protected byte[] f;

    /** opens an envelope and returns its plain data */
    public abstract byte[] j(byte[] envelope);

    /** envelopes the plain data */
    public abstract byte[] n();

    /** @return the content-encryption key, or null before one is set or generated */
    public byte[] m() {
        return e;
    }

    /** sets the content-encryption key */
    public void g(byte[] key) {
        e = key;
    }

    /** sets the content-encryption IV */
    public void d(byte[] iv) {
        f = iv;
    }

    /** sets the plain data */
    public void e(byte[] data) {
        d = data;
    }
}
