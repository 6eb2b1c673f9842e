package cms.envelope;

import java.security.PrivateKey;

/**
 * Base of an enveloped-data codec (cms.envelope.CmsEnvelopeCodec): holds the recipient's
 * certificate and private key, the plain data, and the content-encryption key and IV of the last
 * envelope opened or created.
 */
public abstract class EnvelopeCodec {

    /** the recipient's certificate (DER) */
    protected byte[] certificate;
    /** the recipient's private key */
    protected PrivateKey privateKey;
    /** the plain data */
    protected byte[] data;
    /** the content-encryption key */
    protected byte[] contentKey;
    /** the content-encryption IV */
    protected byte[] contentIv;

    /** opens an envelope and returns its plain data */
    public abstract byte[] open(byte[] envelope);

    /** envelopes the plain data */
    public abstract byte[] envelop();

    /** @return the content-encryption key, or null before one is set or generated */
    public byte[] getContentKey() {
        return contentKey;
    }

    /** sets the content-encryption key */
    public void setContentKey(byte[] key) {
        contentKey = key;
    }

    /** sets the content-encryption IV */
    public void setContentIv(byte[] iv) {
        contentIv = iv;
    }

    /** sets the plain data */
    public void setData(byte[] data) {
        this.data = data;
    }
}
