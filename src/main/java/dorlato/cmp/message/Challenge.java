/*
 * A sequence-of whose element template is a PopoChallenge with the id "Challenge".
 */
package dorlato.cmp.message;

import dorlato.asn1.SequenceOf;

public class Challenge extends SequenceOf {
    public Challenge(String id) {
        super(id, new PopoChallenge("Challenge"));
    }
}
