package dorlato.drm.client;

import dorlato.crypto.engine.CryptoHelper;
import dorlato.drm.container.ContainerCrypto;
import dorlato.drm.util.DrmUtils;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.jce.provider.rsa.RsaPrivateCrtKeyImpl;
import dorlato.security.cert.X509CertInfo;
import dorlato.util.Base642;
import dorlato.util.ByteArrays;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

import platform.SystemInfo;

/**
 * A facade class bundling the IDS client functions.
 */
public abstract class IdsClientApi extends CryptoHelper{
    /**
     * Shared by every instance: the streaming decryptContent allocates one buffer of this size per
     * call and always keeps the last part of the input, at most this many bytes, for the final
     * step.
     */
    public static int BUFFER_SIZE = 8 * 1024; // def-buffer-size: 8 KB

    private byte[] contentKey = null;
    private byte[] contentIv = null;

    /**
     * A flag value to indicate the xrml and the system-dependent information had been verified
     * by the "parseAndVerifyXRML()" function.
     * NOTE: This flag is never reset during an app-instance run-cycle.
     */
    private boolean verified = false;

    // ====================================================================================================================
    // static internal methods
    // ====================================================================================================================
    static Object initDecryptCipher(int encAlg, byte[] key, byte[] iv){
        // Codes 2, 4, 6 and 7 select the AES routines and codes 1 and 5 select SEED. Any failure,
        // including the IllegalArgumentException for an unknown code, reaches the caller as an
        // IllegalStateException.
        try{
            switch(encAlg){
                case 2 :
                case 4 :
                    return _aes_decrypt_init(key, iv);
                case 1 :
                case 5 :
                    return _seed_decrypt_init(key, iv);
                case 6 :
                case 7 :
                    return _aes_decrypt_init(key, iv);
            }
            throw new IllegalArgumentException("invalid ce-alg: "+encAlg);
        }catch(Exception e){
            throw new IllegalStateException("content decryption-init failed : "+e);
        }
    }

    static byte[] decryptBlock(int encAlg, byte[] key, byte[] iv, byte[] data, int start, int end){
        try{
            switch(encAlg){
                case 2 :
                case 4 :
                    return _aes_decrypt(key, iv, data, start, end);
                case 1 :
                case 5 :
                    return _seed_decrypt(key, iv, data, start, end);
                case 6 :
                case 7 :
                    return _aes_decrypt(key, iv, data, start, end);
            }
            throw new IllegalArgumentException("invalid ce-alg: "+encAlg);
        }catch(Exception e){
            throw new IllegalStateException("content decryption failed : "+e);
        }
    }

    /**
     * Only codes 1, 2 and 4 can be encrypted here, so codes 5, 6 and 7 are readable but cannot be
     * produced by this method.
     */
    static byte[] encryptBlock(int encAlg, byte[] key, byte[] iv, byte[] data, int start, int end){
        try{
            switch(encAlg){
                case 2 :
                case 4 :
                    return _aes_encrypt(key, iv, data, start, end);
                case 1 :
                    return _seed_encrypt(key, iv, data, start, end);
            }
            throw new IllegalArgumentException("invalid ce-alg: "+encAlg);
        }catch(Exception e){
            throw new IllegalStateException("content encryption failed : "+e);
        }
    }

    public static String makeHMacPasswd(int version, String onlineId, String tag){
        return DrmUtils.verifyText(onlineId, tag);
    }
    // ====================================================================================================================
    // protected methods
    // ====================================================================================================================

    /**
     * A default constructor for the child classes
     */
    protected IdsClientApi(){}

    /**
     * Get android's device-info.
     * It should be override by the system-dependent implementations of the Android platform.
     *
     * @return android's device-info
     */
    protected String _getAndroidDeviceInfo(){
        // Device types 14 to 18 reach this method, so Android subclasses must override it or
        // getDeviceInfo throws.
        throw new IllegalArgumentException("implementation required");
    }

