package dorlato.cms;

import dorlato.asn1.SetOfType;

/**
 * CMS RecipientInfos Class
 * RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo
 * dependencies: SetOfType, RecipientInfo
 *
 */

public class RecipientInfos extends SetOfType {
    public RecipientInfos() {
        super("RcptInfos", new RecipientInfo("RecipientInfo"));
    }

    public RecipientInfos(String name) {
        super(name, new RecipientInfo("RecipientInfo"));
    }
}
