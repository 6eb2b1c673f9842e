/*
 * A SequenceOf whose element template is a Target2 choice named Target.
 */
package dorlato.attrcert;

import dorlato.asn1.SequenceOf;

public class Targets extends SequenceOf {
    public Targets(String id) {
        super(id, new Target2("Target"));
    }
}
