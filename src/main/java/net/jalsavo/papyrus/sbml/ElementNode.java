package net.jalsavo.papyrus.sbml;

/**
 * An element of the document. getProperty gives the element's own (styled) property and
 * getDeepProperty the first one found walking up through its ancestors; both give null when unset.
 */
public class ElementNode extends Node {

    protected ElementNode(long nativeNode) {
        super(nativeNode);
    }

    public String getDeepProperty(String name) {
        return nativeGetDeepProperty(mNativeNode, name);
    }

    public String getName() {
        return nativeGetName(mNativeNode);
    }

    public String getProperty(String name) {
        return nativeGetProperty(mNativeNode, name);
    }

    private String nativeGetDeepProperty(long nativeNode, String name) { return SbmlEngine.nodeGetDeepProperty(nativeNode, name); }
    private String nativeGetName(long nativeNode) { return SbmlEngine.nodeGetName(nativeNode); }
    private String nativeGetProperty(long nativeNode, String name) { return SbmlEngine.nodeGetProperty(nativeNode, name); }
}
