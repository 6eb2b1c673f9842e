/*
 * SAX handler that collects the URI attribute of each CipherReference element, in document order.
 * The list is created when an encryption element starts, so it stays null until one is seen. A
 * second encryption element replaces the list, and a CipherReference without a URI adds null.
 */
package app.epub;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EncryptionXmlHandler extends DefaultHandler {

    private ArrayList<String> cipherReferences = null;

    public ArrayList<String> getCipherReferences(){
        return this.cipherReferences;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("encryption")) {
            cipherReferences = new ArrayList<String>();
        } else if (localName.equals("CipherReference")) {
            cipherReferences.add(attributes.getValue("URI"));
        }
    }
}
