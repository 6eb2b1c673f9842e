package cms.envelope;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn12.ContentInfoUtil;
import dorlato.cms.EncryptedContentInfo;
import dorlato.cms.EnvelopedData;
import dorlato.cms.IssuerAndSerialNumber;
import dorlato.cms.KeyTransRecipientInfo;
import dorlato.cms.ObjectIdentifierType;
import dorlato.cms.RecipientInfo;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.Certificate3;
import dorlato.xcrypto.CryptoCipher;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the codecs related with CMS data structures. Encrypted data enveloped by
 * this CMS data structure can have at most one individual recipient.
 */
public class CmsEnvelopeCodec extends EnvelopeCodec {

/* public interfaces */

    // opens the envelope with the stored certificate and private key, and keeps the plaintext
    @Override
    public byte[] open(byte[] envelope) {
        // The returned plaintext also replaces data. A failed open throws before that assignment,
        // so data stays unchanged.
        return data = openEnvelope(certificate, privateKey, envelope);
    }

    // envelopes the stored data for the stored certificate
    @Override
    public byte[] envelop() {
        return createEnvelope(certificate, data);
    }

    /**
     * Opens an enveloped-data and returns the original plaintext.
     * @param certEncoded enveloped recipient's certificate
     * @param key  envelope recipient's private key
     * @param envelope  the enveloped (CMS) data
     * @return original plaintext.
     */
    public byte[] openEnvelope(byte[] certEncoded, PrivateKey key, byte[] envelope) {

        // Both checks run before any parsing, so a missing certificate or key fails before the
        // envelope is read.
        if (certEncoded == null)
            throw new IllegalArgumentException("recipient's certificate required");

        if (key == null)
            throw new IllegalArgumentException("recipient's key required");

        String oid;
        byte[] encoded;
        {
            // 1. identify cms structure
            Object[] o = ContentInfoUtil.unwrapContent(envelope);
            oid = (String) o[0]; // content-type
            encoded = (byte[]) o[1]; // content
            // Any other content-type is rejected before the inner structure is parsed.
            if (!oid.equals("1.2.840.113549.1.7.3")) // format error
                throw new IllegalArgumentException("invalid content-type: " + oid);
        }

        // 2. parse enveloped-data
        EnvelopedData ed = new EnvelopedData("envelopedData");
        { ed.decode(encoded); }

        // 3. load recipient's certificate
        Certificate3 cert;
        { cert = new Certificate3("certificate"); cert.decode(certEncoded); }

        // 4. find the recipient by issuer and serial number, and retrieve the key encryption algorithm id
        byte[] enckey;
        KeyTransRecipientInfo rec = null;
        {
            Vector recs = (Vector) ed.getRecipientInfos().getValue();
            // i is declared outside the loop because the not-found test below relies on it
            // reaching recs.size().
            int i = 0;
            for (; i < recs.size(); i++) {
                rec = (RecipientInfo) recs.elementAt(i);
                IssuerAndSerialNumber iasn = rec.getRid();
                // Issuer and serial number must both match. The first matching recipient wins.
                if (!cert.getTbsCertificate().getIssuer().sameName(iasn.getIssuer())) continue;
                if (!cert.getTbsCertificate().getSerialNumber().isEqualValue(iasn.getSerialNumber())) continue;
                break;
            }
            // The test uses i rather than rec, since rec still holds the last non-matching entry.
            // An empty recipient list also ends up here.
            if (i == recs.size()) // recipient's cert not found
                throw new IllegalArgumentException("cannot find recipient's certificate");
            oid = (String) rec.getKeyEncryptionAlgorithm().getAlgorithm().getValue();
            if (!oid.equals("1.2.840.113549.1.1.1")) // not rsaEncryption
                throw new IllegalArgumentException("unsupported key-encryption algorithm: " + oid);
            encoded = (byte[]) rec.getEncryptedKey().getValue();
            // open-ke
            try {
                CryptoCipher cipherRsa = CryptoCipher.create("RSA");
                cipherRsa.init(Cipher.DECRYPT_MODE, key);
                enckey = cipherRsa.doFinal(encoded); // key-decrypt
            } catch (Exception e) {
                throw new IllegalArgumentException("open-ke() failed: " + e);
            }
            if (enckey == null)
                throw new IllegalArgumentException("decrypt encrypted-key failure");
        }

        // 5. retrieve the symmetric key and cipher algorithm id
        byte[] enccontent;
        byte[] iv;
        byte[] decrypted;
        EncryptedContentInfo eci;
        AlgorithmIdentifier alg;
        {
            eci = ed.getEncryptedContentInfo();
            alg = eci.getContentEncryptionAlgorithm();
            oid = (String) alg.getAlgorithm().getValue();
            if (!oid.equals("1.2.410.200004.1.4")) // not seed-cbc
                throw new IllegalArgumentException("unsupported content-encryption algorithm: " + oid);
            // The IV comes from the content-encryption algorithm parameters, not from the
            // recipient info.
            OctetStringType osx = new OctetStringType("cbc_params");
            { osx.decode((byte[]) alg.getParameters().getValue()); }
            iv = (byte[]) osx.getValue(); // iv
            enccontent = (byte[]) eci.getEncryptedContent().getValue(); // enccontent
            // open-ce
			CryptoCipher cipherSeedNew = CryptoCipher.create("SEED/CBC/PKCS5Padding");
            try {
				// The RSA-decrypted bytes are used directly as the SEED key, and their length is
				// not checked here.
				cipherSeedNew.init(Cipher.DECRYPT_MODE, new SecretKeySpec(enckey, "SEED"), new IvParameterSpec(iv));
				decrypted = cipherSeedNew.doFinal(enccontent);
            } catch (Exception e) {
                throw new IllegalArgumentException("open-ce() failed: " + e);
            }
            if (decrypted == null)
                throw new IllegalArgumentException("decrypt encrypted-content failure");
        }
        
        // 6. retain decrypted i.e. original tobe-enveloped data
        setContentKey(enckey); // enckey
        setContentIv(iv); // iv
        setData(decrypted); // decrypted
        return decrypted;
    }

