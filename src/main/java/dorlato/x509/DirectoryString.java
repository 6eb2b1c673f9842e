package dorlato.x509;

import dorlato.asn1.ChoiceType;
import dorlato.asn1.PrintableStringType;

/**
 * Only printableString is registered as an alternative. The other string types listed in the
 * schema have no component here.
 */
public class DirectoryString extends ChoiceType 
{
	/**
     * Referenced RFC5280:
     * <p><code>
     *     
     *               DirectoryString ::= CHOICE {
     *                     teletexString           TeletexString (SIZE (1..MAX)),
     *                     printableString         PrintableString (SIZE (1..MAX)),
     *                     universalString         UniversalString (SIZE (1..MAX)),
     *                     utf8String              UTF8String (SIZE (1..MAX)),
     *                     bmpString               BMPString (SIZE (1..MAX)) 
     *               }
     * </code></p>
     * <p>Currently, only the printableString alternative is implemented.</p> 
     */
    private PrintableStringType	printableString				= new PrintableStringType("printableString");
    
    public DirectoryString(final String p_name)
    {
        super(p_name);
        initDefaults();
    }
    
    /**
     * Runs from the constructor, and the component list is never rebuilt afterwards.
     */
    protected void initDefaults()
    {
    	super.addComponent(printableString);
    }
}
