/*
 * Names a BitString subtype, adding nothing beyond its two constructors.
 */
package dorlato.attrcert;

import dorlato.asn1.BitString;

public class ClassList extends BitString {
    public ClassList() {
    }

    public ClassList(String id) {
        super(id);
    }
}
