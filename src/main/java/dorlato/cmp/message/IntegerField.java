/*
 * Gives Asn1Any another type name, passing the id straight through.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Any;

public class IntegerField extends Asn1Any {
    public IntegerField(final String id) {
        super(id);
    }
}
