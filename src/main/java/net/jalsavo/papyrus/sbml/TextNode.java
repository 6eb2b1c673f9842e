package net.jalsavo.papyrus.sbml;

/**
 * A run of character data of the document (or an inline object standing in the text).
 */
public class TextNode extends Node {

    protected TextNode(long nativeNode) {
        super(nativeNode);
    }

    public String getText() {
        return nativeGetText(mNativeNode);
    }

    private String nativeGetText(long nativeNode) { return SbmlEngine.nodeGetText(nativeNode); }
}
