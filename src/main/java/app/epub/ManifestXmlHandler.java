/*
 * SAX handler that collects the href of each item element, in document order. The list is created
 * at the manifest element, so getItems returns null if none was seen, and a second manifest
 * element starts a fresh list.
 */
package app.epub;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ManifestXmlHandler extends DefaultHandler {

    private ArrayList<String> items = null;

    public ArrayList<String> getItems(){
        return this.items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (localName.equals("manifest")) {
            items = new ArrayList<String>();
        } else if (localName.equals("item")) {
            items.add(attributes.getValue("href"));
        }
    }
}
