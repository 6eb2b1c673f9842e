package dorlato.x509;

import java.util.Arrays;

/*
 *              Name ::= CHOICE {  
 *                  RDNSequence  }  
 *              
 *              RDNSequence ::= SEQUENCE OF RelativeDistinguishedName  
 *              
 *              RelativeDistinguishedName ::=   
 *                  SET SIZE (1..MAX) OF AttributeTypeAndValue  
 *              
 *              AttributeTypeAndValue ::= SEQUENCE {  
 *                  type     AttributeType,  
 *                  value    AttributeValue }  
 *              
 *              AttributeType ::= OBJECT IDENTIFIER  
 *              
 *              AttributeValue ::= ANY DEFINED BY AttributeType 
 *              
 *              DirectoryString ::= CHOICE {  
 *                  teletexString           TeletexString (SIZE (1..MAX)),  
 *                  printableString         PrintableString (SIZE (1..MAX)),  
 *                  universalString         UniversalString (SIZE (1..MAX)),  
 *                  utf8String              UTF8String (SIZE (1..MAX)),  
 *                  bmpString               BMPString (SIZE (1..MAX)) } 
 *          
 */
public class X500Name extends RelativeDistinguishedName
{   
    private byte[] encoded;
    
    public X500Name(final String name) {
        super(name);
    }

    @Override
    public void decode(final byte[] buffer) {
        // Stored before parsing, so these bytes are kept even if super.decode throws, and
        // getEncoded returns them as given.
        this.encoded = buffer;
        super.decode(buffer);
    }

    /**
     * Compares encodings byte for byte, so names that differ only in string type or case compare
     * unequal. A null rhs throws.
     */
    public boolean sameName(final X500Name rhs) {
        return Arrays.equals(this.getEncoded(), rhs.getEncoded());
    }

    @Override
    public byte[] getEncoded() {
        // Encoded once and cached; nothing in this class clears the cache.
        if (this.encoded == null) {
            this.encoded = super.getEncoded();
        }
        return this.encoded;
    }
}
