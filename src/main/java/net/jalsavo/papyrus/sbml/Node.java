/*
 * Wraps a native node handle: each query passes mNativeNode to a static SbmlEngine function.
 * Equality and hashing go by the handle alone, so two wrappers of one native node are equal.
 * Parent and document come back as new wrappers, or as null when the engine returns handle 0.
 */
package net.jalsavo.papyrus.sbml;

/**
 * A node of a parsed SBML document, reached through the native handle mNativeNode. Offsets and
 * volumes count characters of the document's text.
 */
public class Node {
    protected final long mNativeNode;

    protected Node(long nativeNode) {
        mNativeNode = nativeNode;
    }

    @Override
    public boolean equals(java.lang.Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof Node) {
            return ((Node)object).mNativeNode == mNativeNode;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit handle into 32 bits the way Long.hashCode does, so equal handles give
        // equal hashes, as equals needs.
        return (int)(mNativeNode ^ (mNativeNode >>> 32));
    }

    public Document getDocument() {
        long nativeDocument = nativeGetDocument(mNativeNode);
        return nativeDocument != 0L ? new Document(nativeDocument) : null;
    }

    public long getOffset() {
        return nativeGetOffset(mNativeNode);
    }

    public Section getParent() {
        // The parent handle is always wrapped as a Section, and 0 means there is none.
        long nativeSection = nativeGetParent(mNativeNode);
        return nativeSection != 0L ? new Section(nativeSection) : null;
    }

    public long getVolume() {
        return nativeGetVolume(mNativeNode);
    }

    private long nativeGetDocument(long nativeNode) { return SbmlEngine.nodeGetDocument(nativeNode); }
    private long nativeGetOffset(long nativeNode) { return SbmlEngine.nodeGetOffset(nativeNode); }
    private long nativeGetParent(long nativeNode) { return SbmlEngine.nodeGetParent(nativeNode); }
    private long nativeGetVolume(long nativeNode) { return SbmlEngine.nodeGetVolume(nativeNode); }
}
