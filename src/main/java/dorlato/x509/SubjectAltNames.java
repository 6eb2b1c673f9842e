/*
 * GeneralNames under another name; it adds no behaviour.
 */
package dorlato.x509;

public class SubjectAltNames extends GeneralNames
{
    public SubjectAltNames(final String name) {
        super(name);
    }
}
