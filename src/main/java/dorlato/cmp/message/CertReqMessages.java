/*
 * A sequence-of whose element template is a CertReqMsg with the id "CertReqMsg".
 */
package dorlato.cmp.message;

import dorlato.asn1.SequenceOf;

public class CertReqMessages extends SequenceOf {
    public CertReqMessages(final String id) {
        super(id, new CertReqMsg("CertReqMsg"));
    }
}
