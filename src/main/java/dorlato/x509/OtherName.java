/*
 * A sequence of two DirectoryString choices: nameAssigner tagged [0] and partyName tagged [1],
 * both in the context-specific class with form 1. Setters swap the objects, and getEncoded
 * re-registers and re-tags them before every encoding.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;

public class OtherName extends Sequence {
    private DirectoryString nameAssigner = new DirectoryString("nameAssigner");
    private DirectoryString partyName = new DirectoryString("partyName");

    public OtherName(String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setNameAssigner(DirectoryString nameAssigner) {
        this.nameAssigner = nameAssigner;
    }

    public void setPartyName(DirectoryString partyName) {
        this.partyName = partyName;
    }


    public DirectoryString getNameAssigner() {
        return nameAssigner;
    }

    public DirectoryString getPartyName() {
        return partyName;
    }

    /**
     * Only nameAssigner is marked indefinite, while partyName gets the same tagging without that
     * flag. Tags are applied to whichever objects the setters last stored.
     */
    protected void initDefaults() {
        super.addComponent(nameAssigner);
        nameAssigner.setIndefinite(true);
        nameAssigner.setForm(1);
        nameAssigner.setTagClass((byte) -128);
        nameAssigner.setTagNumber(0);
        super.addComponent(partyName);
        partyName.setForm(1);
        partyName.setTagClass((byte) -128);
        partyName.setTagNumber(1);
    }

    /**
     * Re-registering here is what makes setNameAssigner and setPartyName change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }
}