    /**
     * Creates an enveloped-data that can be opened only with the private key of the given certificate.
     * @param certEncoded   enveloped recipient's certificate
     * @param decrypted      tobe-enveloped data. (in other words, this data will be put in the enveloped (CMSenveloped) data.)
     * @return encoded enveloped data.
     */
    public byte[] createEnvelope(byte[] certEncoded, byte[] decrypted) {

        // check if tobe-encrypted data is null
        if (decrypted == null)
            throw new IllegalArgumentException("to-be-enveloped data required");

        // 1. prepare empty enveloped-data, and initialize content-encryptor
        EnvelopedData ed = new EnvelopedData("envelopedData");
        KeyTransRecipientInfo rec = new RecipientInfo("rcptInfo");
		CryptoCipher cipherSeed = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		CryptoCipher cipherRsa = CryptoCipher.create("RSA");
        AlgorithmIdentifier alg = AlgorithmIdentifier.createWithNullParams("digestAlgorithm", "1.2.410.200004.1.4");
        AlgorithmIdentifier alg2 = AlgorithmIdentifier.createWithNullParams("signAlgorithm", "1.2.840.113549.1.1.1");
        // generates key and iv
        if (getContentKey() == null) {
            Random rand = new SecureRandom();
            contentKey = new byte[16];
            contentIv = new byte[16];
            rand.nextBytes(contentKey);
            rand.nextBytes(contentIv);
        }
        OctetStringType osx = new OctetStringType("cbc_params", contentIv);
        alg.setParameters(new Asn1Any("params", osx.getEncoded()));

        // 2. setup enveloped-data
        ed.setVersion(new IntegerType("ver", BigInteger.ZERO));
        rec.setVersion(new IntegerType("ver", BigInteger.ZERO));
        // issuer & sno
        if (certEncoded == null)
            throw new IllegalArgumentException("recipient's certificate required");
        Certificate3 cert = new Certificate3("certificate"); cert.decode(certEncoded);
        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber("iasn");
            iasn.setIssuer(cert.getTbsCertificate().getIssuer());
            iasn.setSerialNumber(cert.getTbsCertificate().getSerialNumber());
        rec.setRid(iasn);
        rec.setKeyEncryptionAlgorithm(alg2);

        // 3. rsa-encrypt symmetric key
        byte[] encoded;
        // The RSA public key is taken from the recipient's certificate, not passed in.
        byte[] rsaPublicKey = (byte[])(cert.getTbsCertificate().getSubjectPublicKeyInfo().getSubjectPublicKey().getValue());
        try {
            cipherRsa.init(Cipher.ENCRYPT_MODE, new BtRsaPublicKey(rsaPublicKey));
            encoded = cipherRsa.doFinal(contentKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("envelop-ke() failed: " + e);
        }
        if (encoded == null)
            throw new IllegalArgumentException("key-encryption failure");
        // Only the RSA-wrapped form of contentKey goes into the recipient info.
        rec.setEncryptedKey(new OctetStringType("enckey", encoded));

        // 4. seed-cbc-encrypt the data (to be enveloped)
		byte[] enccontent;
        try {
			cipherSeed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "SEED"), new IvParameterSpec(contentIv));
			enccontent = cipherSeed.doFinal(decrypted);
        } catch (Exception e) {
            throw new IllegalArgumentException("envelop-ce() failed: " + e);
        }
        if (enccontent == null)
            throw new IllegalArgumentException("content-encryption failure");
        EncryptedContentInfo eci = ed.getEncryptedContentInfo();
        eci.setContentType(new ObjectIdentifierType("ct", "1.2.840.113549.1.7.1"));
        eci.setContentEncryptionAlgorithm(alg);
        eci.setEncryptedContent(new OctetStringType("cenc", enccontent));
        ((Vector) ed.getRecipientInfos().getValue()).addElement(rec);

        // 5. encode cms enveloped-data structure
        return ContentInfoUtil.wrapContent("1.2.840.113549.1.7.3", ed.getEncoded());
    }
}
