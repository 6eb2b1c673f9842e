/*
 * Wraps a native document node and asks SbmlEngine for each query, passing mNativeNode. Lookups
 * that return a native handle turn zero into null and wrap any other handle in a new Section or
 * Style. Anchors, style names, style locations and text come back from the engine as they are.
 */
package net.jalsavo.papyrus.sbml;

import java.util.HashMap;
import java.util.Map;

/**
 * Root section of a parsed SBML document, with its styles and anchors.
 */
public class Document extends Section {

    protected Document(long nativeNode) {
        super(nativeNode);
    }

    public Section findSectionById(String identifier) {
        long nativeSection = nativeFindSectionById(mNativeNode, identifier);
        // A new Section wrapper is made on each call, so two finds of the same id give distinct
        // objects.
        return nativeSection != 0L ? new Section(nativeSection) : null;
    }

    /**
     * Finds the section whose property "family" (e.g. "episode") carries the given id.
     */
    public Section findSectionForKey(String family, String identifier) {
        long nativeSection = nativeFindSectionForKey(mNativeNode, family, identifier);
        return nativeSection != 0L ? new Section(nativeSection) : null;
    }

    /**
     * Each anchor name maps to the text locations where it is set, in document order.
     */
    public Map<String, long[]> getAnchorMap() {
        return nativeGetAnchorMap(mNativeNode);
    }

    public String[] getOrderedStyleNames() {
        return nativeGetOrderedStyleNames(mNativeNode);
    }

    /**
     * Location of the first text styled with the given style name, or -1.
     */
    public long getStyleLocation(String styleName) {
        return nativeGetStyleLocation(mNativeNode, styleName);
    }

    public Map<String, Style> getStyleMap() {
        // Builds a fresh map on each call; a name with no native style (handle 0) is left out, and
        // the HashMap drops the order that getOrderedStyleNames gives.
        Map<String, Style> styleMap = new HashMap<String, Style>();
        String[] names = getOrderedStyleNames();
        for (String name : names) {
            long nativeStyle = nativeGetStyle(mNativeNode, name);
            if (nativeStyle != 0L) {
                styleMap.put(name, new Style(nativeStyle));
            }
        }
        return styleMap;
    }

    public String getText(long offset, long length) {
        return nativeGetTextInRange(mNativeNode, offset, length);
    }

    /**
     * The native helpers only forward to SbmlEngine, passing on the node handle they are given.
     */
    private long nativeFindSectionById(long nativeNode, String identifier) { return SbmlEngine.documentFindSectionById(nativeNode, identifier); }
    private long nativeFindSectionForKey(long nativeNode, String family, String identifier) { return SbmlEngine.documentFindSectionForKey(nativeNode, family, identifier); }
    private Map<String, long[]> nativeGetAnchorMap(long nativeNode) { return SbmlEngine.documentGetAnchorMap(nativeNode); }
    private String[] nativeGetOrderedStyleNames(long nativeNode) { return SbmlEngine.documentGetOrderedStyleNames(nativeNode); }
    private long nativeGetStyle(long nativeNode, String name) { return SbmlEngine.documentGetStyle(nativeNode, name); }
    private long nativeGetStyleLocation(long nativeNode, String name) { return SbmlEngine.documentGetStyleLocation(nativeNode, name); }
    private String nativeGetTextInRange(long nativeNode, long offset, long length) { return SbmlEngine.documentGetText(nativeNode, offset, length); }
}
