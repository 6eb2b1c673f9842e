/*
 * Turns an XML document into nested HashMaps, using an XmlPullParser loop that calls start, text
 * and end handlers. These handlers share a stack of dicts whose top is the element currently open.
 * Each element becomes a dict with its attributes under "__attrs__" and its text under "__text__".
 * The root element is stored directly under its name in the result, while deeper elements are
 * collected into lists under their names in the parent. Each static entry point builds a fresh
 * instance, sets the prefix map and parses text from a string, file or URL, returning null on any
 * failure.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BKXmlParser {

    /**
     * Maps a lowercased namespace URI to the prefix put before element names; null means names are
     * kept bare.
     */
    private HashMap<String, String> mNamespcases;
    /**
     * Stack of open element dicts, with the result root at index 0; it exists only for the
     * duration of a parse.
     */
    private ArrayList<HashMap<String, Object>> mDictStack;
    private HashMap<String, Object> mXmlDom;
    /**
     * Character data gathered since the last start or end tag; null when nothing is pending.
     */
    private StringBuilder mTextInProgress;
    /**
     * Set when parsing throws, which makes the result null.
     */
    private Exception mParseError;

    public BKXmlParser() {
    }



    private void setNamespaces(HashMap<String, String> namespcases) {
        mNamespcases = namespcases;
    }



    private XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names and getNamespace return the URI
        // used for prefixing.
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    private void didStartElement_(
        String localName,
        String namespaceURI,
        HashMap<String,Object> attributes) {

        HashMap<String, Object> currentDict = (HashMap<String, Object>)BKArrayList.getLastObject(mDictStack);
        // Text seen before a child's start tag belongs to the parent, so it is flushed there
        // first. For mixed content such as <p>a<b/>c</p>, "a" is stored now and "c" is appended
        // when </p> closes.
        if (mTextInProgress != null) {
            Object previous = currentDict.get("__text__");
            currentDict.put("__text__", (previous != null ? previous : "") + mTextInProgress.toString());
            mTextInProgress = null;
        }
        HashMap<String, Object> nodeDict = new HashMap<>();
        if (mNamespcases != null && namespaceURI != null) {
            String namespace = BKHashMap.getStringForKey(mNamespcases, namespaceURI.toLowerCase());
            if (namespace != null) {
                localName = String.format("%s:%s", namespace, localName);
            }
        }
        nodeDict.put("__attrs__", attributes);
        // A stack size of 1 means only the root holder is open, so the document element is stored
        // as a single dict. Every deeper element goes into a list, even when only one child has
        // that name. <a><b/><b/></a> gives {a: {__attrs__, b: [{...}, {...}]}}.
        if (mDictStack.size() > 1) {
            ArrayList<HashMap<String,Object>> nodes = (ArrayList<HashMap<String,Object>>)currentDict.get(localName);
            if (nodes == null) {
                nodes = new ArrayList<>();
                currentDict.put(localName, nodes);
            }
            nodes.add(nodeDict);
        }
        else {
            currentDict.put(localName, nodeDict);
        }
        // The new node becomes the target for its own text and children until its end tag pops it.
        mDictStack.add(nodeDict);
    }

    private void didFoundCharacters_(String text) {
        if (mTextInProgress == null) {
            mTextInProgress = new StringBuilder();
        }
        mTextInProgress.append(text);
    }

    private void didEndElement_(
        String localName,
        String namespaceURI,
        HashMap<String,Object> attributes) {

        HashMap<String,Object> currentDict = (HashMap<String,Object>)BKArrayList.getLastObject(mDictStack);
        // Trimmed text goes on the element being closed. The buffer is also cleared when a child
        // starts, keeping pending text on the parent, so text between two end tags is collected together.
        Object previous = currentDict.get("__text__");
        if (mTextInProgress != null || previous != null) {
            String text = BKString.getStringByTrimmingWhitespaces((previous != null ? previous : "") + (mTextInProgress != null ? mTextInProgress.toString() : ""));
            currentDict.put("__text__", text);
        }
        BKArrayList.removeLastObject(mDictStack);
        // Clearing here keeps text after an end tag from being counted twice, since it starts a
        // new buffer for the parent.
        mTextInProgress = null;
    }

    private void didEndDocument_() {
        mTextInProgress = null;
    }

    private HashMap<String, Object> getAttributeDict(XmlPullParser parser) {
        HashMap<String, Object> attributes = new HashMap<>();
        // Attributes are keyed by their name alone, so attributes from different namespaces that
        // share a local name overwrite each other.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attributes;
    }

    private Object parseStream_(InputStream stream, HashMap<String, String> namespaces) {
        mXmlDom = new HashMap<>();
        // The root holder dict is the bottom of the stack and is never popped by end tags, so it
        // is still available as the returned result.
        mDictStack = new ArrayList<>(BKArrayList.getArrayWithObjects(mXmlDom));
        mParseError = null;

        try {
            int eventType = 0;
            XmlPullParser parser = createParser();
            // The input is declared UTF-8, which matches how parseText_ encodes the string into
            // bytes.
            parser.setInput(stream, "UTF-8");

            while((eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT: {
                        didEndDocument_();
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        didStartElement_(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        didFoundCharacters_(parser.getText());
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        didEndElement_(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The loop reads the current event before advancing, so the first event is handled
                // before next is called.
                parser.next();
            }
        }
        catch (Exception e) {
            // Any parser, I/O or cast failure ends the parse, and the partial tree is discarded.
            mParseError = e;
        }
        mDictStack = null;
        return (mParseError != null) ? null : mXmlDom;
    }

    private Object parseText_(String text, HashMap<String, String> namespaces) {
        // The string is encoded as UTF-8 bytes so that it matches the encoding given to setInput.
        return parseStream_(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), namespaces);
    }

    public static Object parseText(
        String text,
        HashMap<String, String> namespaces) {
        // Each call uses its own instance, so the parse state is never shared between calls.
        BKXmlParser _this = new BKXmlParser();
        _this.setNamespaces(namespaces);
        return _this.parseText_(text, namespaces);
    }

    private Object parseContentsOfFile_(String path, HashMap<String, String> namespaces) {
        String text = BKString.getStringWithContentsOfFile(path);
        // A null result from reading the file is returned as null without parsing.
        if (text != null) {
            return parseText_(text, namespaces);
        }
        else {
            return null;
        }
    }

    public static Object parseContentsOfFile(
        String path,
        HashMap<String, String> namespaces) {
        BKXmlParser _this = new BKXmlParser();
        _this.setNamespaces(namespaces);
        return _this.parseContentsOfFile_(path, namespaces);
    }

    private Object parseContentsOfURL_(
        Uri url,
        HashMap<String, String> namespaces) {
        String text = BKString.getStringWithContentsOfURL(url);
        // If fetching the URL gives no text, null is returned, the same as a parse failure.
        if (text != null) {
            return parseText_(text, namespaces);
        }
        else {
            return null;
        }
    }

    public static Object parseContentsOfURL(
        Uri url,
        HashMap<String, String> namespaces) {
        BKXmlParser _this = new BKXmlParser();
        _this.setNamespaces(namespaces);
        return _this.parseContentsOfURL_(url, namespaces);
    }

}
