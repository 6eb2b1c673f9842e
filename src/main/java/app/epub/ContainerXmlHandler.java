/*
 * SAX handler that records the full-path attribute of rootfile elements; the last one seen wins,
 * and the getter returns null until one appears. It matches on localName, which SAX fills only
 * when the parser is namespace-aware.
 */
package app.epub;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContainerXmlHandler extends DefaultHandler {

    private String rootFilePath = null;

    public String getRootFilePath(){
        return this.rootFilePath;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("rootfile")) {
            rootFilePath = attributes.getValue("full-path");
        }
    }
}
