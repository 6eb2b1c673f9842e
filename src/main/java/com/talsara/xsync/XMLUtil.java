/*
 * Parses XML bytes or streams into DOM Documents through one factory configured when the class
 * loads, and reads the text of named elements. The license and metadata parsers reject null input
 * and wrap any failure in an XSyncException with the same code, keeping the cause.
 */
package com.talsara.xsync;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtil {
    private static DocumentBuilderFactory documentBuilderFactory;

    static {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // 외부 엔티티를 불러오지 않도록 설정 (지원하지 않는 파서는 기본 설정 사용)
        try {
            // Stops the parser from loading external entities. If a parser rejects a feature, the
            // catch keeps its default setting, and the second feature is not attempted if the
            // first throws.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // 기본 설정 유지
        }
    }

    public static Document generateXML(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        // A new DocumentBuilder is made for each call, so callers never share a builder.
        return documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static Document generateXML(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return documentBuilderFactory.newDocumentBuilder().parse(in);
    }

    public static Document generateLicenseDoc(byte[] xml) throws XSyncException {
        if (xml == null) {
            throw new XSyncException(2147500037L, "license xml string is null.");
        }
        try {
            return documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception ex) {
            throw new XSyncException(2147500037L, "license xml parsing error.", ex);
        }
    }

    public static Document generateMetaDataDoc(byte[] xml) throws XSyncException {
        if (xml == null) {
            throw new XSyncException(2147500037L, "metadata xml string is null.");
        }
        try {
            return documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception ex) {
            throw new XSyncException(2147500037L, "metadata xml parsing error.", ex);
        }
    }

    /**
     * Looks only at direct element children (node type 1). When several have the same name, the
     * last one wins: for <a><b>x</b><b>y</b></a> it returns y. It returns null when there is no
     * match or the match is empty.
     */
    public static String getChildElementValue(Element element, String targetElementName) {
        NodeList children = element.getChildNodes();
        String value = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node currentChild = children.item(i);
            if (currentChild.getNodeType() == (short) 1 && currentChild.getNodeName() != null && currentChild.getNodeName().equals(targetElementName)) {
                Element childElement = (Element) currentChild;
                if (childElement.getFirstChild() != null) {
                    // getNodeValue gives the text only when the first child is a text node; an
                    // element child yields null.
                    value = childElement.getFirstChild().getNodeValue();
                }
            }
        }
        return value;
    }

    /**
     * Unlike getChildElementValue, this searches all descendants in document order and uses the
     * first match, so <a><c><b>z</b></c></a> gives z, and <a><b>x</b><b>y</b></a> gives x.
     */
    public static String getElementValue(Element element, String targetElementName) {
        NodeList firstChildList = element.getElementsByTagName(targetElementName);
        if (firstChildList.getLength() == 0) {
            return null;
        }
        Node firstChild = ((Element) firstChildList.item(0)).getFirstChild();
        if (firstChild != null) {
            return firstChild.getNodeValue();
        }
        return null;
    }
}
