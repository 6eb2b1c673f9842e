package dorlato.cmp.message;

import dorlato.asn1.ChoiceType;
import dorlato.util.ByteArrays;
import dorlato.x509.GeneralName;

/**
 * Choice of sender [0] or publicKeyMAC [1], both tagged context-specific.
 */
public class PopoMacProof extends ChoiceType {
    private GeneralName sender = new GeneralName("sender");
    private PublicKeyMac publicKeyMAC = new PublicKeyMac("publicKeyMAC");

    public PopoMacProof(String id) {
        super(id);
        registerFields();
    }

    /** chooses the sender alternative, with the given name */
    public void setSender(ChoiceType sender) {
        setSelected(sender);
    }

    protected void registerFields() {
        super.addComponent(sender);
        sender.setForm(1);
        sender.setTagClass((byte) 0x80);
        sender.setTagNumber(0);

        super.addComponent(publicKeyMAC);
        publicKeyMAC.setForm(1);
        publicKeyMAC.setTagClass((byte) 0x80);
        publicKeyMAC.setTagNumber(1);
    }

    @Override
    public byte[] getEncoded() {
        // The first identifier byte is overwritten with 0x81 (context-specific, primitive, [1]),
        // and the result is then prefixed with the byte 0xa0 and its DER length.
        byte[] enc = super.getEncoded();
        enc[0] = (byte) 0x81;
        return ByteArrays.concat(new byte[]{(byte) 0xa0}, ByteArrays.concat(derLength(enc.length), enc));
    }

    private static byte[] derLength(int len) {
        if (len < 0x80) {
            return new byte[]{(byte) len};
        }
        int n = 0;
        for (int v = len; v > 0; v >>>= 8) {
            n++;
        }
        byte[] out = new byte[n + 1];
        out[0] = (byte) (0x80 | n);
        for (int i = n; i > 0; i--, len >>>= 8) {
            out[i] = (byte) len;
        }
        return out;
    }
}
