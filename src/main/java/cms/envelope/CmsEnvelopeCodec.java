package cms.envelope;

import dorlato.B.B.c_2;
import dorlato.B.B.e_2;
import dorlato.B.B.t_2;
import dorlato.B.C.k_2;
import dorlato.B.C.m_2;
import dorlato.B.C.p_2;
import dorlato.B.C.u_2;
import dorlato.B.C.v_2;
import dorlato.B.D.N_2;
import dorlato.B.D.f_2;
import dorlato.G.b_2;
import dorlato.G.d_2;
import dorlato.xcrypto.g_2;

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
public class CmsEnvelopeCodec extends d_2 {

/* public interfaces */

    // opens the envelope with the stored certificate and private key, and keeps the plaintext
    @Override
    public byte[] j(byte[] envelope) {
        // The returned plaintext also replaces d. A failed open throws before that assignment, so
        // d stays unchanged.
        return d = openEnvelope(b, c, envelope);
    }

    // envelopes the stored data for the stored certificate
    @Override
    public byte[] n() {
        return createEnvelope(b, d);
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
            Object[] o = b_2.b(envelope);
            oid = (String) o[0]; // content-type
            encoded = (byte[]) o[1]; // content
            // Any other content-type is rejected before the inner structure is parsed.
            if (!oid.equals("1.2.840.113549.1.7.3")) // format error
                throw new IllegalArgumentException("invalid content-type: " + oid);
        }

        // 2. parse enveloped-data
        u_2 ed = new u_2("envelopedData");
        { ed.B(encoded); }

        // 3. load recipient's certificate
        f_2 cert;
        { cert = new f_2("certificate"); cert.B(certEncoded); }

        // 4. find the recipient by issuer and serial number, and retrieve the key encryption algorithm id
        byte[] enckey;
        dorlato.B.C.f_2 rec = null;
        {
            Vector recs = (Vector) ed.L().e();
            // i is declared outside the loop because the not-found test below relies on it
            // reaching recs.size().
            int i = 0;
            for (; i < recs.size(); i++) {
                rec = (v_2) recs.elementAt(i);
                k_2 iasn = rec.L();
                // Issuer and serial number must both match. The first matching recipient wins.
                if (!cert.R().Y().H(iasn.J())) continue;
                if (!cert.R().b0().l(iasn.K())) continue;
                break;
            }
            // The test uses i rather than rec, since rec still holds the last non-matching entry.
            // An empty recipient list also ends up here.
            if (i == recs.size()) // recipient's cert not found
                throw new IllegalArgumentException("cannot find recipient's certificate");
            oid = (String) rec.N().N().e();
            if (!oid.equals("1.2.840.113549.1.1.1")) // not rsaEncryption
                throw new IllegalArgumentException("unsupported key-encryption algorithm: " + oid);
            encoded = (byte[]) rec.M().e();
            // open-ke
            try {
                g_2 cipherRsa = g_2.b("RSA");
                cipherRsa.e(Cipher.DECRYPT_MODE, key);
                enckey = cipherRsa.l(encoded); // key-decrypt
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
        p_2 eci;
        N_2 alg;
        {
            eci = ed.N();
            alg = eci.K();
            oid = (String) alg.N().e();
            if (!oid.equals("1.2.410.200004.1.4")) // not seed-cbc
                throw new IllegalArgumentException("unsupported content-encryption algorithm: " + oid);
            // The IV comes from the content-encryption algorithm parameters, not from the
            // recipient info.
            c_2 osx = new c_2("cbc_params");
            { osx.B((byte[]) alg.O().e()); }
            iv = (byte[]) osx.e(); // iv
            enccontent = (byte[]) eci.L().e(); // enccontent
            // open-ce
			g_2 cipherSeedNew = g_2.b("SEED/CBC/PKCS5Padding");
            try {
				// The RSA-decrypted bytes are used directly as the SEED key, and their length is
				// not checked here.
				cipherSeedNew.f(Cipher.DECRYPT_MODE, new SecretKeySpec(enckey, "SEED"), new IvParameterSpec(iv));
				decrypted = cipherSeedNew.l(enccontent);
            } catch (Exception e) {
                throw new IllegalArgumentException("open-ce() failed: " + e);
            }
            if (decrypted == null)
                throw new IllegalArgumentException("decrypt encrypted-content failure");
        }
        
        // 6. retain decrypted i.e. original tobe-enveloped data
        g(enckey); // enckey
        d(iv); // iv
        e(decrypted); // decrypted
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
        u_2 ed = new u_2("envelopedData");
        dorlato.B.C.f_2 rec = new v_2("rcptInfo");
		g_2 cipherSeed = g_2.b("SEED/CBC/PKCS5Padding");
		g_2 cipherRsa = g_2.b("RSA");
        N_2 alg = N_2.H("digestAlgorithm", "1.2.410.200004.1.4");
        N_2 alg2 = N_2.H("signAlgorithm", "1.2.840.113549.1.1.1");
        // generates key and iv
        if (m() == null) {
            Random rand = new SecureRandom();
            e = new byte[16];
            f = new byte[16];
            rand.nextBytes(e);
            rand.nextBytes(f);
        }
        c_2 osx = new c_2("cbc_params", f);
        alg.K(new t_2("params", osx.z()));

        // 2. setup enveloped-data
        ed.K(new e_2("ver", BigInteger.ZERO));
        rec.K(new e_2("ver", BigInteger.ZERO));
        // issuer & sno
        if (certEncoded == null)
            throw new IllegalArgumentException("recipient's certificate required");
        f_2 cert = new f_2("certificate"); cert.B(certEncoded);
        k_2 iasn = new k_2("iasn");
            iasn.I(cert.R().Y());
            iasn.H(cert.R().b0());
        rec.H(iasn);
        rec.J(alg2);

        // 3. rsa-encrypt symmetric key
        byte[] encoded;
        // The RSA public key is taken from the recipient's certificate, not passed in.
        byte[] rsaPublicKey = (byte[])(cert.R().V().L().e());
        try {
            cipherRsa.e(Cipher.ENCRYPT_MODE, new dorlato.jce.provider.rsa.u_2(rsaPublicKey));
            encoded = cipherRsa.l(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("envelop-ke() failed: " + e);
        }
        if (encoded == null)
            throw new IllegalArgumentException("key-encryption failure");
        // Only the RSA-wrapped form of e goes into the recipient info.
        rec.I(new c_2("enckey", encoded));

        // 4. seed-cbc-encrypt the data (to be enveloped)
		byte[] enccontent;
        try {
			cipherSeed.f(Cipher.ENCRYPT_MODE, new SecretKeySpec(e, "SEED"), new IvParameterSpec(f));
			enccontent = cipherSeed.l(decrypted);
        } catch (Exception e) {
            throw new IllegalArgumentException("envelop-ce() failed: " + e);
        }
        if (enccontent == null)
            throw new IllegalArgumentException("content-encryption failure");
        p_2 eci = ed.N();
        eci.H(new m_2("ct", "1.2.840.113549.1.7.1"));
        eci.J(alg);
        eci.I(new c_2("cenc", enccontent));
        ((Vector) ed.L().e()).addElement(rec);

        // 5. encode cms enveloped-data structure
        return b_2.a("1.2.840.113549.1.7.3", ed.z());
    }
}
