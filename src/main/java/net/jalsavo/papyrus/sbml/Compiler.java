/*
 * Builds native books and pages through SbmlEngine, giving each call the delegate, SBML version,
 * font factory and environment variables fixed at construction, plus this compiler. Each method
 * wraps a nonzero handle in a Book or Page and returns null for zero. Delegate extends
 * Parser.Delegate, so one object answers file-text requests as well as the object size and outline
 * callbacks.
 */
package net.jalsavo.papyrus.sbml;

import java.util.Vector;

public class Compiler {

    public interface Delegate extends Parser.Delegate {
        Size getObjectOutline(Compiler compiler, String type, PropMap props, boolean isBox, Vector<Float> xyList);
        Size getObjectSize(Compiler compiler, Rect rect, LengthResolver layout, Node styleNode, String pcdata, PropMap attrMap);
    }

    /*
     * INSTANCE VARIABLES
     */

    private final Delegate mDelegate;
    private final float mSbmlVersion;
    private final FontFactory mFontFactory;
    private final PropMap mEnvVariables;

    /*
     * CONSTRUCTOR
     */

    public Compiler(Delegate delegate, float sbmlVersion, FontFactory fontFactory, PropMap envVariables) {
        mDelegate = delegate;
        mSbmlVersion = sbmlVersion;
        mFontFactory = fontFactory;
        mEnvVariables = envVariables;
    }

    public Book compileBook(BookCompileParams params) {
        // The compiler passes itself to the engine along with its settings and the params.
        long nativeBook = nativeCompileBook(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
        if (nativeBook != 0) {
            // The book's layout comes from params.layout, not from the engine.
            return new Book(nativeBook, params.layout, mFontFactory);
        }
        return null;
    }

    public Page compilePage(PageCompileParams params) {
        long nativePage = nativeCompilePage(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
        if (nativePage != 0) {
            // The two-argument Page constructor gives this page its own fresh DrawableFactory.
            return new Page(nativePage, mFontFactory);
        }
        return null;
    }

    /**
     * Compiles one Section from its native node with the given page layout; unlike the other two
     * paths, no environment variables are passed.
     */
    public Page compilePage(Section section, Page.Layout layout) {
        long nativePage = nativeCompileSection(mSbmlVersion, mDelegate, mFontFactory, section.mNativeNode, layout);
        if (nativePage != 0) {
            return new Page(nativePage, mFontFactory);
        }
        return null;
    }

    /*
     * NATIVE METHODS
     */

    private long nativeCompileBook(float sbmlVersion, Delegate delegate, FontFactory fontFactory, PropMap envVariables, BookCompileParams params) { return SbmlEngine.compilerCompileBook(this, sbmlVersion, delegate, fontFactory, envVariables, params); }
    private long nativeCompilePage(float sbmlVersion, Delegate delegate, FontFactory fontFactory, PropMap envVariables, PageCompileParams params) { return SbmlEngine.compilerCompilePage(this, sbmlVersion, delegate, fontFactory, envVariables, params); }
    private long nativeCompileSection(float sbmlVersion, Delegate delegate, FontFactory fontFactory, long nativeNode, Page.Layout layout) { return SbmlEngine.compilerCompileSection(this, sbmlVersion, delegate, fontFactory, nativeNode, layout); }
}
