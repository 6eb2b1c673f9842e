/*
 * An Asn1Any subclass that adds only a constructor passing the name through.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;

public class ParametersField extends Asn1Any {
    public ParametersField(String p_name) {
        super(p_name);
    }
}
