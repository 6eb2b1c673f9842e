/*
 * A SequenceOf whose element template is an object identifier named ObjectID.
 */
package dorlato.attrcert;

import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.SequenceOf;

public class ObjectIdList extends SequenceOf {
    public ObjectIdList(String id) {
        super(id, new Asn1ObjectIdentifier("ObjectID"));
    }
}
