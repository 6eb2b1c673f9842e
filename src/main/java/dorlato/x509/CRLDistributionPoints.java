/*
 * A SEQUENCE OF whose element template is a DistributionPoint named DistributionPoint.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class CRLDistributionPoints extends SequenceOf {
    public CRLDistributionPoints(String p_name) {
        super(p_name, new DistributionPoint("DistributionPoint"));
    }

}
