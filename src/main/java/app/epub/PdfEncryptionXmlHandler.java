/*
 * SAX handler that collects the URI of CipherReference elements whose URI contains ".pdf". The
 * list is created at the encryption element, and each later encryption element replaces it.
 */
package app.epub;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PdfEncryptionXmlHandler extends DefaultHandler {

    private ArrayList<String> pdfReferences = null;

    public ArrayList<String> getPdfReferences(){
        return this.pdfReferences;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        if (localName.equals("encryption")) {
            pdfReferences = new ArrayList<String>();
        } else if (localName.equals("CipherReference")) {
            // The match is a case-sensitive substring test: "a.pdf.bak" matches but "A.PDF" does
            // not.
            if(attributes.getValue("URI").contains(".pdf")) // Only consider PDF files
                pdfReferences.add(attributes.getValue("URI"));
        }
    }
}
