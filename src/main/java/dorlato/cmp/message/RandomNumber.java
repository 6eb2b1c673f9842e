/*
 * Gives BitString another type name, built with or without an id.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;

public class RandomNumber extends BitString {
    public RandomNumber() {
    }

    public RandomNumber(String id) {
        super(id);
    }
}
