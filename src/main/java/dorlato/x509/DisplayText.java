/*
 * Models display text as an ASN.1 CHOICE of four string alternatives: IA5, visible, BMP and UTF-8.
 * The constructor creates one member per alternative and registers them.
 */
package dorlato.x509;

import dorlato.asn1.BMPString;
import dorlato.asn1.ChoiceType;
import dorlato.asn1.IA5String;
import dorlato.asn1.UTF8StringType;
import dorlato.asn1.VisibleStringType;

/*
 * DisplayText ::= CHOICE {  
 *      ia5String        IA5String (SIZE (1..200)),  
 *      visibleString    VisibleString (SIZE (1..200)),  
 *      bmpString        BMPString (SIZE (1..200)),  
 *      utf8String       UTF8String (SIZE (1..200)) }
 * 
 */
public class DisplayText extends ChoiceType
{
    private IA5String ia5String;
    private VisibleStringType visibleString;
    private BMPString bmpString;
    private UTF8StringType utf8String;
    
    public DisplayText(final String name) {
        super(name);
        ia5String = new IA5String("ia5String");
        visibleString = new VisibleStringType("visibleString");
        bmpString = new BMPString("bmpString");
        utf8String = new UTF8StringType("utf8String");
        this.buildFields();
    }

    /**
     * The alternatives are registered in schema order. There are no setters and no getEncoded
     * override, so the members created by the constructor are the only ones registered.
     */
    protected void buildFields() {
        super.addComponent(ia5String);
        super.addComponent(visibleString);
        super.addComponent(bmpString);
        super.addComponent(utf8String);
    }
}
