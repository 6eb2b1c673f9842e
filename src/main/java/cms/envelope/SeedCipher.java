package cms.envelope;

import dorlato.asn12.PbeTool;

/**
 * Password-based key encryption with the algorithm 1.2.410.200004.1.15.
 */
public class SeedCipher extends PasswordKeyProtector {

    public static final int DEFAULT_LIMIT = 100;

    /**
     * {@inheritDoc}
     * @return decrypted-key.
     */
    @Override
    public byte[] decryptKey(String pwd, byte[] encKey) {
        // A new PbeTool is built from the password on every call, so no tool state is shared between
        // calls.
        PbeTool pbeTool = new PbeTool(pwd);
        Object[] o = pbeTool.decryptRsaKey(encKey);
        // setRandom() is called only when o[1] is non-null.
        if (o[1] != null) setRandom((byte[]) o[1]);
        return (byte[]) o[0];
    }

    /**
     * {@inheritDoc}
     * @return encrypted-key.
     */
    @Override
    public byte[] encryptKey(String pwd, byte[] decKey) {
        PbeTool pbeTool = new PbeTool(pwd);
        return pbeTool.encryptPrivateKey(false, "1.2.410.200004.1.15", decKey, random);
    }

}
