/*
 * A SEQUENCE OF with a GeneralName element template, plus a helper that appends tagged entries.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class GeneralNames extends SequenceOf
{
    /*  
     *  GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
     *      
     */
    public GeneralNames(final String name) {
        super(name, new GeneralName("GeneralName"));
    }

    public void addGeneralName(final GeneralName gn, final int type) {
        // Gives gn the context-specific tag [type] with form 2 before appending it to elements;
        // for example, type 2 yields tag [2].
        gn.setForm(2);
        gn.setTagClass((byte)(-128));
        gn.setTagNumber(type);
        this.elements.addElement(gn);
    }
}
