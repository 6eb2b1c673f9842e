/*
 * Java view of a native section node. Each accessor passes the held handle to a static SbmlEngine
 * call and wraps any returned handle in a new Java object, so two calls for the same child produce
 * distinct wrappers. Child nodes are typed by a one-character code that the engine writes into a
 * buffer, and a zero handle from the engine means there is no node.
 */
package net.jalsavo.papyrus.sbml;

public class Section extends ElementNode {
    /**
     * One-slot out-parameter that the engine fills with the child's type code. It is created on
     * first use and reused by later calls on this section.
     */
    private char mNodeType[] = null;

    protected Section(long nativeNode) {
        super(nativeNode);
    }

    public Node getChildNodeAt(int i) {
        if (mNodeType == null) {
            mNodeType = new char[1];
        }
        long nativeNode = nativeGetChildNodeAt(mNativeNode, i, mNodeType);
        if (nativeNode != 0L) {
            char nodeType = mNodeType[0];
            // 's' yields a Section and 't' a TextNode; any other code falls back to a plain Node.
            if (nodeType == 's') {
                return new Section(nativeNode);
            } else if (nodeType == 't') {
                return new TextNode(nativeNode);
            }
            return new Node(nativeNode);
        }
        return null;
    }

    public int getChildNodeCount() {
        return nativeGetChildNodeCount(mNativeNode);
    }

    private long nativeGetChildNodeAt(long nativeNode, int i, char nodeType[]) { return SbmlEngine.sectionGetChildNodeAt(nativeNode, i, nodeType); }
    private int nativeGetChildNodeCount(long nativeNode) { return SbmlEngine.sectionGetChildNodeCount(nativeNode); }
    public Section getChildSectionAt(int i) {
        long nativeNode = nativeGetChildSectionAt(mNativeNode, i);
        return nativeNode != 0L ? new Section(nativeNode) : null;
    }

    public int getChildSectionCount() {
        return nativeGetChildSectionCount(mNativeNode);
    }

    private long nativeGetChildSectionAt(long nativeNode, int i) { return SbmlEngine.sectionGetChildSectionAt(nativeNode, i); }
    private int nativeGetChildSectionCount(long nativeNode) { return SbmlEngine.sectionGetChildSectionCount(nativeNode); }
    public String getText() {
        return nativeGetText(mNativeNode);
    }

    private String nativeGetText(long nativeNode) { return SbmlEngine.sectionGetText(nativeNode); }
    public boolean isAncestorOf(Node node) {
        return nativeIsAncestorOf(mNativeNode, node.mNativeNode);
    }

    private boolean nativeIsAncestorOf(long nativeNode, long nativeNode1) { return SbmlEngine.sectionIsAncestorOf(nativeNode, nativeNode1); }
}
