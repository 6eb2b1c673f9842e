/*
 * Encodes a real name followed by a user-info list of AttributeTypeAndValue3 elements, rebuilding
 * its component list on every encode.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.asn1.UTF8StringType;
import dorlato.x509.AttributeTypeAndValue3;

public class CertTemplate extends Sequence {
    private UTF8StringType realName = new UTF8StringType("realName");
    private SequenceOf userInfo = new SequenceOf("userInfo", new AttributeTypeAndValue3("atav"));

    public CertTemplate(String id) {
        super(id);
        registerFields();
    }

    public void setRealName(UTF8StringType name) {
        realName = name;
    }

    public void setUserInfo(SequenceOf userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * userInfo is flagged indefinite each time it is registered, so a list passed to setUserInfo
     * also gets the flag at the next encode; realName gets no flag.
     */
    protected void registerFields() {
        super.addComponent(realName);

        super.addComponent(userInfo);
        userInfo.setIndefinite(true);
    }

    public SequenceOf getUserInfo() {
        return userInfo;
    }

    public UTF8StringType getRealName() {
        return realName;
    }

    /**
     * Rebuilds the components so that setter replacements are the ones encoded.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
