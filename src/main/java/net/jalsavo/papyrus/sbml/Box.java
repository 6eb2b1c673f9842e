package net.jalsavo.papyrus.sbml;

/**
 * A box laid out on a compiled page: a run of text, an object or the area of a section.
 */
public class Box {
    protected final long mNativeBox;

    protected Box(long nativeBox) {
        mNativeBox = nativeBox;
    }

    public Node getNode() {
        long nativeNode = nativeGetNode(mNativeBox);
        return nativeNode != 0L ? SbmlEngine.wrapNode(nativeNode) : null;
    }

    public Rect getRect() {
        float[] r = nativeGetRect(mNativeBox);
        return new Rect(r[0], r[1], r[2], r[3]);
    }

    /**
     * The nearest section holding this box.
     */
    public Section getSection() {
        long nativeSection = nativeGetSection(mNativeBox);
        return nativeSection != 0L ? new Section(nativeSection) : null;
    }

    private long nativeGetNode(long nativeBox) { return SbmlEngine.boxGetNode(nativeBox); }
    private float[] nativeGetRect(long nativeBox) { return SbmlEngine.boxGetRect(nativeBox); }
    private long nativeGetSection(long nativeBox) { return SbmlEngine.boxGetSection(nativeBox); }
}
