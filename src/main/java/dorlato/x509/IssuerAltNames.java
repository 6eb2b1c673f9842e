/*
 * GeneralNames under another name; it adds no behaviour.
 */
package dorlato.x509;

public class IssuerAltNames extends GeneralNames
{
    public IssuerAltNames(final String name) {
        super(name);
    }
}
