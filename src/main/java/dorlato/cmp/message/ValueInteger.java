/*
 * Gives Asn1Any another type name, passing the id straight through.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Any;

public class ValueInteger extends Asn1Any {
    public ValueInteger(String id) {
        super(id);
    }
}
