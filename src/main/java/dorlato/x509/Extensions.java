/*
 * A SEQUENCE OF whose element template is an Extension named Extension.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class Extensions extends SequenceOf
{
    public Extensions(final String name) {
        super(name, new Extension("Extension"));
    }
}
