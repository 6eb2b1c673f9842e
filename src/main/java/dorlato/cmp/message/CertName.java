/*
 * A Certificate3 under another class name that only forwards its name.
 */
package dorlato.cmp.message;

import dorlato.x509.Certificate3;

public class CertName extends Certificate3 {

    public CertName(String name) {
        super(name);
    }
}