    // ====================================================================================================================
    // internal methods
    // ====================================================================================================================
    private String getDeviceInfo(int devType){
        String deviceInfo=null;
        // Device types 14 to 18 use the Android hook and 99 uses SystemInfo.sysInfo. Any other
        // value throws, which aborts every key derivation and MAC check that depends on it.
        switch(devType){
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :{
                deviceInfo = _getAndroidDeviceInfo();
                break;
            }
            case 99 :{
                deviceInfo = SystemInfo.sysInfo;
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported device-type: "+devType);
        }
        System.out.println("[IDSClientApi] device's sys-info: "+deviceInfo);

        return deviceInfo;
    }

    /**
     * Derive the key and the iv used to encrypt/decrypt the secured profile-data.
     *
     * @param devType the device-type the current device program runs on.
     * @param tag the tag for the target secured-profile
     * @return the 2 keys; array of key, key-iv bytes
     */
    private Object[] deriveProfileKey(int devType, String tag){
        // The profile key depends on both the tag and this device's info. For example, tag "p1" on
        // a device reporting "X" gives "BTW::IDS::KEY::p1::X", so a profile written on one device
        // or under one tag cannot be read under another.
        String key = "BTW::IDS::KEY::"+tag+"::"+getDeviceInfo(devType);

        /* make the 2 keys, key and iv */
        Object[] keys = _kdf4profile(key.getBytes());

        // Both elements are cast to byte[]; element 0 is the key and element 1 is the iv.
        Object[] ps = new Object[2];
        ps[0] = (byte[])keys[0];
        ps[1] = (byte[])keys[1];
        return ps;
    }

    // ====================================================================================================================
    // unsupported xml-encryption methods
    // ====================================================================================================================
    public static byte[] decryptEncryptedDataElement(int devType, byte[] edEl, byte[] secretKey){
        /* not supported */
        return null;
    }

    public static byte[] generateEncryptedDataElement(int algorithm, byte[] kek, byte[] data){
        /* not supported */
        return null;
    }

    public static byte[] generateEncryptedKeyElement(int algorithm, String keyName, byte[] kek){
        /* not supported */
        return null;
    }
    // ====================================================================================================================
    // public interface methods
    // ====================================================================================================================
    /**
     * Decrypt the content key(cek) using the rsa private-key.
     * NOTE: the response cek value should be saved &amp; processed during the life-time of this instance
     *
     * @param devType the device-type which the current device represents
     * @param onlineId an on-line ID generated from IDS server
     * @param offlineId an off-line ID generated from random-function
     * @param macPasswd a password consisting of the 2 above ids
     * @param encCek an encrypted cek returned from the online-user-account-info. The value will be decrypted using the 
     *             rsa-private key generated from the above ids.
     */
    public int decryptCEK(int ver, int devType, String onlineId, String offlineId, String macPasswd, String encCek){
        // The private key is rebuilt from both IDs, the device info and the password. Any mismatch
        // in these yields a different key, and the RSA step below then fails.
        byte[] keyBytes = DrmUtils.encryptToBytes(onlineId, offlineId, getDeviceInfo(devType), macPasswd);
        RsaPrivateCrtKeyImpl pk = new RsaPrivateCrtKeyImpl(keyBytes);

        /* 2nd. decrypt cek with rsa */
        byte[] encKeyData = Base642.decode(encCek);
        byte[] cek = null;
        try{
            cek = _rsa_decrypt(pk, encKeyData);
        }catch(Exception e){
            throw new RuntimeException("rsa decryption failed: "+e);
        }
        /* 3rd. extract cek & iv from decrypted cek */
        if(cek.length == 32){
            this.contentKey = ByteArrays.copyOfRange(cek, 0, 16);
            this.contentIv = ByteArrays.copyFrom(cek, 16);
        }else if(cek.length == 48){
            this.contentKey = ByteArrays.copyOfRange(cek, 0, 32);
            this.contentIv = ByteArrays.copyFrom(cek, 32);
        }else{
            throw new IllegalArgumentException("invalid cek length: "+cek.length); 
        }
        // Always 0 on success, because every failure throws instead.
        return 0;
    }

    /**
     * Decrypt the given number of bytes from the input-stream with the cek and write them to the output-stream.
     *
     * @return the number of decrypted bytes written
     */
    public int decryptContent(int encAlg, InputStream in, int length, OutputStream out) throws Exception{
        // decryptCEK must have succeeded on this instance before any content decryption.
        if(this.contentKey == null || this.contentIv == null){
            throw new IllegalArgumentException("ce-key info required");
        }
        Object cipher = initDecryptCipher(encAlg, this.contentKey, this.contentIv);
        int bufSize = BUFFER_SIZE;
        byte[] buf = new byte[bufSize];
        int readTotal = 0;
        int written = 0;
        // When length is at most the buffer size, streaming is skipped and everything goes through
        // the final step.
        if(length > bufSize){
            // Stops while more than one buffer remains, so no read here passes length. For
            // example, with length 20000 and full 8192-byte reads, two updates take 16384 bytes
            // and the last 3616 go to doFinal.
            while(readTotal < length - bufSize){
                int read = in.read(buf);
                if(read < 0){
                    throw new EOFException("illegal eof reached in reading input-stream("+readTotal+")");
                }
                readTotal += read;
                byte[] dec = _block_decrypt_update(cipher, buf, 0, read);
                out.write(dec);
                written += dec.length;
            }
        }
        /* the last part is collected in the buffer and passed to the final step */
        int pos = 0;
        // At most one buffer's worth is left at this point, so pos never exceeds the buffer.
        while(readTotal < length){
            int read = in.read(buf, pos, length - readTotal);
            if(read < 0){
                throw new EOFException("illegal eof reached in reading input-stream("+readTotal+")");
            }
            readTotal += read;
            pos += read;
        }
        // Only the tail passes through doFinal, so any final-block handling happens once, at the
        // end of the stream.
        byte[] dec = _block_decrypt_doFinal(cipher, buf, 0, pos);
        out.write(dec);
        written += dec.length;
        out.flush();
        return written;
    }

    public byte[] decryptContent(int encAlg, byte[] data){
        if(this.contentKey == null || this.contentIv == null){
            throw new IllegalArgumentException("ce-key info required");
        }
        return decryptBlock(encAlg, this.contentKey, this.contentIv, data, 0, data.length);
    }

    public void decryptContentWithEncScheme2(InputStream in, OutputStream opt) throws IOException{
        if(this.contentKey == null || this.contentIv == null){
            throw new IllegalArgumentException("ce-key info required");
        }
        ContainerCrypto.decryptArchive(in, this.contentKey, this.contentIv, opt);
    }

    /**
     * Decrypt &amp; decode the secured profile-data.
     * NOTE: if the digest of the decrypted data does not match, null will be returned
     *
     * @param devType the device-type the current device program runs on.
     * @param tag the tag for the target secured-profile
     * @param raw a byte representation of the secured file,
     * @return the decoded profile-data
     */
    public byte[] decryptProfile(int version, int devType, String tag, byte[] raw){
        Object[] keys = deriveProfileKey(devType, tag);
        // Must stay equal to the algorithm in encryptProfile; code 1 selects SEED in decryptBlock.
        int algorithm = 1; // SEED

        byte[] resp = decryptBlock(algorithm, (byte[])keys[0], (byte[])keys[1], raw, 0, raw.length);
        // The layout is a 16-byte MD5 digest followed by the data, as written by encryptProfile.
        // For example, a 100-byte profile is 116 bytes before encryption.
        byte[] digest = ByteArrays.copyOfRange(resp, 0, 16);
        byte[] profData = ByteArrays.copyFrom(resp, 16);

        byte[] expDigest = _md5_digest(profData);
        // A wrong device, a wrong tag or a damaged file all surface here as null rather than as an
        // exception.
        if(!Arrays.equals(expDigest, digest)){
            return null;
        }
        
        return profData;
    }

    /**
     * Encode &amp; encrypt the profile-data into a secured profile-data.
     *
     * @param devType the device-type the current device program runs on.
     * @param tag the tag for the target profile-data
     * @param plain a byte representation of the non-secured profile-data
     * @return a new encoded &amp; secured profile-data
     */
    public byte[] encryptProfile(int version, int devType, String tag, byte[] plain){
        Object[] keys = deriveProfileKey(devType, tag);
        byte[] n_key = (byte[])keys[0];
        byte[] n_iv = (byte[])keys[1];

        byte[] digest = _md5_digest(plain);
        // The digest goes first; decryptProfile reads the first 16 bytes as the digest.
        byte[] raw = ByteArrays.concat(digest, plain);

        int algorithm = 1; // SEED
        byte[] encProfile = encryptBlock(algorithm, n_key, n_iv, raw, 0, raw.length);

        return encProfile;
    }

    /**
     * Parse the xrml and verify its signature, the sys-info mac of the key-name and the server's public-key.
     * On failure the returned map holds "fail.code" and "fail.msg".
     *
     * @param devType the device-type the current device program runs on.
     * @param xrml the byte representation of the xrml
     * @param trustedKeyHash the encoded sha1-digest of the trusted server public-key
     * @return the values parsed from the xrml
     */
    public Map parseAndVerifyXRML(int devType, byte[] xrml, String trustedKeyHash){
        Map<String, String> result = new HashMap<String, String>();
        Document doc;
        try{
            doc = XmlUtil.parseXml(xrml);
        }catch(Exception e){
            result.put("fail.code", "401");
            result.put("fail.msg", e.getMessage());
            return result;
        }
        Element root = doc.getRootElement();
        // Parsed values are stored before any check, so a failed result still carries them;
        // callers must test "fail.code".
        result.put("ids-xrml-licenseId", root.attributeValue("licenseId"));
        Element inventory = root.element("inventory");
        result.put("ids-xrml-eBookId", inventory.element("digitalWork").element("metadata").element("identifier").getText());
        String keyName = inventory.element("keyHolder").element("info").element("KeyName").getText();
        result.put("ids-xrml-keyname", keyName);
        /* key-name is formatted as "<key-id>:<sys-info mac>" */
        int sep = keyName.indexOf(":");
        String keyId = keyName.substring(0, sep);
        String keyMac = keyName.substring(sep + 1);

        List<Element> grants = root.element("grantGroup").elements("grant");
        // Each limit defaults to "0" when no grant names it. A grant without exerciseLimit/count
        // gives "-1", and a later grant of the same kind overwrites an earlier one.
        result.put("ids-xrml-play-max-limit", "0");
        result.put("ids-xrml-install-max-limit", "0");
        result.put("ids-xrml-copy-max-limit", "0");
        for(Element grant : grants){
            Element play = grant.element("play");
            Element install = grant.element("install");
            Element copy = grant.element("copy");
            Element limit = grant.element("exerciseLimit");
            Element count;
            String maxLimit;
            if(limit != null && (count = limit.element("count")) != null){
                maxLimit = count.getText();
            }else{
                maxLimit = "-1";
            }
            // Only one kind is recorded per grant, checked in the order play, install, copy.
            if(play != null){
                result.put("ids-xrml-play-max-limit", maxLimit);
            }else if(install != null){
                result.put("ids-xrml-install-max-limit", maxLimit);
            }else if(copy != null){
                result.put("ids-xrml-copy-max-limit", maxLimit);
            }
        }

        Element issuer = root.element("issuer");
        Element signature = issuer.element("Signature");
        if(signature == null){
            result.put("fail.code", "412");
            result.put("fail.msg", "No Signature element exists");
            return result;
        }
        String signatureText = signature.element("SignatureValue").getText();
        result.put("ids-xrml-signature", signatureText);
        String certText = signature.element("KeyInfo").element("X509Data").element("X509Certificate").getText();
        result.put("ids-xrml-servercert", certText);

        Element details = issuer.element("details");
        Element validity = details.element("validityInterval");
        result.put("ids-xrml-notBefore", validity.element("notBefore").getText());
        Element notAfter = validity.element("notAfter");
        // When notAfter is absent, the value is the literal "UNLIMITED".
        result.put("ids-xrml-notAfter", notAfter != null ? notAfter.getText() : "UNLIMITED");
        result.put("ids-xrml-serviceName", details.element("serviceName").getText());
        Element productIdElement = details.element("productId");
        String productId;
        if(productIdElement != null){
            productId = productIdElement.getText();
        }else{
            productId = null;
        }
        if(productId != null){
            result.put("ids-xrml-productId", productId);
        }

        byte[] pubKeyBytes;
        BtRsaPublicKey pubKey;
        try{
            byte[] certBytes = Base642.decode(certText);
            pubKeyBytes = new X509CertInfo(certBytes).getPublicKeyEncoded();
            pubKey = new BtRsaPublicKey(pubKeyBytes);
        }catch(Exception e){
            result.put("fail.code", "431");
            result.put("fail.msg", "invalid srv-cert : "+e.getMessage());
            return result;
        }
        byte[] sigBytes;
        try{
            sigBytes = Base642.decode(signatureText);
        }catch(Exception e){
            result.put("fail.code", "432");
            result.put("fail.msg", "invalid signature : "+e.getMessage());
            return result;
        }
        // Removing the signature makes the serialized root comparable with the signed bytes, which
        // also lack it. This must happen before writeXml(root) below.
        issuer.remove(signature);

        /* the signed data is the license text without the signature block */
        byte[] tbs;
        try{
            // The signature must start with four spaces and end with a CRLF for these markers to
            // match. The offsets 17 and 12 are the byte lengths of "</ds:Signature>\r\n" and
            // "</c:license>".
            int licenseStart = ByteArrays.indexOf(xrml, "<c:license".getBytes());
            int sigStart = ByteArrays.indexOf(xrml, "    <ds:Signature".getBytes());
            int sigEnd = ByteArrays.indexOf(xrml, "</ds:Signature>\r\n".getBytes());
            int licenseEnd = ByteArrays.indexOf(xrml, "</c:license>".getBytes());
            tbs = ByteArrays.concat(ByteArrays.copyOfRange(xrml, licenseStart, sigStart), ByteArrays.copyOfRange(xrml, sigEnd + 17, licenseEnd + 12));
        }catch(Exception e){
            result.put("fail.code", "413");
            result.put("fail.msg", e.getMessage());
            return result;
        }
        try{
            if(!_verify(pubKey, tbs, 0, tbs.length, sigBytes)){
                throw new Exception("signature is not verified with tbs-data");
            }
            /* the parsed license must be the one covered by the signature */
            byte[] parsedLicense = XmlUtil.writeXml(root);
            // Both sides go through the same writeXml format, so only content differences fail,
            // not whitespace. This ties the values read above to the bytes that were actually
            // verified.
            byte[] signedLicense = XmlUtil.writeXml(XmlUtil.parseXml(tbs).getRootElement());
            if(!Arrays.equals(parsedLicense, signedLicense)){
                throw new Exception("license does not match the signed tbs-data");
            }
        }catch(Exception e){
            result.put("fail.code", "433");
            result.put("fail.msg", e.getMessage());
            return result;
        }
        // Binds the license to this device: the MAC in the key name must match the key id combined
        // with the local device info.
        if(!DrmUtils.extractText(keyId, getDeviceInfo(devType)).equals(keyMac)){
            result.put("fail.code", "435");
            result.put("fail.msg", "sys-info mac verification failed");
            return result;
        }
        // The trust check compares the Base64 SHA-1 of the certificate's public-key bytes with
        // trustedKeyHash. It runs last, so a valid signature from an untrusted key still yields
        // 440.
        if(!Base642.encode(_sha1_digest(pubKeyBytes, 0, pubKeyBytes.length)).equals(trustedKeyHash)){
            result.put("fail.code", "440");
            result.put("fail.msg", "server's public-key is not trusted");
            return result;
        }
        // Set only when every check above has passed.
        this.verified = true;
        return result;
    }
}
