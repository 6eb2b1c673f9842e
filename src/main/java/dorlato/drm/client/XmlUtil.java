/*
 * Turns raw bytes into a dom4j document and writes documents or elements back to UTF-8 bytes with
 * fixed formatting. IdsClientApi uses both to check that a parsed license and the signed license
 * bytes describe the same tree.
 */
package dorlato.drm.client;

import dorlato.util.ByteArrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlUtil{
    public static final String lineSeparator = "\r\n";

    /**
     * Any failure, such as malformed or empty input, is rethrown as IllegalArgumentException, so
     * callers only need to catch one exception type.
     */
    public static Document parseXml(byte[] raw){
        try{
            ByteArrayInputStream in = new ByteArrayInputStream(raw);
            SAXReader sr = new SAXReader();
            /* external entities and dtds are not resolved */
            sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = sr.read(in);
            return doc;
        }catch(Exception e){
            throw new IllegalArgumentException("unexpected error occurs in xml decoding : "+e);
        }
    }

    /**
     * With the defaults of a two-space indent and CRLF line endings, equal trees serialize to
     * equal bytes, so the output can be compared with Arrays.equals.
     */
    public static byte[] writeXml(Object doc){
        return writeXmlFormatted(doc, null, null);
    }

    public static byte[] writeXmlFormatted(Object doc, String indent, String lineSeparator){
        try{
            indent = (indent == null) ? "  ":indent;

            OutputFormat of = new OutputFormat(indent, true, "UTF-8");
            // Trimming text and expanding empty elements makes layout whitespace and the choice
            // between <a/> and <a></a> serialize the same way.
            of.setTrimText(true);
            of.setExpandEmptyElements(true);
            if(lineSeparator != null) of.setLineSeparator(lineSeparator);
            else of.setLineSeparator("\r\n");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
            XMLWriter xw = new XMLWriter(bout, of);
            xw.write(doc);
            xw.flush();

            byte[] xmlText = bout.toByteArray();
            // Only when an Element is written, the writer puts a line separator before it, which
            // is cut here. With the CRLF default that is 2 bytes, and with a separator of "\n" it
            // is 1.
            if(doc instanceof org.dom4j.Element){
                /* dropping the leading line-separator written before the element */
                if(lineSeparator != null) xmlText = ByteArrays.copyFrom(xmlText, lineSeparator.length());
                else xmlText = ByteArrays.copyFrom(xmlText, 2);
            }

            return xmlText;
        }catch(Exception  e){
            throw new IllegalArgumentException("unexpected error occurs in xml encoding : "+e);
        }
    }
}
