package dorlato.x509;

import dorlato.asn1.SequenceOf;

/*
 * CertificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation
 */
public class CertificatePolicies extends SequenceOf
{
    /**
     * Each element follows the PolicyInformation2 prototype named PolicyInformation.
     */
    public CertificatePolicies(final String name) {
        super(name, new PolicyInformation2("PolicyInformation"));
    }
}
