/*
 * Shows a compiled sbml page as an Android view. A load method compiles a file, sbml text, or a
 * section of a page or book into a PapyrusPage, either inline or on a worker thread. didLoadPage
 * then installs the page, wraps its objects and creates a child view for each one. Drawing replays
 * the page through a PageRenderer whose callbacks paint through a shared PapyrusCanvas, unless an
 * external Renderer is set. Object views and the input handler call back into this view, which
 * mostly forwards to its own Delegate. A load signature shared by the load methods,
 * deactivateObjects and the posted main-thread blocks lets a newer load or a deactivation discard
 * the results of an older one.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

/**
 * Acts as its own PageRenderer, object-view and input-handler delegate, so every callback from the
 * page and its child views arrives here first. Most callbacks are forwarded to mDelegate and do
 * nothing, or return null or false, when it is unset. Identifier, owner and group lookups, the
 * resource loader and the root view controller fall back to local answers instead.
 */
public class PapyrusSbmlView extends BKView implements PageRenderer.Delegate, PapyrusObjectView.Delegate, PapyrusInputHandler.Delegate {
    /**
     * Supplies resources, view factories and lookups to the view and receives its events. Every
     * forwarding call site checks for a null delegate before calling.
     */
    public interface Delegate {
        void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView);
        PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView);
        void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable runnable);
        void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object);
        void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object);
        void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects);
        void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params);
        void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean answer);
        void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String name, String content);
        void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message);
        void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView);
        void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView);
        ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView);
        BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView);
        HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper oh);
        PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object);
        PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String group);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group);
    }

    /**
     * When set, this takes over page drawing. invalidate reports each redraw request to it, onDraw
     * stops painting the page itself, and addView hands object views to it instead of making them
     * children.
     */
    public interface Renderer {
        void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView);
        void sbmlViewAddObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
    }

    /**
     * Built fresh for each draw, so the default text color follows the current mTheme through the
     * shared theme data.
     */
    private class SbmlViewRenderer extends PageRenderer {
        public SbmlViewRenderer(PageRenderer.Delegate delegate, String theme) {
            super(delegate);

            PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
            this.setDefaultTextColor(themeData.getTextColorForTheme(theme));
        }
    }

    private Delegate mDelegate;
    private Renderer mRenderer;
    private PapyrusPage mPage;
    private PapyrusCanvas mCanvas;
    /**
     * Size handed to the compiler. The initial (0,0) means the compiler gets the view's current
     * bounds size instead.
     */
    private Size mPageSize;
    private float mFontSize;
    private float mFontScale;
    private String mTheme;
    private boolean mUsesBackgroundLoading;
    /**
     * Sentinel written by cancelLoading. Posted blocks compare the signature they captured with
     * mLoadSignature, so overwriting the field with this value makes them skip installing a page
     * or loading objects.
     */
    private static final int LOAD_SIGNATURE_CANCELED = 2147483646;
    protected PapyrusInputHandler mInputHandler;
    protected Drawable mPageBackgroundColor;
    protected Section mSectionNode;
    /**
     * True when only one section was loaded. buildObjects then keeps objects whose display is
     * NONE.
     */
    protected boolean mPartialPage;
    protected ArrayList<PapyrusObject> mObjects;
    protected ArrayList<PapyrusSectionView> mSectionViews;
    /**
     * Set by activateObjects and cleared by deactivateObjects. Views created while it is set are
     * activated at once by loadObjectWithHelper, so views that arrive late still match the page
     * state.
     */
    protected boolean mObjectsActivated;
    /**
     * Stamp of the latest load: the current time in milliseconds narrowed to int. Background
     * completions install their result only if the stamp they captured still matches this field.
     */
    protected int mLoadSignature;
    /**
     * Style class under the finger at touch-down, or null when the touch did not start on an
     * action or link.
     */
    protected String mClickedStyle;
    /**
     * The highlight-color the clicked style had before highlighting, put back on release or
     * cancel. Null means it had none, and the property is removed instead.
     */
    protected String mClickedStyleHighlightColor;
    /**
     * Sections the renderer skips. The set is created on the first hide and emptied at each page
     * load.
     */
    protected HashSet<String> mHiddenSectionIdentifiers;

    public PapyrusSbmlView(Context context) {
        super(context);
    }

    public PapyrusSbmlView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSbmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean loadSbmlText(String text, HashMap<String, String> environment) {
        return this.loadSbmlText(text, environment, null);
    }

    public boolean loadContentsOfFileNamed(String filename, HashMap<String, String> environment) {
        return this.loadContentsOfFileNamed(filename, environment, null);
    }

    /**
     * Recompiles one section of an already compiled page, reusing its orientation, fonts and
     * resource loader. In background mode this returns false at once and completion is reported
     * through sbmlViewDidFinishLoading. Synchronously it returns true only when a page was
     * compiled, and the page is installed inline with the same steps as didLoadPage.
     */
    public boolean loadSectionForIdentifier(String sectionIdentifier, PapyrusPage papyrusPage) {
        boolean result = false;
        // Each load stamps a new signature. A worker whose stamp is no longer current when it
        // finishes drops its page.
        mLoadSignature = (int)(new Date().getTime());
        final int signature = mLoadSignature;
        if (this.usesBackgroundLoading()) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = compilePageWithSection(papyrusPage, sectionIdentifier);
                    // The compiled page is handed back to the main thread, where didLoadPage
                    // installs it.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A load cancelled by deactivateObjects or replaced by a newer load
                            // while compiling must not install its page.
                            if (mLoadSignature == signature) {
                                PapyrusSbmlView.this.didLoadPage(page, sectionIdentifier);
                            }
                        }
                    });
                }
            });
        } else {
            PapyrusPage page = this.compilePageWithSection(papyrusPage, sectionIdentifier);
            // Installation runs under the view's monitor, like the other synchronous load paths.
            synchronized(this) {
                Section sectionNode = null;
                if (page != null && sectionIdentifier != null) {
                    sectionNode = page.getSectionNodeForIdentifier(sectionIdentifier);
                }

                mPage = page;
                mSectionNode = sectionNode;
                mPartialPage = (sectionIdentifier != null);

                // Hidden sections belong to the previous page, so the set is emptied rather than
                // carried over.
                if (mHiddenSectionIdentifiers != null) {
                    mHiddenSectionIdentifiers.clear();
                }

                if (mPage != null) {
                    // buildObjects leaves mObjects null when no object qualifies, which is why it
                    // is checked before views are created.
                    this.buildObjects();
                    if (mObjects != null) {
                        this.loadObjects();
                    }

                    mPageBackgroundColor = mPage.getBackgroundColor();
                }

                this.invalidate();
                // The delegate is notified even when compilation failed and mPage is null.
                this.didFinishLoading();

                result = (page != null);
            }
        }

        return result;
    }

    /**
     * Compiles an sbml file with environment and template variables and installs the result. Both
     * maps pass through BKHashMap.safeDictionary before reaching the compiler. Returns true only
     * in synchronous mode when a page compiled; in background mode it returns false at once and
     * the page arrives later through didLoadPage on the main thread.
     */
    public boolean loadContentsOfFileNamed(final String filename, final HashMap<String, String> environment, final HashMap<String, String> templateVariables) {
        boolean result = false;
        mLoadSignature = (int)(new Date().getTime());
        final int signature = mLoadSignature;

        if (this.usesBackgroundLoading()) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = PapyrusSbmlView.this.compilePageWithFile(filename, BKHashMap.safeDictionary(environment), BKHashMap.safeDictionary(templateVariables));
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The same stale-load check as the section load: a changed signature
                            // means this compiled page is discarded.
                            if (mLoadSignature == signature) {
                                PapyrusSbmlView.this.didLoadPage(page, null);
                            }
                        }
                    });
                }
            });
        } else {
            PapyrusPage page = this.compilePageWithFile(filename, BKHashMap.safeDictionary(environment), BKHashMap.safeDictionary(templateVariables));
            synchronized(this) {
                this.didLoadPage(page, null);
                result = (page != null);
            }
        }

        return result;
    }

    /**
     * Same flow as loadContentsOfFileNamed, but the sbml source is compiled directly, so no .sbss
     * counterpart is searched.
     */
    public boolean loadSbmlText(final String sbml, final HashMap<String, String> environment, final HashMap<String, String> templateVariables) {
        boolean result = false;
        mLoadSignature = (int)(new Date().getTime());
        final int signature = mLoadSignature;

        if (this.usesBackgroundLoading()) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = PapyrusSbmlView.this.compilePageWithText(sbml, BKHashMap.safeDictionary(environment), BKHashMap.safeDictionary(templateVariables));
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadSignature == signature) {
                                PapyrusSbmlView.this.didLoadPage(page, null);
                            }
                        }
                    });
                }
            });
        } else {
            PapyrusPage page = this.compilePageWithText(sbml, BKHashMap.safeDictionary(environment), BKHashMap.safeDictionary(templateVariables));
            synchronized(this) {
                this.didLoadPage(page, null);
                result = (page != null);
            }
        }

        return result;
    }

    /**
     * Any signature captured before this call now differs from mLoadSignature, so posted installs
     * and object loads are skipped.
     */
    private void cancelLoading() {
        mLoadSignature = LOAD_SIGNATURE_CANCELED;
    }

    /**
     * Installs a compiled page: sets the page and section, builds the object list and loads object
     * views. In background mode this runs on the main thread once the worker thread has compiled
     * the page. Creating views, invalidating and
     * the finish callback are then posted to the main thread, in that order after the objects are
     * built. In synchronous mode all of it runs on the caller's thread.
     */
    private void didLoadPage(PapyrusPage page, String sectionIdentifier) {
        Section sectionNode = null;
        // A section node is looked up only for section loads. Whole-page loads leave mSectionNode
        // null, which getTopSection and getSectionForIdentifier treat as the full document.
        if (page != null && sectionIdentifier != null) {
            sectionNode = page.getSectionNodeForIdentifier(sectionIdentifier);
        }

        mPage = page;
        mSectionNode = sectionNode;
        mPartialPage = (sectionIdentifier != null);

        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.clear();
        }

        if (mPage != null) {
            this.buildObjects();
            if (mObjects != null) {
                if (this.usesBackgroundLoading()) {
                    // Captures the signature at install time, so a deactivation or a newer load
                    // before the posted block runs skips view creation. deactivateObjects also
                    // sets mObjects to null, and loadObjects iterates it without a check.
                    final int lastSignature = mLoadSignature;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSignature == mLoadSignature) {
                                PapyrusSbmlView.this.loadObjects();
                            }
                        }
                    });
                } else {
                    this.loadObjects();
                }
            }

            // The background drawable comes from the compiled page. On a failed load the previous
            // drawable is left in place.
            mPageBackgroundColor = mPage.getBackgroundColor();
        }

        if (this.usesBackgroundLoading()) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PapyrusSbmlView.this.invalidate();
                }
            });
        } else {
            this.invalidate();
        }

        this.didFinishLoading();
    }

    /**
     * Wraps each raw page object in a PapyrusObject and stores the list in mObjects, replacing any
     * earlier list. On a full page, objects with display NONE are dropped; a partial page keeps
     * them all. mObjects stays null, not empty, when the page has no boxes, no objects, or none
     * that pass. Example: three objects, one with display NONE, give two entries on a full page
     * and three on a section load.
     */
    private void buildObjects() {
        ArrayList<PapyrusObject> objects = null;

        if (mPage.getImpl().getBoxCount() > 0 && mPage.getImpl().getObjects().length > 0) {
            for (net.jalsavo.papyrus.sbml.Object object : mPage.getImpl().getObjects()) {
                PapyrusObject papyrusObject = new PapyrusObject(object, 0);
                if (mPartialPage || papyrusObject.getDisplay() != PapyrusObject.Display.NONE) {
                    if (objects == null) {
                        objects = new ArrayList<PapyrusObject>();
                    }
                    objects.add(papyrusObject);
                }
            }
        }

        mObjects = objects;
    }

    private Size getBoundsSize() {
        return this.getBounds().size();
    }

    /**
     * Only the exact value "landscape" under ORIENTATION selects LANDSCAPE. A missing key,
     * "Landscape" or any other value gives PORTRAIT.
     */
    private PapyrusPage.Orientation getOrientationFromEnv(HashMap<String, String> environment) {
        PapyrusPage.Orientation orientation = PapyrusPage.Orientation.PORTRAIT;
        String orientationStr = BKHashMap.getStringForKey(environment, "ORIENTATION");
        if (orientationStr != null) {
            if (orientationStr.equals("landscape")) {
                orientation = PapyrusPage.Orientation.LANDSCAPE;
            }
        }

        return orientation;
    }

    /**
     * Runs on the worker thread in background mode. The compiler receives a search path list, a
     * font factory built from the current size and scale, a template-aware resource loader and the
     * target size. The factory and loader are stored in the PapyrusPage, so later section
     * recompiles reuse them. Returns null when compilation fails.
     */
    private PapyrusPage compilePageWithFile(String filename, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        // When mPageSize equals (0,0) the view's bounds are used instead. For example, with bounds
        // of 320x480 the page is compiled for 320x480.
        Size size = mPageSize.equals(new Size(0,0)) ? this.getBoundsSize() : mPageSize;

        // setup search paths for compiler
        ArrayList<String> searchPaths = new ArrayList<String>();
        // Example: "lesson.sbml" gives the search paths "lesson.sbss" then "lesson.sbml". A file
        // with any other extension searches only the file itself.
        if (filename.endsWith(".sbml")) {
            // add the .sbss counterpart of the document first.
            String sbssFilename = BKString.getStringByReplacingPathExtension(filename, "sbss");
            searchPaths.add(sbssFilename);
        }
        searchPaths.add(filename);

        // setup params
        PapyrusPage.Orientation orientation = this.getOrientationFromEnv(environment);
        PapyrusFontFactory fontFactory = new PapyrusFontFactory(mFontSize, mFontScale);
        PapyrusTemplateResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(this.getResourceLoader(), environment, templateVariables);

        // call compiler
        Page page = PapyrusCompiler.compilePage(searchPaths.toArray(new String[0]), fontFactory, resourceLoader, environment, size);
        if (page != null) {
            return new PapyrusPage(page, orientation, fontFactory, resourceLoader);
        } else {
            return null;
        }
    }

    /**
     * Text counterpart of compilePageWithFile. It uses the same size rule and parameters but no
     * search paths, since the source is given inline.
     */
    private PapyrusPage compilePageWithText(String sbml, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        Size size = mPageSize.equals(new Size(0,0)) ? this.getBoundsSize() : mPageSize;

        // setup params
        PapyrusPage.Orientation orientation = this.getOrientationFromEnv(environment);
        PapyrusFontFactory fontFactory = new PapyrusFontFactory(mFontSize, mFontScale);
        PapyrusTemplateResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(this.getResourceLoader(), environment, templateVariables);

        // call compiler
        Page page = PapyrusCompiler.compilePage(sbml, fontFactory, resourceLoader, environment, size);
        if (page != null) {
            return new PapyrusPage(page, orientation, fontFactory, resourceLoader);
        } else {
            return null;
        }
    }

    /**
     * Reuses the orientation, font factory and resource loader of the given page, so the
     * recompiled section keeps what the page was built with. Only the size follows the current
     * rule.
     */
    private PapyrusPage compilePageWithSection(PapyrusPage papyrusPage, String identifier) {
        Size size = mPageSize.equals(new Size(0,0)) ? this.getBoundsSize() : mPageSize;

        // setup params
        PapyrusPage.Orientation orientation = papyrusPage.getOrientation();
        PapyrusFontFactory fontFactory = papyrusPage.getFontFactory();
        PapyrusResourceLoader resourceLoader = papyrusPage.getResourceLoader();

        // call compiler for section loading.
        Page page = PapyrusCompiler.compilePage(papyrusPage, identifier, size);
        if (page != null) {
            return new PapyrusPage(page, orientation, fontFactory, resourceLoader);
        } else {
            return null;
        }
    }

    /**
     * Book variant: orientation, fonts and resources come from the book. The filename is passed to
     * the compiler together with the section identifier.
     */
    private PapyrusPage compilePageWithSection(PapyrusBook book, String identifier, String filename) {
        Size size = mPageSize.equals(new Size(0,0)) ? this.getBoundsSize() : mPageSize;

        // setup params
        PapyrusPage.Orientation orientation = book.getOrientation().toPageOrientation();
        PapyrusFontFactory fontFactory = book.getFontFactory();
        PapyrusResourceLoader resourceLoader = book.getResourceLoader();

        // call compiler
        Page page = PapyrusCompiler.compilePage(book, identifier, filename, size);
        if (page != null) {
            return new PapyrusPage(page, orientation, fontFactory, resourceLoader);
        } else {
            return null;
        }
    }

    public boolean loadSectionForIdentifier(final String sectionIdentifier, final PapyrusBook book) {
        return this.loadSectionForIdentifier(sectionIdentifier, book, null);
    }

    /**
     * Compiles one section of a book and installs it as a partial page. It follows the same
     * signature, threading and return-value rules as the other load methods.
     */
    public boolean loadSectionForIdentifier(final String sectionIdentifier, final PapyrusBook book, final String filename) {
        boolean result = false;
        mLoadSignature = (int)(new Date().getTime());
        final int signature = mLoadSignature;

        if (this.usesBackgroundLoading()) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = compilePageWithSection(book, sectionIdentifier, BKString.safeString(filename));
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadSignature == signature) {
                                PapyrusSbmlView.this.didLoadPage(page, sectionIdentifier);
                            }
                        }
                    });
                }
            });
        } else {
            PapyrusPage page = this.compilePageWithSection(book, sectionIdentifier, BKString.safeString(filename));
            synchronized(this) {
                this.didLoadPage(page, sectionIdentifier);
                result = (page != null);
            }
        }

        return result;
    }

    /**
     * Creates a view for each object except internal ones whose type begins with "sbml:". One
     * PapyrusPageObjectHelper is shared across all objects and reset before each one, so its state
     * for one object is replaced before the next view is created.
     */
    private void loadObjects() {
        PapyrusPageObjectHelper helper = new PapyrusPageObjectHelper(mPage);

        for (PapyrusObject object : mObjects) {
            // skip objects whose type starts with "sbml:".
            if (object.getType().indexOf("sbml:") == 0) {
                continue;
            }

            helper.resetWithObject(object);
            this.loadObjectWithHelper(object, helper);
        }
    }

    /**
     * Section views are also tracked in mSectionViews, so group, pair, owner, identifier and form
     * lookups can search their objects. The object keeps a link to its view, and addView places
     * the view either as a child or with the external Renderer.
     */
    private void loadObjectWithHelper(PapyrusObject object, PapyrusObjectHelper oh) {
        PapyrusObjectView objectView = this.createViewForObject(object, oh);
        if (objectView != null) {
            if (objectView instanceof PapyrusSectionView) {
                if (mSectionViews == null) {
                    mSectionViews = new ArrayList<PapyrusSectionView>();
                }
                mSectionViews.add((PapyrusSectionView)objectView);
            }
            object.setView(objectView);
            this.addView(objectView);
            // Views created after activateObjects, such as those from a posted background load,
            // are activated immediately.
            if (mObjectsActivated) {
                objectView.activate();
            }
        }
    }

    /**
     * Asks each live object view to refresh its status. Destroyed views and objects without a view
     * are skipped.
     */
    public void updateObjects() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && !objectView.destroyed()) {
                objectView.updateStatus();
            }
        }
    }

    /**
     * Without a delegate the operation is dropped, not run.
     */
    private void addOperation(Runnable runnable) {
        if (mDelegate != null) {
            mDelegate.sbmlViewAddOperation(this, runnable);
        }
    }

    /**
     * In background mode the callback is posted, so the delegate hears about the load on the main
     * thread. The post carries no signature check of its own.
     */
    private void didFinishLoading() {
        if (this.usesBackgroundLoading()) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.sbmlViewDidFinishLoading(PapyrusSbmlView.this);
                    }
                }
            });
        } else {
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFinishLoading(this);
            }
        }
    }

    /**
     * The delegate may supply a custom view for any object. When it returns null or is missing,
     * the stock factory is tried.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper oh) {
        PapyrusObjectView objectView = null;

        if (mDelegate != null) {
            objectView = mDelegate.sbmlViewCreateViewForObject(this, object, oh);
        }

        // fall back to stock object views when the delegate creates none.
        if (objectView == null) {
            return this.createViewForStockObject(object, this, oh);
        }

        return objectView;
    }

    /**
     * Creates a built-in view with this sbml view as its delegate, then wires its target action by
     * type. Buttons and check boxes are tested before the general input-control case, so a control
     * gets at most one of buttonPressed, checkBoxPressed or stateChanged.
     */
    public PapyrusObjectView createViewForStockObject(PapyrusObject object, View controller, PapyrusObjectHelper oh) {
        PapyrusObjectView objectView = PapyrusObjectView.createViewForObject(object, controller, this, oh);

        if (objectView instanceof PapyrusButton) {
            ((PapyrusButton)objectView).addTargetWithAction(this, "buttonPressed");
        } else if (objectView instanceof PapyrusCheckBox) {
            ((PapyrusCheckBox)objectView).addTargetWithAction(this, "checkBoxPressed");
        } else if (objectView instanceof PapyrusInputControl) {
            ((PapyrusInputControl)objectView).addTargetWithAction(this, "stateChanged");
        }

        return objectView;
    }

    /**
     * Detaches each view, clears its delegate and owner, releases it and unlinks it from its
     * object, then forgets both lists. Views are not deactivated here; deactivateObjects does that
     * first.
     */
    private void destroyObjects() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.removeFromSuperview();
                objectView.setDelegate(null);
                objectView.setOwner(null);
                objectView.release();
            }

            object.setView(null);
        }

        mSectionViews = null;
        mObjects = null;
    }

    /**
     * Falls back to the app-wide root controller when no delegate is set.
     */
    private BKViewController getRootViewController() {
        if (mDelegate != null) {
            return mDelegate.getRootViewControllerForSbmlView(this);
        } else {
            return BKViewController.getRootViewController();
        }
    }

    /**
     * Lookup order is the delegate, then the loaded page's loader, then a new loader. The compile
     * methods call this on the worker thread in background mode.
     */
    private PapyrusResourceLoader getResourceLoader() {
        if (mDelegate != null) {
            return mDelegate.getResourceLoaderForSbmlView(this);
        } else if (mPage != null) {
            return mPage.getResourceLoader();
        } else {
            return new PapyrusResourceLoader();
        }
    }

    /**
     * Activates every existing view, then shuffles frames among random objects in each group. Each
     * call shuffles again, and the flag is set last.
     */
    public void activateObjects() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.activate();
            }
        }

        this.shuffleRandomObjects();
        mObjectsActivated = true;
    }

    public void resumeObjects() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.resume();
            }
        }
    }

    /**
     * Suspend and resume only forward to the views. Unlike deactivateObjects, they keep views and
     * objects in place.
     */
    public void suspendObjects() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.suspend();
            }
        }
    }

    /**
     * Order matters here. Views are deactivated while still attached, pending loads are cancelled
     * so no posted block recreates views, and only then are views destroyed and the flag cleared.
     */
    public void deactivateObjects() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.deactivate();
            }
        }

        this.cancelLoading();
        this.destroyObjects();
        mObjectsActivated = false;
    }

    public void discardCaches() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && !objectView.destroyed()) {
                objectView.discardCaches();
            }
        }
    }

    /**
     * Created on first request and reused afterwards. This view becomes its delegate, so pair and
     * answer results flow back to mDelegate.
     */
    public PapyrusInputHandler getInputHandler() {
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }
        return mInputHandler;
    }

    /**
     * Target of the stock button action. The sender is cast to PapyrusButton, so only buttons may
     * be wired to it.
     */
    public void buttonPressed(PapyrusInputControl sender) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressButton(this, (PapyrusButton)sender, sender.getObject());
        }
    }

    public void stateChanged(PapyrusInputControl sender) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidChangeStateForControl(this, sender, sender.getObject());
        }
    }

    /**
     * The delegate receives every object linked to the check box by pair or group, not just the
     * check box's own object.
     */
    public void checkBoxPressed(PapyrusInputControl sender) {
        ArrayList<PapyrusObject> objects = this.getObjectsForInputControl(sender);
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressCheckBox(this, (PapyrusCheckBox)sender, objects);
        }
    }

    /**
     * A pair property takes precedence over group; without either, the list holds only the
     * control's own object. Example: a control with pair "q1" and group "g" yields every object
     * paired "q1".
     */
    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl control) {
        String pair = control.valueForProperty("pair", null);
        if (pair != null) {
            return this.getObjectsForPair(pair);
        }

        String group = control.valueForProperty("group", null);
        if (group != null) {
            return this.getObjectsForGroup(group);
        }

        return BKArrayList.getArrayWithObjects(new PapyrusObject[] { control.getObject() });
    }

    /**
     * The drawable fills the whole view, from (0,0) to the bounds size truncated to int.
     */
    protected void drawBackground(Canvas canvas) {
        if (mPageBackgroundColor != null) {
            int width = (int)this.getBounds().width;
            int height = (int)this.getBounds().height;

            mPageBackgroundColor.setBounds(0, 0, width, height);
            mPageBackgroundColor.draw(canvas);
        }
    }

    /**
     * mCanvas wraps the Android canvas only for the length of one render, and the renderer's
     * fillRect, drawText and similar callbacks draw through it. Hidden sections are passed along
     * so the renderer can skip them.
     */
    protected void drawPage(Canvas canvas) {
        mCanvas.setCanvas(canvas);

        SbmlViewRenderer renderer = new SbmlViewRenderer(this, mTheme);
        renderer.draw(mPage.getImpl(), null, this.getHiddenSections());

        mCanvas.setCanvas(null);
    }

    /**
     * Draws the part of the page inside rect into a canvas the size of rect. For rect at (100,
     * 200) sized 300x400, the canvas is clipped to 300x400 and shifted so page point (100, 200)
     * lands at (0, 0). save and restore keep the clip and shift from reaching the caller.
     */
    public void drawPageForRect(Canvas canvas, Rect rect) {
        canvas.save();
        canvas.clipRect(0, 0, rect.width, rect.height);
        canvas.translate(-rect.x, -rect.y);
        mCanvas.setCanvas(canvas);

        SbmlViewRenderer renderer = new SbmlViewRenderer(this, mTheme);
        renderer.draw(mPage.getImpl(), null, this.getHiddenSections());

        mCanvas.setCanvas(null);
        canvas.restore();
    }

    public boolean hasObjects() {
        if (mObjects != null && mObjects.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the field itself, which may be null.
     */
    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    public PapyrusPage getPage() {
        return mPage;
    }

    public Drawable getPageBackgroundColor() {
        return mPageBackgroundColor;
    }

    public Section getSectionNode() {
        return mSectionNode;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public float getFontScale() {
        return mFontScale;
    }

    public void setFontScale(float fontScale) {
        mFontScale = fontScale;
    }

    public String getTheme() {
        return mTheme;
    }

    /**
     * theme must be non-null, because equals is called on it. An unchanged theme skips the redraw.
     */
    public void setTheme(String theme) {
        if (!theme.equals(mTheme)) {
            mTheme = theme;
            this.invalidate();
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean usesBackgroundLoading() {
        return mUsesBackgroundLoading;
    }

    /**
     * The flag is read when a load starts and again in didLoadPage and didFinishLoading, so it
     * should not change while a load is pending.
     */
    public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
        mUsesBackgroundLoading = usesBackgroundLoading;
    }

    // -----------------------------------------------------------------------
    // Implements PageRenderer.Delegate
    // -----------------------------------------------------------------------

    @Override
    public void fillRect(PageRenderer renderer, RectDrawable drawable) {
        mCanvas.fillRect(drawable);
    }

    @Override
    public void drawText(PageRenderer renderer, TextDrawable drawable) {
        mCanvas.drawText(drawable);
    }

    @Override
    public void drawImage(PageRenderer renderer, ImageDrawable drawable) {
        // Images are looked up in the loader's cache first, then loaded and cached on a miss. An
        // image that cannot be loaded is skipped without drawing.
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        PapyrusImage image = resourceLoader.cachedImageNamed(drawable.name);
        if (image == null) {
            image = resourceLoader.loadImageNamed(drawable.name);
            if (image != null) {
                resourceLoader.cacheImageForName(image, drawable.name);
            }
        }
        if (image != null) {
            mCanvas.drawImage(drawable, image);
        }
    }

    @Override
    public void drawLines(PageRenderer renderer, LinesDrawable drawable) {
        mCanvas.drawLines(drawable);
    }

    @Override
    public void drawBorder(PageRenderer renderer, BorderDrawable drawable) {
        mCanvas.drawBorder(drawable);
    }

    // -----------------------------------------------------------------------
    // Implements PapyrusObjectView.Delegate
    // -----------------------------------------------------------------------

    @Override
    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        return true;
    }

    @Override
    public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
        return 0;
    }

    /**
     * Returns null without a delegate, so object views must cope with a missing environment.
     */
    @Override
    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            return mDelegate.getEnvironmentForSbmlView(this);
        }
        return null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return this.getResourceLoader();
    }

    @Override
    public BKViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        return this.getRootViewController();
    }

    @Override
    public ViewGroup getFullscreenViewForObjectView(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            return mDelegate.getFullscreenViewForSbmlView(this);
        }
        return null;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return this.getInputHandler();
    }

    @Override
    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gr) {
        // Do nothing.
    }

    @Override
    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gr) {
        // Do nothing.
    }

    @Override
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {
        // Do nothing.
    }

    @Override
    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {
        // Do nothing.
    }

    @Override
    public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewWillMaximizeContentInObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRestoreContentInObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToRestoreStateForObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToSaveStateForObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams params) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidFireAction(this, action, params);
        }
    }

    @Override
    public void objectViewAddOperation(PapyrusObjectView objectView, Runnable runnable) {
        this.addOperation(runnable);
    }

    @Override
    public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressButton(this, button, object);
        }
    }

    @Override
    public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressCheckBox(this, checkBox, objects);
        }
    }

    @Override
    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl sender, PapyrusObject object) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidChangeStateForControl(this, sender, object);
        }
    }

    /**
     * Nested object views get only the delegate's factory. Unlike createViewForObject there is no
     * stock fallback here, so null comes back when no delegate is set.
     */
    @Override
    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView parentObjectView, PapyrusObject object, PapyrusObjectHelper oh) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewCreateViewForObject(this, object, oh);
        }
        return null;
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewGetInputMarkForObject(this, object);
        }
        return null;
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewGetInputMarkForIdentifier(this, identifier);
        }
        return null;
    }

    /**
     * When a delegate is present it fully replaces the local search; getObjectViewForIdentifier is
     * used only without one.
     */
    @Override
    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewGetObjectViewForIdentifier(this, identifier);
        } else {
            return this.getObjectViewForIdentifier(identifier);
        }
    }

    /**
     * Same rule as the identifier lookup: the local search runs only without a delegate.
     */
    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewGetObjectViewsForOwner(this, owner);
        } else {
            return this.getObjectViewsForOwner(owner);
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewGetObjectViewsForGroup(this, group);
        } else {
            return this.getObjectViewsForGroup(group);
        }
    }

    /**
     * The section is recompiled from this view's current page into the given scroll view, not into
     * this view.
     */
    @Override
    public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView sbmlView) {
        sbmlView.loadSectionForIdentifier(identifier, mPage);
    }

    @Override
    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        this.hideSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        this.showSectionForIdentifier(identifier);
    }

    /**
     * Reports portrait (false) when no delegate is set.
     */
    @Override
    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            return mDelegate.sbmlViewIsInLandscape(this);
        }
        return false;
    }

    /**
     * No modifiers are supplied at this level, so every property lookup returns null.
     */
    @Override
    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String name) {
        return null;
    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, String content) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToPerformScript(this, script, content);
        }
    }

    @Override
    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    @Override
    public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToRequestToUnfreeze(this);
        }
    }

    @Override
    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToBringObjectViewToTopmost(this, objectView);
        }
    }

    /**
     * Object views go to the external Renderer when one is set, so they do not become children of
     * this view. Any other view, or any view when there is no renderer, is added normally.
     */
    @Override
    public void addView(View child) {
        if (mRenderer != null && child instanceof PapyrusObjectView) {
            mRenderer.sbmlViewAddObjectView(this, (PapyrusObjectView)child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPairForObjects(this, objects);
        }
    }

    @Override
    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidFailToPairForObjects(this, objects);
        }
    }

    @Override
    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects, boolean correct) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidAnswerForObjects(this, objects, correct);
        }
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler, String pair) {
        return this.getObjectsForPair(pair);
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler, String group) {
        return this.getObjectsForGroup(group);
    }

    /**
     * Union of the groups from section views and from this view's own objects, without duplicates
     * and in no set order. Own objects with an empty group are left out.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> groupsSet = new HashSet<String>();

        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            ArrayList<String> groups = sectionView.enumerateGroups();
            groupsSet.addAll(groups);
        }

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getGroup().length() > 0) {
                groupsSet.add(object.getGroup());
            }
        }

        return new ArrayList<String>(groupsSet);
    }

    /**
     * Collects the views of the objects from getObjectsForOwner, skipping objects that have no
     * view yet.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = this.getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>(objects.size());

        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView)object.getView());
            }
        }

        return objectViews;
    }

    /**
     * Searches three places: objects inside tracked section views, this view's own objects with a
     * matching owner, and the objects of each sbml scroll view nested in a PapyrusSbmlObjectView.
     * Results keep that order, with section-view results first.
     */
    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            ArrayList<PapyrusObject> sectionViewObjects = sectionView.getObjectsForOwner(owner);
            objects.addAll(sectionViewObjects);
        }

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getOwner().equals(owner)) {
                objects.add(object);
            }

            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView)object.getView();
                ArrayList<PapyrusSbmlScrollView> sbmlViews = objectView.getSbmlViews();
                for (PapyrusSbmlScrollView sbmlView : sbmlViews) {
                    ArrayList<PapyrusObject> sbmlViewObjects = sbmlView.getObjectsForOwner(owner);
                    objects.addAll(sbmlViewObjects);
                }
            }
        }

        return objects;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = this.getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>(objects.size());

        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView)object.getView());
            }
        }

        return objectViews;
    }

    /**
     * Same three-place search as getObjectsForOwner, matching on group.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            ArrayList<PapyrusObject> sectionViewObjects = sectionView.getObjectsForGroup(group);
            objects.addAll(sectionViewObjects);
        }

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getGroup().equals(group)) {
                objects.add(object);
            }

            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView)object.getView();
                ArrayList<PapyrusSbmlScrollView> sbmlViews = objectView.getSbmlViews();
                for (PapyrusSbmlScrollView sbmlView : sbmlViews) {
                    ArrayList<PapyrusObject> sbmlViewObjects = sbmlView.getObjectsForGroup(group);
                    objects.addAll(sbmlViewObjects);
                }
            }
        }

        return objects;
    }

    /**
     * Same three-place search, matching on pair. The input handler reaches it through
     * inputHandlerGetObjectsForPair.
     */
    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            ArrayList<PapyrusObject> sectionViewObjects = sectionView.getObjectsForPair(pair);
            objects.addAll(sectionViewObjects);
        }

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getPair().equals(pair)) {
                objects.add(object);
            }

            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView)object.getView();
                ArrayList<PapyrusSbmlScrollView> sbmlViews = objectView.getSbmlViews();
                for (PapyrusSbmlScrollView sbmlView : sbmlViews) {
                    ArrayList<PapyrusObject> sbmlViewObjects = sbmlView.getObjectsForPair(pair);
                    objects.addAll(sbmlViewObjects);
                }
            }
        }

        return objects;
    }

    /**
     * Unlike getObjectsForGroup, this does not search nested sbml scroll views. Only section views
     * and own objects marked random are included.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            ArrayList<PapyrusObject> sectionViewObjects = sectionView.getRandomObjectsForGroup(group);
            objects.addAll(sectionViewObjects);
        }

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.isRandom()) {
                if (object.getGroup().equals(group)) {
                    objects.add(object);
                }
            }
        }

        return objects;
    }

    /**
     * For each group, moves the views of its random objects onto a random permutation of their own
     * frames. Example: random objects A, B, C with frames fA, fB, fC, shuffled to C, A, B, give A
     * the frame fC, B the frame fA and C the frame fB.
     */
    private void shuffleRandomObjects() {
        for (String group : this.enumerateGroups()) {
            ArrayList<PapyrusObject> objects = this.getRandomObjectsForGroup(group);
            ArrayList<PapyrusObject> randomObjects = BKArrayList.getArrayBySortingRandomly(objects);

            for (int i=0; i<objects.size(); i++) {
                PapyrusObject object = objects.get(i);
                PapyrusObject randomObject = randomObjects.get(i);
                BKView.setFrame(object.getView(), randomObject.getFrame());
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (java.lang.StackOverflowError ex) {
            // Ignore the overflow and request another draw.
            this.invalidate();
        }
    }

    /**
     * The page is painted here only when a page is loaded and no external Renderer is set. The
     * background goes first so page content draws over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPage != null && mRenderer == null) {
            this.drawBackground(canvas);
            this.drawPage(canvas);
        }
    }

    /**
     * Each redraw request is also reported to the Renderer, so an external renderer redraws
     * whenever this view would.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (mRenderer != null) {
            mRenderer.sbmlViewDidRequestToDrawPage(this);
        }
    }

    /**
     * setWillNotDraw(false) is needed for Android to call onDraw on this view. The defaults are
     * page size (0,0) so compiles follow the bounds, the default font size at scale 1, theme
     * "White", and background color 0, which is fully transparent, so only mPageBackgroundColor
     * shows.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        this.setWillNotDraw(false);
        mCanvas = new PapyrusCanvas();
        mPageSize = new Size(0, 0);
        mFontSize = PapyrusFontFactory.getDefaultFontSize();
        mFontScale = 1.0f;
        mTheme = "White";
        this.setBackgroundColor(0);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Releases object views after the base release. Unlike destroyObjects, it leaves them attached
     * and linked to their objects.
     */
    @Override
    public void release() {
        super.release();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            BKView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.release();
            }
        }
    }

    /**
     * Finds the style class under the finger, trying "action" before "link", then remembers and
     * highlights the first match. A touch outside both leaves mClickedStyle null, so touchesEnded
     * does nothing.
     */
    @Override
    public void touchesBegan(MotionEvent event) {
        super.touchesBegan(event);

        if (mPage != null) {
            Point point = BKView.getLocationInView(event, this);
            String[] properties = {"action", "link"};

            for (String property : properties) {
                mClickedStyle = mPage.getStyleForProperty(property, point);
                if (mClickedStyle != null) {
                    this.highlightLink();
                    break;
                }
            }
        }
    }

    /**
     * Removes the highlight without firing any action.
     */
    @Override
    public void touchesCancelled(MotionEvent event) {
        super.touchesCancelled(event);

        if (mClickedStyle != null) {
            this.clearHighlightForLink();
            mClickedStyle = null;
        }
    }

    /**
     * The action fires only if the release point still lies on the same style class as the press,
     * so sliding off cancels it. The highlight is cleared either way.
     */
    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);

        if (mClickedStyle != null) {
            Point point = BKView.getLocationInView(event, this);
            String[] properties = {"action", "link"};

            for (String property : properties) {
                String className = mPage.getStyleForProperty(property, point);
                if (className != null && className.equals(mClickedStyle)) {
                    this.performActionForProperty(property, className, point);
                    break;
                }
            }

            this.clearHighlightForLink();
            mClickedStyle = null;
        }
    }

    /**
     * Writes the style's active-color, or "#ddd" when none is set, into its highlight-color. The
     * old highlight-color is saved first so clearHighlightForLink can put it back.
     */
    private void highlightLink() {
        String highlightColor = mPage.getValueForProperty("active-color", mClickedStyle);
        if (highlightColor == null) {
            highlightColor = "#ddd";
        }

        mClickedStyleHighlightColor = mPage.getValueForProperty("highlight-color", mClickedStyle);
        mPage.setValueForProperty(highlightColor, "highlight-color", mClickedStyle);
        this.invalidate();
    }

    /**
     * This must run while mClickedStyle still names the style, which is why callers null it only
     * afterwards.
     */
    private void clearHighlightForLink() {
        if (mClickedStyleHighlightColor != null) {
            mPage.setValueForProperty(mClickedStyleHighlightColor, "highlight-color", mClickedStyle);
            mClickedStyleHighlightColor = null;
        } else {
            mPage.removeProperty("highlight-color", mClickedStyle);
        }

        this.invalidate();
    }

    /**
     * For "action", the delegate gets the style's action name with params bound to the page and
     * class. For "link", it gets the fixed action name "link" with the style's link value under
     * "url".
     */
    private void performActionForProperty(String property, String className, Point point) {
        // Make sure a control loses first responder.
        PapyrusInputControl.resignResponderControl();

        if (property.equals("action")) {
            String actionName = mPage.getValueForProperty("action", className);
            PapyrusPageActionParams params = new PapyrusPageActionParams(mPage, className);
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFireAction(this, actionName, params);
            }
        } else if (property.equals("link")) {
            String url = mPage.getValueForProperty("link", className);
            HashMap<String, Object> data = new HashMap<String, Object>() {{
                put("url", url);
            }};
            PapyrusDataActionParams params = new PapyrusDataActionParams(data);
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFireAction(this, "link", params);
            }
        }
    }

    /**
     * The size comes from the compiled page's fit width and height, and is zero when no page is
     * loaded.
     */
    @Override
    public Size getSizeThatFits() {
        if (mPage != null) {
            float width = this.getWidthThatFits(mPage);
            float height = this.getHeightThatFits(mPage);
            return new Size(width, height);
        } else {
            return new Size(0, 0);
        }
    }

    private float getWidthThatFits(PapyrusPage papyrusPage) {
        return papyrusPage.getImpl().getFitWidth();
    }

    private float getHeightThatFits(PapyrusPage papyrusPage) {
        return papyrusPage.getImpl().getFitHeight();
    }

    /**
     * Same hit test as touchesBegan, without highlighting. It needs a loaded page, since mPage is
     * used directly.
     */
    public boolean isTouchInLink(MotionEvent event) {
        Point point = BKView.getLocationInView(event, this);
        String[] properties = {"action", "link"};

        for (String property : properties) {
            String className = mPage.getStyleForProperty(property, point);
            if (className != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the objects into a new list for the caller, then clears the list returned by
     * BKArrayList.safeArray(mObjects). Because the copy is taken first, the caller's list keeps
     * every object.
     */
    public ArrayList<PapyrusObject> leaseObjects() {
        ArrayList<PapyrusObject> array = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            array.add(object);
        }

        BKArrayList.safeArray(mObjects).clear();
        return array;
    }

    /**
     * Hiding an identifier that is already hidden has no extra effect. The redraw makes the
     * renderer skip the section.
     */
    public void hideSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<String>();
        }
        mHiddenSectionIdentifiers.add(identifier);
        this.invalidate();
    }

    public void showSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(identifier);
        }
        this.invalidate();
    }

    /**
     * Returns null when no section was ever hidden, and an empty array after a load has cleared
     * the set.
     */
    private String[] getHiddenSections() {
        String[] sectionIdentifiers = null;

        if (mHiddenSectionIdentifiers != null) {
            sectionIdentifiers = mHiddenSectionIdentifiers.toArray(new String[0]);
        }

        return sectionIdentifiers;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = this.getObjectForIdentifier(identifier);
        if (object != null && object.getView() != null) {
            return (PapyrusObjectView)object.getView();
        }
        return null;
    }

    /**
     * Search order is section views, then own objects, with each own object's nested sbml scroll
     * views checked right after it. The first match wins, so duplicate identifiers resolve to the
     * earliest one.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            PapyrusObject object = sectionView.getObjectForIdentifier(identifier);
            if (object != null) {
                return object;
            }
        }

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getIdentifier().equals(identifier)) {
                return object;
            }
            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)object.getView();
                for (PapyrusSbmlScrollView sbmlView : sbmlObjectView.getSbmlViews()) {
                    PapyrusObject targetObject = sbmlView.getObjectForIdentifier(identifier);
                    if (targetObject != null) {
                        return targetObject;
                    }
                }
            }
        }

        return null;
    }

    /**
     * If identifier names a form section this view owns (see getSectionForIdentifier), gathers
     * values from input controls in related section views and from own objects inside that
     * section. Empty values are omitted, and a later control with the same name overwrites an
     * earlier one. Otherwise the first section view that returns form data answers, or the result
     * is null.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        Section sectionNode = this.getSectionForIdentifier(identifier, "form");
        if (sectionNode != null) {
            HashMap<String, Object> formData = new HashMap<String, Object>();

            for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
                if (!sectionView.isFamilySection(sectionNode)) {
                    continue;
                }

                for (PapyrusObject object : BKArrayList.safeArray(sectionView.getObjects())) {
                    if (object.getView() instanceof PapyrusInputControl) {
                        PapyrusInputControl input = (PapyrusInputControl)object.getView();
                        // Example: a control with group "color" and identifier "c1" is stored
                        // under "color"; with no group it would be stored under "c1".
                        String name = object.getGroup().length() > 0 ? object.getGroup() : input.getIdentifier();
                        String value = input.getValue();
                        if (value.length() > 0) {
                            formData.put(name, value);
                        }
                    }
                }
            }

            for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
                if (sectionNode.isAncestorOf(object.getObjectBox().getNode())) {
                    if (object.getView() instanceof PapyrusInputControl) {
                        PapyrusInputControl input = (PapyrusInputControl)object.getView();
                        String name = object.getGroup().length() > 0 ? object.getGroup() : input.getIdentifier();
                        String value = input.getValue();
                        if (value.length() > 0) {
                            formData.put(name, value);
                        }
                    }
                }
            }

            return formData;
        } else {
            for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
                HashMap<String, Object> formData = sectionView.getFormDataForIdentifier(identifier);
                if (formData != null) {
                    return formData;
                }
            }

            return null;
        }
    }

    /**
     * Checks the same controls getFormDataForIdentifier reads and gives focus to the first invalid
     * one. Section views are always asked too, even when the form was found here and every control
     * passed.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        Section sectionNode = this.getSectionForIdentifier(identifier, "form");
        if (sectionNode != null) {
            for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
                if (!sectionView.isFamilySection(sectionNode)) {
                    continue;
                }

                for (PapyrusObject object : BKArrayList.safeArray(sectionView.getObjects())) {
                    if (object.getView() instanceof PapyrusInputControl) {
                        PapyrusInputControl input = (PapyrusInputControl)object.getView();
                        if (!input.validate()) {
                            input.becomeFirstResponder();
                            return false;
                        }
                    }
                }
            }

            for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
                if (sectionNode.isAncestorOf(object.getObjectBox().getNode())) {
                    if (object.getView() instanceof PapyrusInputControl) {
                        PapyrusInputControl input = (PapyrusInputControl)object.getView();
                        if (!input.validate()) {
                            input.becomeFirstResponder();
                            return false;
                        }
                    }
                }
            }
        }

        for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
            if (!sectionView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the loaded section for a partial page, otherwise the document's first child section,
     * and null when neither exists.
     */
    public PapyrusTopSection getTopSection() {
        Section sectionNode = null;
        Document document = null;

        if (mPage != null) {
            document = mPage.getImpl().getDocument();
        }

        if (mSectionNode != null) {
            sectionNode = mSectionNode;
        }

        if (sectionNode == null && document != null) {
            if (document.getChildSectionCount() > 0) {
                sectionNode = document.getChildSectionAt(0);
            }
        }

        if (sectionNode != null) {
            return new PapyrusTopSection(sectionNode);
        } else {
            return null;
        }
    }

    /**
     * Finds the section of the given family and identifier in the document and returns it only if
     * this view should handle it itself. On a partial page the target must equal, contain or lie
     * inside mSectionNode. The target is also dropped when a tracked section view's node equals or
     * contains it. Example: with section S loaded and form F inside S, F is returned unless there
     * is a section view for S or F.
     */
    private Section getSectionForIdentifier(String identifier, String familyName) {
        Document document = null;
        Section targetSectionNode = null;

        if (mPage != null) {
            document = mPage.getImpl().getDocument();
        }

        if (document != null) {
            targetSectionNode = document.findSectionForKey(familyName, identifier);
        }

        if (targetSectionNode != null) {
            if (mSectionNode == null || mSectionNode.equals(targetSectionNode) || mSectionNode.isAncestorOf(targetSectionNode) || targetSectionNode.isAncestorOf(mSectionNode)) {
                for (PapyrusSectionView sectionView : BKArrayList.safeArray(mSectionViews)) {
                    Section sectionNode = sectionView.getSectionNode();
                    if (sectionNode != null) {
                        if (sectionNode.equals(targetSectionNode) || sectionNode.isAncestorOf(targetSectionNode)) {
                            // if the target section is a descendant of a section that is
                            // already loaded in sbml view we will ignore the target.
                            targetSectionNode = null;
                            break;
                        }
                    }
                }
            } else {
                // if section is loaded partially we will ignore sections that aren't
                // related to it.
                targetSectionNode = null;
            }
        }

        return targetSectionNode;
    }

    /**
     * Offers the back press to object views in list order. The first view that consumes it ends
     * the search, and this view then reports the press as handled.
     */
    @Override
    public boolean handleBackPressed() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && !objectView.destroyed()) {
                if (objectView.handleBackPressed()) {
                    return true;
                }
            }
        }
        return false;
    }
}
