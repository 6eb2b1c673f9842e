/*
 * Represents one book on disk. It reads the book's info dictionary (book.bon) from the app's
 * document directory or from the bundled assets, then compiles the content into one Book per
 * supported orientation. Page, location, style, section and resource queries are answered against
 * the Book for the current orientation. Alongside the content it keeps per-user state: marks, a
 * key-value data dictionary, reading defaults, reading steps, exam scores and a PapyrusReview,
 * each loaded from its own file under the book's Data directory and written back by synchronize.
 * The constructor reads info and defaults, load() must succeed before page, section and mark
 * queries run, and unload() or reloadWithSettings() tear the compiled state down again.
 * Per-orientation state lives in two-slot arrays indexed by Orientation.ordinal(), so every
 * accessor reads the slot selected by mOrientation.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectBox;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.Style;
import net.jalsavo.papyrus.sbml.TextBox;
import net.jalsavo.papyrus.sbml.TextRect;

public class PapyrusBook {

    /**
     * Orientation values double as indices into the two-slot arrays below: PORTRAIT is slot 0 and
     * LANDSCAPE slot 1, and the orientation mask uses bit 1 << ordinal for each.
     */
    public enum Orientation {
        PORTRAIT, LANDSCAPE;

        /**
         * Maps by constant name, so PapyrusPage.Orientation must declare constants with the same
         * names or valueOf throws IllegalArgumentException.
         */
        public PapyrusPage.Orientation toPageOrientation() {
            return PapyrusPage.Orientation.valueOf(this.toString());
        }
    };

    /**
     * Chosen from the compiled layout's pageDirection in getPageDirection.
     */
    public enum PageDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    };

    /**
     * These paths are computed lazily by their getters and reset to null by refreshPaths or the
     * discard methods, so the next getter call recomputes them and, for cache, resource and data
     * paths, recreates the directory.
     */
    protected String mCachePath;
    protected String mResourcePath;
    protected String mDataPath;
    protected String mAssetPath;
    /**
     * Parsed contents of book.bon; null until loadBookInfo reads a dictionary, and null again
     * after discard().
     */
    protected HashMap<String, Object> mInfoDict;
    /**
     * Free-form key-value store persisted to Data/data.xml; filled by loadData during load() and
     * set to null by unload().
     */
    protected HashMap<String, Object> mDataDict;
    /**
     * Reading defaults (recent location, per-episode locations, recent highlight colour) persisted
     * to Data/defaults.xml; loaded in the constructor and written on every synchronize.
     */
    protected HashMap<String, Object> mDefaults;
    /**
     * Each altered flag is set by the mutators of its store and cleared by the matching load or
     * save method; synchronize writes a store only while its flag is set.
     */
    protected boolean mDataAltered;
    /**
     * Every insertion made by this class re-sorts the list with PapyrusMark.getComparator(), so
     * the first-match lookups below return the earliest mark in that order. Null before load and
     * after unload, so mark queries need load() or ensureMarksValid() first.
     */
    protected ArrayList<PapyrusMark> mMarks;
    protected boolean mMarksAltered;
    protected PapyrusResourceLoader mResourceLoader;
    protected boolean mReviewAltered;
    /**
     * Null when review.xml is empty or absent.
     */
    protected PapyrusReview mReview;
    /**
     * Keyed by reading-track identifier; updateReadingSteps rebuilds it to hold one step per
     * reading track of the orientation current at load time.
     */
    protected HashMap<String, PapyrusReadingStep> mReadingSteps;
    protected boolean mReadingStepsAltered;
    /**
     * Keyed by exam section identifier and rebuilt by updateExamScores the same way as
     * mReadingSteps.
     */
    protected HashMap<String, PapyrusExamScore> mExamScores;
    protected boolean mExamScoresAltered;
    /**
     * Bit 1 << i is set when the layouts in book.bon offer Orientation.values()[i];
     * supportsOrientation consults it only until the book is loaded.
     */
    protected int mOrientationMask;
    /**
     * Built on first use from the "fonts" array of the info dictionary, keyed by
     * getUniqueKeyWithFontFamily.
     */
    protected HashMap<String, PapyrusFontFace> mCustomFontFaceDict;
    /**
     * Caches face key to resolved font name; INVALID_FONT_NAME marks a face whose file was not
     * found so the lookup is not repeated.
     */
    protected HashMap<String, String> mCustomFontNameDict;

    private String mIdentifier;
    /**
     * When true, load() checks the fingerprint; after construction only loadBookInfo changes it,
     * and only to false.
     */
    private boolean mManaged;
    private float mFontScale;
    private float mMarginScale;
    /**
     * Set at the end of a successful load() and cleared by unload(); it switches
     * supportsOrientation from the mask to the compiled books and guards the hasXxx methods.
     */
    private boolean mLoaded;
    /**
     * True when book.bon came from the app assets rather than a file; load() then skips the
     * fingerprint check.
     */
    private boolean mEmbedded;
    private Orientation mOrientation;
    /**
     * Compiled book per orientation; a slot stays null when that orientation is unsupported, and
     * all slots are nulled by cleanupSbmlData.
     */
    private Book mImpl[] = new Book[2];
    /**
     * Extra documents parsed from "<name>-files" keys of the info dictionary, one map per
     * orientation.
     */
    private HashMap<String, Document> mDocumentMap[] = new HashMap[2];
    private Map<String, long[]> mAnchorMap[] = new Map[2];
    private String mOrderedStyleNames[][] = new String[2][0];
    private Map<String, Style> mStyleMap[] = new Map[2];
    /**
     * The section arrays start empty so counts read 0 before the first load, but cleanupSbmlData
     * sets them to null, which is why the hasXxx methods test mLoaded before touching them.
     */
    private Section[] mTocSections[] = new Section[2][0];
    private Section[] mEpisodeSections[] = new Section[2][0];
    private Section[] mReadingTracks[] = new Section[2][0];
    private Section[] mAudioTracks[] = new Section[2][0];
    private Section[] mExamSections[] = new Section[2][0];
    /**
     * Blocks built from styles whose "type" is "sync"; see buildMediaSyncBlocksWithStyleNames.
     */
    private ArrayList<PapyrusMediaSyncBlock> mMediaSyncBlocks[] = new ArrayList[2];
    private PapyrusFontFactory[] mFontFactory = new PapyrusFontFactory[2];

    /**
     * Sentinel stored in mCustomFontNameDict for faces whose source file could not be resolved;
     * getFontNameForCustomFontFace turns it back into null.
     */
    final private static String INVALID_FONT_NAME = "__INVALID_FONT_NAME__";


    /**
     * Resources live under <documents>/Books/<identifier>, a directory getResourcePath creates
     * when absent. loadDefaults also creates the Data directory through getDataPath, so
     * constructing a book touches the file system.
     */
    public PapyrusBook(String identifier)
    {
        mIdentifier = identifier;
        mManaged = true;
        mFontScale = 1.0f;
        mMarginScale = 1.0f;
        mOrientation = Orientation.PORTRAIT;
        mDocumentMap[0]= new HashMap<String, Document>();
        mDocumentMap[1]= new HashMap<String, Document>();

        // loadBookInfo runs first because mInfoDict, mOrientationMask, mOrientation and mManaged
        // all come from it.
        loadBookInfo();
        loadDefaults();
    }

    /**
     * The identifier is the last path component without extension, so "/data/Books/ST_sample"
     * gives "ST_sample". The managed argument only seeds the flag, since loadBookInfo turns it off
     * when the info dictionary lacks "p-code".
     */
    public PapyrusBook(String path, boolean managed)
    {
        mIdentifier = BKString.getStringByDeletingPathExtension(BKString.getLastPathComponent(path));
        mResourcePath = path;
        mManaged = managed;
        mFontScale = 1.0f;
        mMarginScale = 1.0f;
        mOrientation = Orientation.PORTRAIT;
        mDocumentMap[0]= new HashMap<String, Document>();
        mDocumentMap[1]= new HashMap<String, Document>();

        loadBookInfo();
        loadDefaults();
    }

    /**
     * Instantiates the class reported by the app delegate through its public (String) constructor,
     * as getConstructor finds only public ones. Any reflection failure, including an exception
     * inside that constructor, yields a plain PapyrusBook named "__UNKNOWN__" instead of null.
     */
    public static PapyrusBook createBookForIdentifier(String identifier)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        try {
            Class klass = appDelegate.getClassForBook();
            Constructor constructor = klass.getConstructor(String.class);
            return (PapyrusBook) constructor.newInstance(identifier);
        }
        catch (Exception e) {
            // Nop.
        }
        return new PapyrusBook("__UNKNOWN__");
    }

    /**
     * Unzips the archive into <documents>/Books/<name>, where name is the archive file name
     * without extension ("ST_sample.zip" gives "ST_sample"). The book is then built through the
     * (String, boolean) constructor as unmanaged, so load() does not check its fingerprint;
     * reflection failure falls back to an "__UNKNOWN__" book.
     */
    public static PapyrusBook createBookWithZippedFile(String path)
    {
        String identifier = BKString.getStringByDeletingPathExtension(BKString.getLastPathComponent(path));
        String documentPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "Books");
        String destinationPath = BKString.getStringByAppendingPathComponent(documentPath, identifier);
        ZipArchive.unzipFileAtPath(path, destinationPath);

        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        try {
            Class klass = appDelegate.getClassForBook();
            Constructor constructor = klass.getConstructor(String.class, boolean.class);
            return (PapyrusBook) constructor.newInstance(destinationPath, false);
        }
        catch (Exception e) {
            // Nop.
        }
        return new PapyrusBook("__UNKNOWN__");
    }

    /**
     * Used by loadMarks to turn a stored "type" string back into a mark object; an unrecognised
     * type gives null.
     */
    public static PapyrusMark createMarkForType(String type)
    {
        if (type.equals(PapyrusHighlight.getMarkType())) {
            return new PapyrusHighlight();
        }
        else if (type.equals(PapyrusBookmark.getMarkType())) {
            return new PapyrusBookmark();
        }
        else if (type.equals(PapyrusObjectMark.getMarkType())) {
            return new PapyrusObjectMark();
        }
        else if (type.equals(PapyrusGroupMark.getMarkType())) {
            return new PapyrusGroupMark();
        }
        else if (type.equals(PapyrusClipMark.getMarkType())) {
            return new PapyrusClipMark();
        }
        else if (type.equals(PapyrusQuestionMark.getMarkType())) {
            return new PapyrusQuestionMark();
        }
        else if (type.equals(PapyrusAudioMark.getMarkType())) {
            return new PapyrusAudioMark();
        }

        return null;
    }

    /**
     * Deletes every entry under <cache>/Books, which covers the cache directories of all books,
     * not only this one.
     */
    public static void discardAllCache()
    {
        String booksPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Books");
        String contents[] = BKFileManager.getContentsOfDirectoryAtPath(booksPath);
        if (contents != null) {
            for (String name : contents) {
                String path = BKString.getStringByAppendingPathComponent(booksPath, name);
                BKFileManager.removeItemAtPath(path);
            }
        }
    }

    /**
     * Tablets get 0.6em for both line and paragraph spacing, other devices 0.4em.
     */
    public static HashMap<String, String> getBaseProperties()
    {
        HashMap<String, String> result = new HashMap<String, String>();

        if (BaseKit.isTablet()) {
            result.put("line-spacing", "0.6em");
            result.put("paragraph-spacing", "0.6em");
        }
        else {
            result.put("line-spacing", "0.4em");
            result.put("paragraph-spacing", "0.4em");
        }

        return result;
    }

    /**
     * Returns candidate layout names from most to least specific: device plus orientation, two
     * characters of the device type plus orientation, one character plus orientation, then the
     * bare orientation. The characters come from indices 8 and 9 of BKDevice's type string, which
     * must therefore be at least 10 characters long or substring throws.
     */
    public static ArrayList<String> getLayoutNamesForOrientation(Orientation orientation)
    {
        String orientationName = (orientation == Orientation.PORTRAIT) ? "portrait" : "landscape";
        String deviceName = (BaseKit.isPhone()) ? "iphone" : "ipad";
        String osVersion = BKDevice.getCurrentDevice().getType();
        String osMajor = osVersion.substring(8, 9);
        String osMinor = osVersion.substring(9, 10);
        ArrayList<String> result = new ArrayList<String>();
        result.add(String.format("%s-%s", deviceName, orientationName));
        result.add(String.format("%s%s-%s", osMajor, osMinor, orientationName));
        result.add(String.format("%s-%s", osMajor, orientationName));
        result.add(orientationName);
        return result;
    }

    /**
     * Sorting after each insertion keeps mMarks in comparator order for the first-match lookups.
     */
    public void addMark(PapyrusMark mark)
    {
        mMarks.add(mark);
        Collections.sort(mMarks, PapyrusMark.getComparator());
        mMarksAltered = true;
    }

    /**
     * Walks styles in document order and turns each one whose "type" property is "sync" into a
     * media sync block. Every name must be present in styleMap, since the lookup result is used
     * without a null check.
     */
    protected ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithStyleNames(String styleNames[], Map<String, Style> styleMap)
    {
        ArrayList<PapyrusMediaSyncBlock> result = new ArrayList<PapyrusMediaSyncBlock>();

        for (String name : styleNames) {
            Style style = styleMap.get(name);
            String type = style.getProperty("type");
            if (type != null && type.equals("sync")) {
                PapyrusMediaSyncBlock block = createMediaSyncBlockWithStyleName(name, style);
                result.add(block);
            }
        }

        return result;
    }

    /**
     * Dropping the factories makes getFontFactoryForOrientation build fresh ones on next use.
     */
    protected void cleanupFontFactory()
    {
        for (int i=0; i<2; i++) {
            mFontFactory[i] = null;
        }
    }

    /**
     * Nulls the per-orientation compiled state, including the section arrays, so until load()
     * refills them only code that first checks mLoaded or getImpl() reads them. mMediaSyncBlocks
     * and mFontFactory are not touched here.
     */
    protected void cleanupSbmlData()
    {
        for (int i=0; i<2; i++) {
            mImpl[i] = null;
            mDocumentMap[i] = null;
            mAnchorMap[i] = null;
            mOrderedStyleNames[i] = null;
            mStyleMap[i] = null;
            mTocSections[i] = null;
            mEpisodeSections[i] = null;
            mExamSections[i] = null;
            mReadingTracks[i] = null;
            mAudioTracks[i] = null;
        }
    }

    /**
     * Resets an existing score to unscored with zero points; an unknown identifier is ignored and
     * leaves the altered flag untouched.
     */
    public void clearExamScoreForIdentifier(String identifier)
    {
        PapyrusExamScore examScore = getExamScoreForIdentifier(identifier);
        if (examScore != null) {
            examScore.setScored(false);
            examScore.setTotalPoints(0);
            examScore.setTotalScore(0);
            mExamScoresAltered = true;
        }
    }

    /**
     * Adds a clip mark spanning the section with this id unless one exists already. The length is
     * the section volume minus one, so a section of volume 50 at offset 1000 is stored as location
     * 1000, length 49. mMarksAltered is set even when nothing was added.
     */
    public void clipSectionForIdentifier(String identifier)
    {
        if (getClipMarkForIdentifier(identifier) == null) {
            Node section = getImpl().getDocument().findSectionById(identifier);
            if (section != null) {
                int pageIndex = getPageIndexForLocation(section.getOffset());
                String previewText = getPreviewTextForPageAtIndex(pageIndex);

                PapyrusClipMark mark = new PapyrusClipMark();
                mark.setIdentifier(identifier);
                mark.setLocation(section.getOffset());
                mark.setLength(section.getVolume() - 1);
                mark.setVolume(getVolume());
                mark.setPreviewText(previewText);
                mark.setSource("local");
                mMarks.add(mark);
                Collections.sort(mMarks, PapyrusMark.getComparator());
            }
        }

        mMarksAltered = true;
    }

    /**
     * For each input mark in the exam section that is answered wrongly and names a question, adds
     * a question mark unless one already exists for that question id.
     */
    public void collectWrongQuestionsForExamSection(PapyrusExamSection section)
    {
        for (PapyrusInputMark inputMark : getInputMarksForExamSection(section)) {
            String question = inputMark.getQuestion();
            if (inputMark.isRightAnswer() || question == null || question.length() == 0) {
                continue;
            }
            if (getQuestionMarkForIdentifier(question) == null) {
                Node questionSection = getImpl().getDocument().findSectionById(question);
                // When the document has a section for the question, the mark spans it; otherwise
                // it sits at the input mark's location with length 0.
                long location = (questionSection != null) ? questionSection.getOffset() : inputMark.getLocation();

                PapyrusQuestionMark mark = new PapyrusQuestionMark();
                mark.setIdentifier(question);
                mark.setLocation(location);
                mark.setLength((questionSection != null) ? questionSection.getVolume() - 1 : 0);
                mark.setVolume(getVolume());
                mark.setMarkedTime(new Date());
                mark.setPreviewText(getPreviewTextForPageAtIndex(getPageIndexForLocation(location)));
                mark.setSource("local");
                mMarks.add(mark);
                Collections.sort(mMarks, PapyrusMark.getComparator());
            }
        }

        mMarksAltered = true;
    }

    /**
     * Orders books by version string through BKString.compareVersion.
     */
    public int compare(PapyrusBook otherBook)
    {
        String thisVersion = getVersion();
        String otherVersion = otherBook.getVersion();
        return BKString.compareVersion(thisVersion, otherVersion);
    }

    /**
     * The begin and end times are converted from their string form by BKString.toTimeInterval.
     */
    protected PapyrusMediaSyncBlock createMediaSyncBlockWithStyleName(String name, Style style)
    {
        PapyrusMediaSyncBlock block = new PapyrusMediaSyncBlock();
        block.setIdentifier(name);
        block.setMediaName(style.getProperty("filename"));
        block.setBeginTime(BKString.toTimeInterval(style.getProperty("begin-time")));
        block.setEndTime(BKString.toTimeInterval(style.getProperty("end-time")));
        return block;
    }

    /**
     * Removes the resource directory and the cache directory and drops the info dictionary and
     * resource loader; the Data directory with marks and other user state is left for discardData.
     */
    public void discard()
    {
        if (BKFileManager.directoryExistsAtPath(getResourcePath())) {
            BKFileManager.removeItemAtPath(getResourcePath());
            mResourcePath = null;
        }

        discardCaches();

        mInfoDict = null;
        mResourceLoader = null;
    }

    public void discardCaches()
    {
        if (BKFileManager.directoryExistsAtPath(getCachePath())) {
            BKFileManager.removeItemAtPath(getCachePath());
            mCachePath = null;
        }
    }

    /**
     * Deletes the whole user-state directory (marks, data, defaults, reading steps, exam scores,
     * review.xml); the next getDataPath recreates it empty.
     */
    public void discardData()
    {
        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }
    }

    /**
     * Removes only these four resource subdirectories, leaving book.bon and any other files in
     * place.
     */
    public void discardResources()
    {
        String paths[] = {"Images", "Texts", "Audios", "Videos"};

        for (String path : BKArrayList.getArrayWithObjects(paths)) {
            String resourcePath = BKString.getStringByAppendingPathComponent(getResourcePath(), path);
            if (BKFileManager.directoryExistsAtPath(resourcePath)) {
                BKFileManager.removeItemAtPath(resourcePath);
            }
        }
    }

    /**
     * The ensureXxxValid methods reload a store from disk only when it is null, as mMarks is after
     * unload().
     */
    public void ensureExamScoresValid()
    {
        if (mExamScores == null) {
            loadExamScores();
        }
    }

    public void ensureMarksValid()
    {
        if (mMarks == null) {
            loadMarks();
        }
    }

    public void ensureReadingStepsValid()
    {
        if (mReadingSteps == null) {
            loadReadingSteps();
        }
    }

    public void ensureReviewValid()
    {
        if (mReview == null) {
            loadReview();
        }
    }

    /**
     * Wraps every object on the page with its page index and drops those whose display is NONE; a
     * missing page or unloaded book gives an empty list.
     */
    public ArrayList<PapyrusObject> enumerateObjectsForPageAtIndex(int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        if (sbmlPage != null) {
            for (net.jalsavo.papyrus.sbml.Object sbmlObject : sbmlPage.getObjects()) {
                PapyrusObject object = new PapyrusObject(sbmlObject, pageIndex);
                if (object.getDisplay() != PapyrusObject.Display.NONE) {
                    objects.add(object);
                }
            }
        }

        return objects;
    }

    /**
     * Reads the anchor map from the current document once per orientation and caches it; a null
     * result is not cached, so the next call asks the document again.
     */
    public Map<String, long[]> getAnchorMap()
    {
        Map<String, long[]> result = mAnchorMap[mOrientation.ordinal()];
        if (result == null) {
            result = getImpl().getDocument().getAnchorMap();
            if (result != null) {
                mAnchorMap[mOrientation.ordinal()] = result;
            }
        }
        return result;
    }

    public ArrayList<?> getArrayForKey(String key)
    {
        return BKHashMap.getArrayForKey(mDataDict, key);
    }

    /**
     * Relative path inside the app assets ("books/<identifier>") where a bundled book.bon may be
     * found.
     */
    public String getAssetPath()
    {
        if (mAssetPath == null) {
            mAssetPath = BKString.getStringByAppendingPathComponent("books", mIdentifier);
        }

        return mAssetPath;
    }

    public PapyrusAudioTrack getAudioTrackAtIndex(int index)
    {
        // index must be below getNumberOfAudioTracks(); each call wraps the section in a new
        // object.
        Section section = mAudioTracks[mOrientation.ordinal()][index];
        return new PapyrusAudioTrack(section);
    }

    /**
     * Linear scan of the current orientation's audio-track sections, comparing their "audio-track"
     * property.
     */
    public PapyrusAudioTrack getAudioTrackForIdentifier(String identifier)
    {
        Section audioTracks[] = mAudioTracks[mOrientation.ordinal()];
        for (Section s : audioTracks) {
            if (s.getProperty("audio-track").equals(identifier)) {
                return new PapyrusAudioTrack(s);
            }
        }
        return null;
    }

    public String getAuthor()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "author");
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * A page without background context gets a transparent drawable. A named image that loads is
     * returned as is for method "stretch" and tiled in both directions for any other method.
     * Otherwise, including an image that fails to load, a solid drawable of the context colour is
     * returned.
     */
    public Drawable getBackgroundColorForPageAtIndex(int pageIndex)
    {
        PageBackgroundContext context = getImpl().getPageBackgroundContext(pageIndex);
        if (context == null) {
            return new ColorDrawable(Color.TRANSPARENT);
        }

        String imageName = context.imageName;
        if (imageName != null) {
            PapyrusImage image = getPageImageNamed(context.imageName);
            if (image != null) {
                BitmapDrawable resource = (BitmapDrawable) image.getDrawable();
                if (context.imageMethod.equals("stretch")) {
                    return resource;
                }
                else {
                    resource.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    return resource;
                }
            }
        }

        return new ColorDrawable(context.color);
    }

    /**
     * Matches only a bookmark at exactly this location; hasBookmarkInPageAtIndex does the
     * page-wide check.
     */
    public PapyrusBookmark getBookmarkAtLocation(long location)
    {
        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusBookmark && mark.getLocation() == location) {
                return (PapyrusBookmark) mark;
            }
        }
        return null;
    }

    public boolean getBoolForKey(String key)
    {
        return BKHashMap.getBoolForKey(mDataDict, key);
    }

    public boolean getBoolForKey(String key, boolean defaultValue)
    {
        return BKHashMap.getBoolForKey(mDataDict, key, defaultValue);
    }

    /**
     * Per-book cache directory <cache>/Books/<identifier>, created on first access and recreated
     * after discardCaches resets the field.
     */
    public String getCachePath()
    {
        if (mCachePath == null) {
            mCachePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Books");
            mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, mIdentifier);
            if (!BKFileManager.directoryExistsAtPath(mCachePath)) {
                BKFileManager.createDirectoryAtPath(mCachePath, true);
            }
        }
        return mCachePath;
    }

    public PapyrusClipMark getClipMarkForIdentifier(String identifier)
    {
        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusClipMark) {
                PapyrusClipMark clipMark = (PapyrusClipMark) mark;
                if (clipMark.getIdentifier().equals(identifier)) {
                    return clipMark;
                }
            }
        }
        return null;
    }

    /**
     * Loads "<identifier>_cover.jpg" through the resource loader, the same file name setCoverImage
     * writes into the data Images directory.
     */
    public PapyrusImage getCoverImage()
    {
        String coverImageName = String.format("%s_cover.jpg", mIdentifier);
        return getResourceLoader().loadImageNamed(coverImageName);
    }

    /**
     * Tries up to three keys and stops at the first face found. For family "Serif" requested bold
     * and italic, the keys use serif with WEIGHT_BOLD and STYLE_ITALIC, then serif with
     * WEIGHT_NORMAL and STYLE_ITALIC, then serif with STYLE_ITALIC as weight and style 0. The
     * second try is skipped when the weight is already normal, the third when the style is not
     * italic. loadCustomFontFaces stores every face with style 0, so the first two tries match
     * only when the requested style is 0.
     */
    public PapyrusFontFace getCustomFontFaceWithFontFamily(String fontFamily, int fontWeight, int fontStyle)
    {
        if (mCustomFontFaceDict == null) {
            mCustomFontFaceDict = loadCustomFontFaces();
        }

        PapyrusFontFace result = null;
        for (int i=0; i<3; i++) {
            if (i == 1) {
                if (fontWeight != Font.WEIGHT_NORMAL) {
                    fontWeight = Font.WEIGHT_NORMAL;
                }
                else {
                    continue;
                }
            }
            else if (i == 2) {
                // Italic faces are registered in the weight slot (see loadCustomFontFaces).
                if (fontStyle == Font.STYLE_ITALIC) {
                    fontWeight = Font.STYLE_ITALIC;
                    fontStyle = 0;
                }
                else {
                    continue;
                }
            }

            String key = getUniqueKeyWithFontFamily(fontFamily, fontWeight, fontStyle);
            result = mCustomFontFaceDict.get(key);

            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Per-book Data directory <documents>/Books/<identifier>/Data holding the user-state files,
     * created on first access.
     */
    public String getDataPath()
    {
        if (mDataPath == null) {
            mDataPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "Books");
            mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, mIdentifier);
            mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, "Data");
            if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
                BKFileManager.createDirectoryAtPath(mDataPath, true);
            }
        }
        return mDataPath;
    }

    public String getDataPathWithName(String name)
    {
        return getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String directory)
    {
        return getResourceLoader().getDataPathWithName(name, directory);
    }

    /**
     * Falls back to 0 when the identifier is null or names no episode section.
     */
    public long getDefaultLocationForEpisode(String identifier)
    {
        long result = 0;
        if (identifier != null) {
            PapyrusEpisodeSection section = getEpisodeSectionForIdentifier(identifier);
            if (section != null) {
                result = section.getLocation();
            }
        }
        return result;
    }

    public HashMap<String, ?> getDictionaryForKey(String key)
    {
        return BKHashMap.getDictionaryForKey(mDataDict, key);
    }

    public Document getDocument()
    {
        return getImpl().getDocument();
    }

    /**
     * Returns the extra document parsed from "<name>-files" for the current orientation. When that
     * orientation has no document map, the main document is returned whatever the name; when a map
     * exists without that name, the result is null.
     */
    public Document getDocumentNamed(String name)
    {
        Document document = null;

        HashMap<String, Document> documentMap = mDocumentMap[mOrientation.ordinal()];
        if (documentMap != null) {
            document = documentMap.get(name);
        }
        else {
            document = getDocument();
        }

        return document;
    }

    /**
     * index must be below getNumberOfEpisodeSections(); the section is wrapped in a new object
     * each call.
     */
    public PapyrusEpisodeSection getEpisodeSectionAtIndex(int index)
    {
        Section section = mEpisodeSections[mOrientation.ordinal()][index];
        return new PapyrusEpisodeSection(section);
    }

    public PapyrusEpisodeSection getEpisodeSectionForIdentifier(String identifier)
    {
        Section episodeSections[] = mEpisodeSections[mOrientation.ordinal()];
        for (Section s : episodeSections) {
            if (s.getProperty("episode").equals(identifier)) {
                return new PapyrusEpisodeSection(s);
            }
        }
        return null;
    }

    /**
     * Returns the first score whose range contains the location; with overlapping ranges, HashMap
     * iteration order decides which one is found.
     */
    public PapyrusExamScore getExamScoreContainsLocation(long location)
    {
        Collection<PapyrusExamScore> scores = mExamScores.values();
        for (PapyrusExamScore score : scores) {
            if (score.containsLocation(location)) {
                return score;
            }
        }
        return null;
    }

    public PapyrusExamScore getExamScoreForIdentifier(String identifier)
    {
        return mExamScores.get(identifier);
    }

    /**
     * Returns the live map, unlike getReadingSteps which returns a copy; changes made through it
     * are saved only after setExamScoresAltered().
     */
    public HashMap<String, PapyrusExamScore> getExamScores()
    {
        return mExamScores;
    }

    public PapyrusExamSection getExamSectionAtIndex(int index)
    {
        Section section = mExamSections[mOrientation.ordinal()][index];
        return new PapyrusExamSection(section);
    }

    public PapyrusExamSection getExamSectionForIdentifier(String identifier)
    {
        Section examSections[] = mExamSections[mOrientation.ordinal()];
        for (Section s : examSections) {
            if (s.getProperty("exam").equals(identifier)) {
                return new PapyrusExamSection(s);
            }
        }
        return null;
    }

    protected String getFilePathForBookInfo()
    {
        return BKString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
    }

    /**
     * The file name encodes the layout inputs so a change in any of them addresses a different
     * file. A phone with scaledDensity 2.0 gives font size 34, so scale 1 and margin 1 in portrait
     * give "34.00-1.00-1.00-p.sbar".
     */
    protected String getFilePathForCacheWithOrientation(Orientation orientation)
    {
        String orientationSuffix = (orientation == Orientation.PORTRAIT) ? "p" : "l";
        String fileName = String.format("%.2f-%.2f-%.2f-%s.sbar", getFontSize(), getFontScale(), getMarginScale(), orientationSuffix);
        return BKString.getStringByAppendingPathComponent(getCachePath(), fileName);
    }

    /**
     * Each user-state store has its own file in the Data directory: data.xml, defaults.xml,
     * exam-scores.xml, marks.xml, reading-steps.xml and review.xml.
     */
    protected String getFilePathForData()
    {
        return BKString.getStringByAppendingPathComponent(getDataPath(), "data.xml");
    }

    protected String getFilePathForDefaults()
    {
        return BKString.getStringByAppendingPathComponent(getDataPath(), "defaults.xml");
    }

    protected String getFilePathForExamScores()
    {
        return BKString.getStringByAppendingPathComponent(getDataPath(), "exam-scores.xml");
    }

    protected String getFilePathForMarks()
    {
        return BKString.getStringByAppendingPathComponent(getDataPath(), "marks.xml");
    }

    protected String getFilePathForReadingSteps()
    {
        return BKString.getStringByAppendingPathComponent(getDataPath(), "reading-steps.xml");
    }

    protected String getFilePathForReview()
    {
        return BKString.getStringByAppendingPathComponent(getDataPath(), "review.xml");
    }

    /**
     * Hashes "productId:title:author:version" with MD5 and Base64-encodes the digest; a missing
     * field contributes an empty string, so productId "P", title "T", no author and version "1.0"
     * hash "P:T::1.0". Changing any of these fields or the device identifier changes the result,
     * which makes load() reject a managed book.
     */
    protected String getFingerprintForInfoDict(HashMap<String, Object> infoDict, String productId)
    {
        String title = BKHashMap.getStringForKey(infoDict, "title");
        String author = BKHashMap.getStringForKey(infoDict, "author");
        String version = BKHashMap.getStringForKey(infoDict, "version");

        String formatString = String.format("%s:%s:%s:%s", productId, (title != null) ? title : "", (author != null) ? author : "", (version != null) ? version : "");
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);
        hash.updateString(formatString);
        byte[] result = hash.digest();
        return StringUtils.toBase64String(result);
    }

    public PapyrusFontFactory getFontFactory()
    {
        return getFontFactoryForOrientation(mOrientation);
    }

    /**
     * One factory per orientation, created on first use and kept until cleanupFontFactory.
     */
    public PapyrusFontFactory getFontFactoryForOrientation(Orientation orientation)
    {
        PapyrusFontFactory factory = mFontFactory[orientation.ordinal()];
        if (factory == null) {
            factory = PapyrusFontFactory.getInstance(this, orientation);
            mFontFactory[orientation.ordinal()] = factory;
        }
        return factory;
    }

    /**
     * Resolves a face to its "src" file name when the resource loader finds that file in "Fonts",
     * and caches the outcome per face key. A missing file caches INVALID_FONT_NAME, so later calls
     * for the face return null without asking the loader; an empty cached name is resolved again.
     */
    public String getFontNameForCustomFontFace(PapyrusFontFace customFontFace)
    {
        String fontName = null;

        if (mCustomFontNameDict == null) {
            mCustomFontNameDict = new HashMap<String, String>();
        }

        String key = getUniqueKeyWithFontFamily(customFontFace.family, customFontFace.weight, customFontFace.style);
        fontName = mCustomFontNameDict.get(key);

        if (fontName == null || fontName.length() == 0) {
            String path = getResourceLoader().getResourcePathWithName(customFontFace.src, "Fonts");
            if (path != null) {
                fontName = customFontFace.src;
            }

            if (fontName == null) {
                fontName = INVALID_FONT_NAME;
            }

            mCustomFontNameDict.put(key, fontName);
        }

        if (fontName.equals(INVALID_FONT_NAME)) {
            fontName = null;
        }

        return fontName;
    }

    public float getFontScale()
    {
        return mFontScale;
    }

    /**
     * Base size in pixels: 19 on tablets and 17 otherwise, times scaledDensity, so a phone with
     * scaledDensity 3.0 gets 51.
     */
    public float getFontSize()
    {
        DisplayMetrics metrics = BaseKit.getDisplayMetrics();
        return (BaseKit.isTablet() ? 19.0f : 17.0f) * metrics.scaledDensity;
    }

    public String getFormat()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "format");
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Uses the page's intersectsWithRange, so a highlight that starts on an earlier page and runs
     * onto this one is included.
     */
    public ArrayList<PapyrusHighlight> getHighlightsInPageAtIndex(int pageIndex)
    {
        ArrayList<PapyrusHighlight> result = new ArrayList<PapyrusHighlight>();

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                if (pageAtIndexIntersectsWithRange(pageIndex, highlight.getRange())) {
                    result.add(highlight);
                }
            }
        }

        return result;
    }

    public ArrayList<PapyrusHighlight> getHighlightsIntersectWithRange(Range range)
    {
        ArrayList<PapyrusHighlight> result = new ArrayList<PapyrusHighlight>();

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                if (highlight.intersectsWithRange(range)) {
                    result.add(highlight);
                }
            }
        }

        return result;
    }

    /**
     * The range is half-open: a highlight at location 100 with length 20 contains 100 through 119
     * but not 120.
     */
    public ArrayList<PapyrusHighlight> getHighlightsThatContainLocation(long location)
    {
        ArrayList<PapyrusHighlight> result = new ArrayList<PapyrusHighlight>();

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                if (location >= highlight.getLocation() && location < (highlight.getLocation() + highlight.getLength())) {
                    result.add(highlight);
                }
            }
        }

        return result;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Null before load(), for an orientation the book does not support, and after unload().
     */
    public Book getImpl()
    {
        return mImpl[mOrientation.ordinal()];
    }

    public HashMap<String, Object> getInfoDict()
    {
        return mInfoDict;
    }

    /**
     * Matches an object mark by identifier or a group mark by group name and returns the first hit
     * in mark order.
     */
    public PapyrusInputMark getInputMarkForIdentifier(String identifier)
    {
        PapyrusInputMark inputMark = null;

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusObjectMark) {
                PapyrusObjectMark objectMark = (PapyrusObjectMark) mark;
                if (objectMark.getIdentifier().equals(identifier)) {
                    inputMark = objectMark;
                    break;
                }
            }
            if (mark instanceof PapyrusGroupMark) {
                PapyrusGroupMark groupMark = (PapyrusGroupMark) mark;
                if (groupMark.getGroup().equals(identifier)) {
                    inputMark = groupMark;
                    break;
                }
            }
        }

        return inputMark;
    }

    /**
     * Same matching as getInputMarkForIdentifier, comparing object marks with the object's
     * identifier and group marks with the object's group.
     */
    public PapyrusInputMark getInputMarkForObject(PapyrusObject object)
    {
        PapyrusInputMark inputMark = null;

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusObjectMark) {
                PapyrusObjectMark objectMark = (PapyrusObjectMark) mark;
                if (objectMark.getIdentifier().equals(object.getIdentifier())) {
                    inputMark = objectMark;
                    break;
                }
            }
            if (mark instanceof PapyrusGroupMark) {
                PapyrusGroupMark groupMark = (PapyrusGroupMark) mark;
                if (groupMark.getGroup().equals(object.getGroup())) {
                    inputMark = groupMark;
                    break;
                }
            }
        }

        return inputMark;
    }

    /**
     * Membership is decided only by the input mark's start location lying inside the section.
     */
    public ArrayList<PapyrusInputMark> getInputMarksForExamSection(PapyrusExamSection section)
    {
        ArrayList<PapyrusInputMark> result = new ArrayList<PapyrusInputMark>();

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                if (section.containsLocation(inputMark.getLocation())) {
                    result.add(inputMark);
                }
            }
        }

        return result;
    }

    /**
     * Index 0 is the anchor's first occurrence; an unknown anchor or an index past its last
     * occurrence gives BaseKit.NotFound.
     */
    public long getLocationForAnchorAtIndex(String anchor, int index)
    {
        long locations[] = getLocationsForAnchor(anchor);
        if (locations != null && index < locations.length) {
            return locations[index];
        }
        else {
            return BaseKit.NotFound;
        }
    }

    public long getLocationForStyle(String styleName)
    {
        return getImpl().getDocument().getStyleLocation(styleName);
    }

    /**
     * A negative offset from the compiled book is reported as BaseKit.NotFound.
     */
    public long getLocationOfPageAtIndex(int pageIndex)
    {
        long result = getImpl().convertPageIndexToOffset(pageIndex);
        if (result < 0) {
            result = BaseKit.NotFound;
        }
        return result;
    }

    public long[] getLocationsForAnchor(String identifier)
    {
        return getAnchorMap().get(identifier);
    }

    /**
     * Needs at least two dot-separated components: "2.5.1" gives 2, while a version without a dot
     * gives Integer.MAX_VALUE - 1.
     */
    public int getMajorVersion()
    {
        int majorVersion;
        String version = getVersion();
        String components[] = version.split("\\.");
        if (components.length > 1) {
            majorVersion = BKString.getIntegerValue(components[0]);
        }
        else {
            majorVersion = Integer.MAX_VALUE - 1;
        }
        return majorVersion;
    }

    public float getMarginScale()
    {
        return mMarginScale;
    }

    /**
     * Returns a new list, so callers can iterate it while marks are added or removed; the mark
     * objects themselves are shared.
     */
    public ArrayList<PapyrusMark> getMarks()
    {
        return new ArrayList<PapyrusMark>(mMarks);
    }

    /**
     * With an episode id, keeps the blocks whose style location lies inside that episode, and an
     * unknown episode yields an empty list. With null it returns the current orientation's own
     * list, not a copy.
     */
    public ArrayList<PapyrusMediaSyncBlock> getMediaSyncBlocksForEpisode(String episodeIdentifier)
    {
        ArrayList<PapyrusMediaSyncBlock> result;

        if (episodeIdentifier != null) {
            PapyrusEpisodeSection episodeSection = getEpisodeSectionForIdentifier(episodeIdentifier);
            result = new ArrayList<PapyrusMediaSyncBlock>();

            if (episodeSection != null) {
                for (PapyrusMediaSyncBlock block : mMediaSyncBlocks[mOrientation.ordinal()]) {
                    long location = getLocationForStyle(block.getIdentifier());
                    if ((location != BaseKit.NotFound) && episodeSection.containsLocation(location)) {
                        result.add(block);
                    }
                }
            }
        }
        else {
            result = mMediaSyncBlocks[mOrientation.ordinal()];
        }

        return result;
    }

    /**
     * Needs at least three components: "2.5.1" gives 5, while "2.5" and "2" give Integer.MAX_VALUE
     * - 1.
     */
    public int getMinorVersion()
    {
        int minorVersion;
        String version = getVersion();
        String components[] = version.split("\\.");
        if (components.length > 2) {
            minorVersion = BKString.getIntegerValue(components[1]);
        }
        else {
            minorVersion = Integer.MAX_VALUE - 1;
        }
        return minorVersion;
    }

    /**
     * Joins the non-empty notes of all intersecting highlights in mark order, separated by a blank
     * line.
     */
    public String getNoteTextIntersectWithRange(Range range)
    {
        StringBuilder result = new StringBuilder();

        for (PapyrusHighlight highlight : getHighlightsIntersectWithRange(range)) {
            String noteText = highlight.getNoteText();
            if (noteText.length() > 0) {
                if (result.toString().length() > 0) {
                    result.append("\n\n");
                }
                result.append(noteText);
            }
        }

        return result.toString();
    }

    public Number getNumberForKey(String key)
    {
        return BKHashMap.getNumberForKey(mDataDict, key);
    }

    /**
     * These counts read the current orientation's arrays directly; they are 0 before the first
     * load and null after cleanupSbmlData, so the hasXxx methods are the guarded variants.
     */
    public int getNumberOfAudioTracks()
    {
        return mAudioTracks[mOrientation.ordinal()].length;
    }

    public int getNumberOfEpisodeSections()
    {
        return mEpisodeSections[mOrientation.ordinal()].length;
    }

    public int getNumberOfExamScores()
    {
        return mExamScores.size();
    }

    public int getNumberOfExamSections()
    {
        return mExamSections[mOrientation.ordinal()].length;
    }

    public int getNumberOfPages()
    {
        return getImpl().getPageCount();
    }

    public int getNumberOfReadingSteps()
    {
        return mReadingSteps.size();
    }

    public int getNumberOfReadingTracks()
    {
        return mReadingTracks[mOrientation.ordinal()].length;
    }

    public int getNumberOfTocSections()
    {
        return mTocSections[mOrientation.ordinal()].length;
    }

    /**
     * Scans every page in order and returns the first object whose "id" property matches, together
     * with its page index.
     */
    public PapyrusObject getObjectForIdentifier(String identifier)
    {
        for (int i = 0; i < getNumberOfPages(); i++) {
            Page sbmlPage = null;
            if (getImpl() != null) {
                sbmlPage = getImpl().getPageAt(i);
            }

            if (sbmlPage != null) {
                for (net.jalsavo.papyrus.sbml.Object sbmlObject : sbmlPage.getObjects()) {
                    if (identifier.equals(sbmlObject.getProps().get("id"))) {
                        return new PapyrusObject(sbmlObject, i);
                    }
                }
            }
        }

        return null;
    }

    public String[] getOrderedStyleNames()
    {
        return mOrderedStyleNames[mOrientation.ordinal()];
    }

    public Orientation getOrientation()
    {
        return mOrientation;
    }

    /**
     * For each orientation, sets bit 1 << ordinal when any of its candidate layout names is a key
     * in layouts. A dictionary holding only "landscape" gives mask 2, so only landscape is
     * supported.
     */
    protected int getOrientationMaskWithLayouts(HashMap<String, Object> layouts)
    {
        int mask = 0;

        for (int i=0; i<2; i++) {
            Orientation orientation = Orientation.values()[i];
            for (String layoutName : PapyrusBook.getLayoutNamesForOrientation(orientation)) {
                if (layouts.get(layoutName) != null) {
                    mask |= (1 << orientation.ordinal());
                    break;
                }
            }
        }

        return mask;
    }

    public PageDirection getPageDirection()
    {
        // A page direction of 1 means right-to-left.
        if (getImpl().getLayout().pageDirection == 1) {
            return PageDirection.RIGHT_TO_LEFT;
        }
        else {
            return PageDirection.LEFT_TO_RIGHT;
        }
    }

    public PapyrusImage getPageImageNamed(String name)
    {
        return getResourceLoader().loadImageNamed(name);
    }

    /**
     * Offsets the book cannot place give Integer.MAX_VALUE - 1 instead of a negative index.
     */
    public int getPageIndexForLocation(long location)
    {
        int pageIndex = getImpl().convertOffsetToPageIndex(location);
        if (pageIndex < 0) {
            pageIndex = Integer.MAX_VALUE - 1;
        }
        return pageIndex;
    }

    public Side getPageMargin()
    {
        float top = getImpl().getLayout().pageMarginTop;
        float right = getImpl().getLayout().pageMarginRight;
        float bottom = getImpl().getLayout().pageMarginBottom;
        float left = getImpl().getLayout().pageMarginLeft;

        return new Side(top, right, bottom, left);
    }

    public Size getPageSize()
    {
        float width = getImpl().getLayout().pageWidth;
        float height = getImpl().getLayout().pageHeight;

        return new Size(width, height);
    }

    /**
     * Uses the first box that yields text. A text box gives its first 60 characters, newlines
     * included in that count, with newlines then turned into spaces and surrounding whitespace
     * trimmed. An object box gives its "alt" property when present, otherwise the scan continues;
     * with no such box the result is "".
     */
    public String getPreviewTextForPageAtIndex(int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        for (int i=0, n=(sbmlPage != null) ? sbmlPage.getBoxCount() : 0; i<n; i++) {
            Box box = sbmlPage.getBoxAt(i);
            if (box instanceof TextBox) {
                String text = ((TextBox) box).getText();
                text = text.substring(0, Math.min(text.length(), 60));
                text = text.replace("\n", " ");
                return BKString.getStringByTrimmingWhitespaces(text);
            }
            else if (box instanceof ObjectBox) {
                String alt = ((ObjectBox) box).getProperty("alt");
                if (alt != null) {
                    return alt;
                }
            }
        }

        return "";
    }

    /**
     * Reads at most 300 characters from the start of the range and trims surrounding whitespace.
     */
    public String getPreviewTextForRange(Range range)
    {
        Range trimmedRange = new Range(range.location, Math.min(range.length, 300));
        return getImpl().getText(trimmedRange.location, trimmedRange.length).trim();
    }

    public String getPublisher()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "publisher");
        }
        else {
            result = null;
        }
        return result;
    }

    public PapyrusQuestionMark getQuestionMarkForIdentifier(String identifier)
    {
        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusQuestionMark) {
                PapyrusQuestionMark questionMark = (PapyrusQuestionMark) mark;
                if (questionMark.getIdentifier().equals(identifier)) {
                    return questionMark;
                }
            }
        }
        return null;
    }

    public ArrayList<PapyrusQuestionMark> getQuestionMarksForExamSection(PapyrusExamSection section)
    {
        ArrayList<PapyrusQuestionMark> result = new ArrayList<PapyrusQuestionMark>();

        for (PapyrusMark mark : mMarks) {
            if (mark instanceof PapyrusQuestionMark && section.containsLocation(mark.getLocation())) {
                result.add((PapyrusQuestionMark) mark);
            }
        }

        return result;
    }

    public PapyrusReadingStep getReadingStepContainsLocation(long location)
    {
        Collection<PapyrusReadingStep> steps = mReadingSteps.values();
        for (PapyrusReadingStep step : steps) {
            if (step.containsLocation(location)) {
                return step;
            }
        }
        return null;
    }

    public PapyrusReadingStep getReadingStepForIdentifier(String identifier)
    {
        return mReadingSteps.get(identifier);
    }

    public HashMap<String, PapyrusReadingStep> getReadingSteps()
    {
        return new HashMap<String, PapyrusReadingStep>(mReadingSteps);
    }

    public PapyrusReadingTrack getReadingTrackAtIndex(int index)
    {
        Section section = mReadingTracks[mOrientation.ordinal()][index];
        return new PapyrusReadingTrack(section);
    }

    public PapyrusReadingTrack getReadingTrackForIdentifier(String identifier)
    {
        Section readingTracks[] = mReadingTracks[mOrientation.ordinal()];
        for (Section s : readingTracks) {
            if (s.getProperty("reading-track").equals(identifier)) {
                return new PapyrusReadingTrack(s);
            }
        }
        return null;
    }

    /**
     * Defaults to 0 when the defaults file has no entry.
     */
    public int getRecentHighlightColorIndex()
    {
        return BKHashMap.getNumberForKey(mDefaults, "RecentHighlightColorIndex", new Integer(0)).intValue();
    }

    /**
     * For an episode, returns the location stored under "EpisodeLocations" or else the episode's
     * start; without an episode, returns "RecentLocation" or 0.
     */
    public long getRecentLocationForEpisode(String identifier)
    {
        long result;

        if (identifier != null) {
            HashMap locations = BKHashMap.getDictionaryForKey(mDefaults, "EpisodeLocations");
            Number number = (locations != null) ? BKHashMap.getNumberForKey(locations, identifier) : null;
            result = (number != null) ? number.longValue() : getDefaultLocationForEpisode(identifier);
        }
        else {
            result = (BKHashMap.getNumberForKey(mDefaults, "RecentLocation") != null) ? BKHashMap.getNumberForKey(mDefaults, "RecentLocation").longValue() : 0L;
        }

        return result;
    }

    /**
     * Created lazily; loadBookInfo and resetResourceLoader clear it so the next call builds a
     * loader for the current book source.
     */
    public PapyrusResourceLoader getResourceLoader()
    {
        if (mResourceLoader == null) {
            mResourceLoader = new PapyrusBookResourceLoader(this);
        }
        return mResourceLoader;
    }

    /**
     * Unless a path was given to the constructor, the resources live in
     * <documents>/Books/<identifier>, created on demand.
     */
    public String getResourcePath()
    {
        if (mResourcePath == null) {
            mResourcePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "Books");
            mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, mIdentifier);
            if (!BKFileManager.directoryExistsAtPath(mResourcePath)) {
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
            }
        }
        return mResourcePath;
    }

    public String getResourcePathWithName(String name)
    {
        return getResourceLoader().getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String directory)
    {
        return getResourceLoader().getResourcePathWithName(name, directory);
    }

    public PapyrusReview getReview()
    {
        return mReview;
    }

    public String getSbmlVersion()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "sbml-version");
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Only two-sided layouts get a modifier. Left to right, page 0 is "verso" and page 1 "rector";
     * right to left shifts this by one, so page 1 is "verso". One-sided books give null.
     */
    public String getSideModifierForPageAtIndex(int pageIndex)
    {
        String sideModifier = null;

        if (isTwoSided()) {
            int leftOffset = (isReverseDirection()) ? 1 : 0;
            sideModifier = (pageIndex % 2 == leftOffset) ? "verso" : "rector";
        }

        return sideModifier;
    }

    public long getStorageSize()
    {
        return BKFileManager.getDirectorySizeAtPath(getResourcePath());
    }

    public String getStringForKey(String key)
    {
        return BKHashMap.getStringForKey(mDataDict, key);
    }

    public String getStringForKey(String key, String defaultValue)
    {
        return BKHashMap.getStringForKey(mDataDict, key, defaultValue);
    }

    /**
     * Returns the name of the style that defines the property at the point within the default
     * tolerance; getValueForPropertyAtPage runs the same query but returns the property value.
     */
    public String getStyleForPropertyAtPage(String name, Point point, int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        Style sbmlStyle = null;
        if (sbmlPage != null) {
            sbmlStyle = sbmlPage.queryStyleForProperty(name, point.x, point.y, BaseKit.getDefaultTolerance());
        }

        return (sbmlStyle != null) ? sbmlStyle.getName() : null;
    }

    /**
     * Looks only at the current orientation's style map, which is null before load and after
     * unload, giving null.
     */
    protected Style getStyleNamed(String name)
    {
        Map<String, Style> styleMap = mStyleMap[mOrientation.ordinal()];
        if (styleMap != null) {
            return styleMap.get(name);
        }
        else {
            return null;
        }
    }

    public String getTextInRange(Range range)
    {
        String text = null;
        if (getImpl() != null) {
            text = getImpl().getText(range.location, range.length);
        }
        return text;
    }

    public PapyrusImage getThumbnailImageForPageAtIndex(int pageIndex)
    {
        return null;
    }

    public PapyrusImage getThumbnailImageNamed(String name, Size size)
    {
        return getResourceLoader().loadThumbnailImageNamed(name, size);
    }

    public String getTitle()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "title");
        }
        else {
            result = null;
        }
        return result;
    }

    public String getTitleForPageAtIndex(int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        if (sbmlPage != null) {
            String title = sbmlPage.getProperty("title", 0);
            if (title != null) {
                return title;
            }
        }

        return "";
    }

    public PapyrusImage getTocImageNamed(String name)
    {
        name = BKString.getStringByAppendingPathComponent("TOC", name);
        return getResourceLoader().loadImageNamed(name);
    }

    public PapyrusTocSection getTocSectionAtIndex(int index)
    {
        Section section = mTocSections[mOrientation.ordinal()][index];
        return new PapyrusTocSection(section);
    }

    public PapyrusTocSection getTocSectionForIdentifier(String identifier)
    {
        Section tocSections[] = mTocSections[mOrientation.ordinal()];
        for (Section s : tocSections) {
            if (s.getProperty("toc").equals(identifier)) {
                return new PapyrusTocSection(s);
            }
        }
        return null;
    }

    /**
     * Sums the points of right answers only: marks worth 2 (right), 3 (wrong) and 5 (right) give
     * 7.
     */
    public int getTotalScoreForExamSection(PapyrusExamSection section)
    {
        int totalScore = 0;

        for (PapyrusInputMark mark : getInputMarksForExamSection(section)) {
            if (mark.isRightAnswer()) {
                totalScore += mark.getPoints();
            }
        }

        return totalScore;
    }

    public String getTurnEffect()
    {
        String turnEffect = BKHashMap.getStringForKey(mInfoDict, "turn-effect");
        if (turnEffect != null) {
            return turnEffect;
        }
        else {
            return null;
        }
    }

    public String getType()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "type");
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * The family is lowercased so lookups ignore case: "MyFont" with weight w and style s becomes
     * "myfont:w:s".
     */
    protected String getUniqueKeyWithFontFamily(String fontFamily, int fontWeight, int fontStyle)
    {
        return String.format("%s:%d:%d", fontFamily.toLowerCase(), fontWeight, fontStyle);
    }

    public String getValueForProperty(String name, String sectionName)
    {
        Style sbmlStyle = getStyleNamed(sectionName);
        return (sbmlStyle != null) ? sbmlStyle.getProperty(name) : null;
    }

    public String getValueForPropertyAtPage(String name, Point point, int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        Style sbmlStyle = null;
        if (sbmlPage != null) {
            sbmlStyle = sbmlPage.queryStyleForProperty(name, point.x, point.y, BaseKit.getDefaultTolerance());
        }

        return (sbmlStyle != null) ? sbmlStyle.getProperty(name) : null;
    }

    public String getValueForPropertyAtSection(String name, String identifier)
    {
        return getValueForPropertyAtSection(name, identifier, false);
    }

    /**
     * With deep set, asks the section for a deep property, otherwise only its own; null when the
     * id names no section or the property is absent.
     */
    public String getValueForPropertyAtSection(String name, String identifier, boolean deep)
    {
        ElementNode section = getImpl().getDocument().findSectionById(identifier);
        if (section != null) {
            String value = deep ? section.getDeepProperty(name) : section.getProperty(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getVersion()
    {
        String result;
        if (mInfoDict != null) {
            result = BKHashMap.getStringForKey(mInfoDict, "version");
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Any failure to open or parse, such as a missing file, gives null; temporary selects the
     * asset manager instead of the file system.
     */
    protected String getVersionForBookInfoAtPath(String path, boolean temporary)
    {
        try {
            InputStream stream = getStreamForBookInfoAtPath(path, temporary);
            BonValue value = BonParser.parse(stream);
            if (value != null && value.isMap() == true) {
                HashMap<String, Object> dictionary = (HashMap) value.toNative();
                return BKHashMap.getStringForKey(dictionary, "version");
            }
        }
        catch (Exception e) {
            // Nop.
        }

        return null;
    }

    public long getVolume()
    {
        return getImpl().getVolume();
    }

    /**
     * Returns the first word rect at the location; a location at or past the volume, or without a
     * word, gives the range (Integer.MAX_VALUE - 1, 0).
     */
    public Range getWordRangeForLocation(long location, int pageIndex)
    {
        if (location < getVolume()) {
            Page sbmlPage = null;
            if (getImpl() != null) {
                sbmlPage = getImpl().getPageAt(pageIndex);
            }

            if (sbmlPage != null) {
                TextRect sbmlWordRects[] = sbmlPage.getWordRects(location);
                if (sbmlWordRects != null) {
                    TextRect sbmlWordRect = sbmlWordRects[0];
                    return new Range(sbmlWordRect.location, sbmlWordRect.length);
                }
            }
        }

        return new Range(Integer.MAX_VALUE - 1, 0);
    }

    /**
     * mLoaded is tested first so the per-orientation array, null after cleanupSbmlData, is not
     * read while unloaded.
     */
    public boolean hasAudioTracks()
    {
        return (mLoaded && mAudioTracks[mOrientation.ordinal()].length > 0) ? true : false;
    }

    /**
     * Page indexes at or past the page count return false without scanning.
     */
    public boolean hasBookmarkInPageAtIndex(int pageIndex)
    {
        if (pageIndex < getNumberOfPages()) {
            for (PapyrusMark mark : mMarks) {
                if (mark instanceof PapyrusBookmark && pageAtIndexContainsLocation(pageIndex, mark.getLocation())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing key counts as having a cover; only "no" turns it off. isCopyable and isShareable
     * below use the same rule.
     */
    public boolean hasCover()
    {
        String result = BKHashMap.getStringForKey(mInfoDict, "has-cover");
        return (result == null || !result.equals("no"));
    }

    public boolean hasCoverImage()
    {
        // Checks the data Images directory for the cover file written by setCoverImage.
        String coverPath = getDataPathWithName(String.format("%s_cover.jpg", mIdentifier), "Images");
        return BKFileManager.fileExistsAtPath(coverPath);
    }

    public boolean hasEpisodeSections()
    {
        return (mLoaded && mEpisodeSections[mOrientation.ordinal()].length > 0) ? true : false;
    }

    public boolean hasReadingTracks()
    {
        return (mLoaded && mReadingTracks[mOrientation.ordinal()].length > 0) ? true : false;
    }

    public boolean hasTocSections()
    {
        return (mLoaded && mTocSections[mOrientation.ordinal()].length > 0) ? true : false;
    }

    /**
     * True when "content-type" is "audio" or the identifier's part before the first underscore is
     * "AU", so "AU_sample" counts even without the key. isComic, isStory and isWebtoon apply the
     * same rule with "CM", "ST" and "WT".
     */
    public boolean isAudio()
    {
        String value;
        if (mInfoDict != null) {
            value = BKHashMap.getStringForKey(mInfoDict, "content-type");
        }
        else {
            value = null;
        }

        if (value != null && value.equals("audio") == true) {
            return true;
        }

        String components[] = mIdentifier.split("_");
        String prefix = (components.length > 0) ? components[0] : null;

        return (prefix != null && prefix.equals("AU") == true);
    }

    /**
     * Only an explicit "yes" enables autosync.
     */
    public boolean isAutosync()
    {
        String autosync = BKHashMap.getStringForKey(mInfoDict, "autosync");
        return (autosync != null && autosync.equals("yes"));
    }

    public boolean isComic()
    {
        String value;
        if (mInfoDict != null) {
            value = BKHashMap.getStringForKey(mInfoDict, "content-type");
        }
        else {
            value = null;
        }

        if (value != null && value.equals("comic") == true) {
            return true;
        }

        String components[] = mIdentifier.split("_");
        String prefix = (components.length > 0) ? components[0] : null;

        return (prefix != null && prefix.equals("CM") == true);
    }

    public boolean isCopyable()
    {
        String copyable = BKHashMap.getStringForKey(mInfoDict, "copyable");
        return (copyable == null || !copyable.equals("no"));
    }

    public boolean isEmbedded()
    {
        return mEmbedded;
    }

    public boolean isLandscape()
    {
        return (mOrientation == Orientation.LANDSCAPE);
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public boolean isReverseDirection()
    {
        return (mLoaded && getPageDirection() == PageDirection.RIGHT_TO_LEFT);
    }

    /**
     * Both orientations must have compiled, which is only known after load().
     */
    public boolean isRotatable()
    {
        return (mImpl[0] != null && mImpl[1] != null);
    }

    /**
     * An explicit "yes" makes the book searchable; otherwise isComic() alone decides.
     */
    public boolean isSearchable()
    {
        String searchable = BKHashMap.getStringForKey(mInfoDict, "searchable");
        if (searchable != null && searchable.equals("yes")) {
            return true;
        }
        return (isComic() == false);
    }

    public boolean isShareable()
    {
        String shareable = BKHashMap.getStringForKey(mInfoDict, "shareable");
        return (shareable == null || !shareable.equals("no"));
    }

    /**
     * Defaults to true when the info dictionary or its key is missing.
     */
    public boolean isStandaloneEpisode()
    {
        if (mInfoDict != null) {
            return BKHashMap.getBoolForKey(mInfoDict, "standalone-episode", true);
        }
        return true;
    }

    public boolean isStory()
    {
        String value;
        if (mInfoDict != null) {
            value = BKHashMap.getStringForKey(mInfoDict, "content-type");
        }
        else {
            value = null;
        }

        if (value != null && value.equals("story") == true) {
            return true;
        }

        String components[] = mIdentifier.split("_");
        String prefix = (components.length > 0) ? components[0] : null;

        return (prefix != null && prefix.equals("ST") == true);
    }

    public boolean isTwoSided()
    {
        return (getImpl() != null) ? getImpl().getLayout().isTwoSided : false;
    }

    public boolean isWebtoon()
    {
        String value;
        if (mInfoDict != null) {
            value = BKHashMap.getStringForKey(mInfoDict, "content-type");
        }
        else {
            value = null;
        }

        if (value != null && value.equals("webtoon") == true) {
            return true;
        }

        String components[] = mIdentifier.split("_");
        String prefix = (components.length > 0) ? components[0] : null;

        return (prefix != null && prefix.equals("WT") == true);
    }

    /**
     * Returns false, leaving the book unloaded, when the fingerprint check fails or a supported
     * orientation fails to compile. The check runs only for managed books read from files:
     * book.bon must carry a "fingerprint" equal to one recomputed for this device. Each supported
     * orientation is then taken from the cache or compiled, and its documents, styles, sections
     * and sync blocks are stored in its slot before user state is loaded.
     */
    public boolean load()
    {
        Book sbmlBooks[] = mImpl;

        if (!mEmbedded && mManaged) {
            String fingerprint = BKHashMap.getStringForKey(mInfoDict, "fingerprint");
            if (fingerprint == null) {
                return false;
            }
            String productId = BKDevice.getCurrentDevice().getUniqueIdentifier();
            String currentFint = getFingerprintForInfoDict(mInfoDict, productId);
            if (!currentFint.equals(fingerprint)) {
                return false;
            }
        }

        // updateDeprecatedLayouts records "deprecated-layouts-updated" both in book.bon and in
        // mInfoDict.
        if (!BKHashMap.getBoolForKey(mInfoDict, "deprecated-layouts-updated")) {
            updateDeprecatedLayouts();
        }

        // The setting defaults to true when absent.
        boolean usesCache = PapyrusSettings.getSharedSettings().getBoolValueAtPath("Book/usesCache", true);

        for (int i=0; i<2; i++) {
            Orientation orientation = Orientation.values()[i];

            // supportsOrientation still reads mOrientationMask here because mLoaded stays false
            // until the end of this method.
            if (!supportsOrientation(orientation)) {
                continue;
            }

            if (usesCache) {
                sbmlBooks[i] = loadCacheForOrientation(orientation);
                if (sbmlBooks[i] != null) {
                    Log.d("PapyrusBook", "\tcache loaded");
                }
                else {
                    Log.d("PapyrusBook", "\tcache loading failed");
                }
            }

            if (sbmlBooks[i] == null) {
                Log.d("PapyrusBook", "\tCompiling impl...");
                sbmlBooks[i] = PapyrusCompiler.compileBook(this, orientation);
                if (sbmlBooks[i] != null) {
                    Log.d("PapyrusBook", "\tcompilation successful.");
                }
                else {
                    Log.d("PapyrusBook", "\tcompilation failed.");
                }
            }

            // One failed orientation clears all slots, including one compiled earlier in this
            // loop.
            if (sbmlBooks[i] == null) {
                cleanupSbmlData();
                cleanupFontFactory();
                return false;
            }

            // Each "<name>-files" key lists source files for an extra document named by stripping
            // the six-character suffix, so "glossary-files" becomes "glossary"; a document that
            // fails to parse is skipped.
            Set<String> infoDictKeys = mInfoDict.keySet();
            for (String key : infoDictKeys) {
                if (key.endsWith("-files")) {
                    ArrayList fileNames = BKHashMap.getSafeArrayForKey(mInfoDict, key);
                    String documentName = key.substring(0, key.length() - 6);
                    Document document = PapyrusCompiler.parseDocument((String[])fileNames.toArray(new String[]{}), this, orientation);
                    if (document != null) {
                        HashMap<String, Document> documentMap = mDocumentMap[i];
                        if (documentMap == null) {
                            mDocumentMap[i] = new HashMap<String, Document>();
                            documentMap = mDocumentMap[i];
                        }
                        documentMap.put(documentName, document);
                    }
                }
            }

            // mImpl and sbmlBooks are the same array, so these reads see the book just stored.
            mOrderedStyleNames[i] = mImpl[i].getDocument().getOrderedStyleNames();
            mStyleMap[i] = mImpl[i].getDocument().getStyleMap();
            mTocSections[i] = ArrayUtils.safeArray(mImpl[i].getTocSections(), new Section[0]);
            mEpisodeSections[i] = ArrayUtils.safeArray(mImpl[i].getEpisodeSections(), new Section[0]);
            mReadingTracks[i] = ArrayUtils.safeArray(mImpl[i].getReadingTrackSections(), new Section[0]);
            mAudioTracks[i] = ArrayUtils.safeArray(mImpl[i].getAudioTrackSections(), new Section[0]);
            mExamSections[i] = ArrayUtils.safeArray(mImpl[i].getExamSections(), new Section[0]);
            mMediaSyncBlocks[i] = buildMediaSyncBlocksWithStyleNames(mOrderedStyleNames[i], mStyleMap[i]);
        }

        if (usesCache) {
            Log.d("PapyrusBook", "Caching impl(s)...");
            for (int i=0; i<2; i++) {
                Orientation orientation = Orientation.values()[i];
                Book book = sbmlBooks[i];
                if (book != null) {
                    writeCacheForOrientation(book, orientation);
                }
            }
            Log.d("PapyrusBook", "Done.");
        }

        // Reading steps and exam scores must be loaded before the update methods merge them with
        // the tracks and sections stored above.
        loadMarks();
        loadData();
        loadReadingSteps();
        updateReadingSteps();
        loadExamScores();
        updateExamScores();

        // Set last so supportsOrientation and the hasXxx methods switch to compiled data only once
        // every slot is filled.
        mLoaded = true;
        return true;
    }

    /**
     * For a readable dictionary, stores it, derives the orientation mask (falling back to
     * landscape when portrait has no layout), and marks the book unmanaged when "p-code" is
     * absent. The book is flagged embedded when the stream came from the assets rather than a
     * file. Exceptions are swallowed, so a book with no readable book.bon keeps its previous
     * state.
     */
    protected void loadBookInfo()
    {
        try {
            InputStream stream = getStreamForBookInfo();
            BonValue value = BonParser.parse(stream);
            if (value != null && value.isMap() == true) {
                mInfoDict = (HashMap) value.toNative();
                HashMap<String, Object> layouts = BKHashMap.getDictionaryForKey(mInfoDict, "layouts");
                mOrientationMask = getOrientationMaskWithLayouts(layouts);
                if (!supportsOrientation(Orientation.PORTRAIT)) {
                    mOrientation = Orientation.LANDSCAPE;
                }

                Object pCode = mInfoDict.get("p-code");
                if (pCode == null) {
                    mManaged = false;
                }

                mEmbedded = (!(stream instanceof FileInputStream));
                // Dropping the loader makes the next getResourceLoader build one for the source
                // just chosen.
                mResourceLoader = null;
            }
            stream.close();
        }
        catch (Exception e) {
            // Nop.
        }
    }

    protected Book loadCacheForOrientation(Orientation orientation)
    {
        // No cache is read; the book is always compiled.
        getFilePathForCacheWithOrientation(orientation);
        return null;
    }

    /**
     * Chooses between the copy in the resource directory and the bundled asset: the file wins when
     * it has a version and the asset has none or one that is not newer. Resource "1.2" with asset
     * "1.3" opens the asset, while asset "1.2" opens the file. When the file has no readable
     * version the asset is opened, which throws if it does not exist.
     */
    protected InputStream getStreamForBookInfo()
            throws IOException
    {
        String path = BKString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
        String version1 = getVersionForBookInfoAtPath(path, false);

        String path2 = BKString.getStringByAppendingPathComponent(getAssetPath(), "book.bon");
        String version2 = getVersionForBookInfoAtPath(path2, true);

        if (version1 != null && (version2 == null || BKString.compareVersion(version2, version1) <= 0)) {
            return new FileInputStream(new File(path));
        }
        else {
            return BaseKit.getAssetManager().open(path2);
        }
    }

    protected InputStream getStreamForBookInfoAtPath(String path, boolean temporary)
            throws IOException
    {
        InputStream stream;

        if (temporary) {
            stream = BaseKit.getAssetManager().open(path);
        }
        else {
            stream = new FileInputStream(new File(path));
        }

        return stream;
    }

    /**
     * Reads each dictionary in the "fonts" array that has both "font-family" and "src". Bold puts
     * WEIGHT_BOLD in the weight slot and italic then overwrites it with STYLE_ITALIC, so a bold
     * italic entry is stored as italic only. The style is stored as 0 for every entry, and
     * non-dictionary entries are skipped.
     */
    protected HashMap<String, PapyrusFontFace> loadCustomFontFaces()
    {
        ArrayList<HashMap> fonts = BKHashMap.getSafeArrayForKey(mInfoDict, "fonts");
        HashMap<String, PapyrusFontFace> result = new HashMap<String, PapyrusFontFace>();

        for (Object font : fonts) {
            if (!(font instanceof HashMap)) {
                continue;
            }

            HashMap<String, Object> fontProps = (HashMap) font;
            String fontFamily = BKHashMap.getStringForKey(fontProps, "font-family");
            String src = BKHashMap.getStringForKey(fontProps, "src");
            if (fontFamily != null && src != null) {
                int fontWeight = Font.WEIGHT_NORMAL;
                if (BKHashMap.isEqualForKey(fontProps, "font-weight", "bold")) {
                    fontWeight = Font.WEIGHT_BOLD;
                }
                if (BKHashMap.isEqualForKey(fontProps, "font-style", "italic")) {
                    fontWeight = Font.STYLE_ITALIC;
                }
                PapyrusFontFace fontFace = new PapyrusFontFace(fontFamily, fontWeight, 0, src);
                String key = getUniqueKeyWithFontFamily(fontFamily, fontWeight, 0);
                result.put(key, fontFace);
            }
        }

        return result;
    }

    /**
     * Copies the file's entries into a fresh map and clears the altered flag; the dictionary read
     * from the file must be non-null, as it is iterated directly.
     */
    protected void loadData()
    {
        HashMap<String, Object> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForData());
        mDataDict = new HashMap<String, Object>();

        for (String key : dictionary.keySet()) {
            mDataDict.put(key, dictionary.get(key));
        }

        mDataAltered = false;
    }

    protected void loadDefaults()
    {
        HashMap<String, Object> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForDefaults());
        mDefaults = new HashMap<String, Object>();

        for (String key : dictionary.keySet()) {
            mDefaults.put(key, dictionary.get(key));
        }
    }

    /**
     * Each entry maps an exam section id to "scored", "totalPoints" and "totalScore", the keys
     * saveExamScores writes.
     */
    protected void loadExamScores()
    {
        HashMap<String, HashMap<String, Object>> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForExamScores());
        mExamScores = new HashMap<String, PapyrusExamScore>();

        for (String key : dictionary.keySet()) {
            HashMap<String, Object> item = BKHashMap.getDictionaryForKey(dictionary, key);

            PapyrusExamScore score = new PapyrusExamScore(key);
            score.setScored(BKHashMap.getBoolForKey(item, "scored"));
            score.setTotalPoints(BKHashMap.getNumberForKey(item, "totalPoints").intValue());
            score.setTotalScore(BKHashMap.getNumberForKey(item, "totalScore").intValue());
            mExamScores.put(key, score);
        }

        mExamScoresAltered = false;
    }

    /**
     * Rebuilds marks from the list in marks.xml; each entry needs a "type" that createMarkForType
     * recognises, and missing numbers default to 0. The keys read here must stay in step with
     * those saveMarks writes.
     */
    protected void loadMarks()
    {
        ArrayList<HashMap> data = BKArrayList.getArrayWithContentsOfFile(getFilePathForMarks());
        mMarks = new ArrayList<PapyrusMark>(data.size());

        for (HashMap atom : data) {
            String type = BKHashMap.getStringForKey(atom, "type");
            PapyrusMark mark = PapyrusBook.createMarkForType(type);
            mark.setLocation(BKHashMap.getNumberForKey(atom, "location", 0).longValue());
            mark.setLength(BKHashMap.getNumberForKey(atom, "length", 0).longValue());
            mark.setVolume(BKHashMap.getNumberForKey(atom, "volume", 0).longValue());
            mark.setMarkedTime(BKHashMap.getDateForKey(atom, "markedTime"));
            mark.setPreviewText(BKHashMap.getStringForKey(atom, "previewText"));
            mark.setSource(BKHashMap.getStringForKey(atom, "source"));

            if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                highlight.setColorIndex(BKHashMap.getNumberForKey(atom, "color", 0).intValue());
                highlight.setNoteText(BKHashMap.getStringForKey(atom, "noteText"));
            }

            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                inputMark.setStatesDict(BKHashMap.getDictionaryForKey(atom, "statesDict"));
                inputMark.setQuestion(BKHashMap.getStringForKey(atom, "question"));
                inputMark.setRightAnswer(BKHashMap.getBoolForKey(atom, "rightAnswer"));

                if (mark instanceof PapyrusObjectMark) {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark) mark;
                    objectMark.setIdentifier(BKHashMap.getStringForKey(atom, "id"));
                }
                if (mark instanceof PapyrusGroupMark) {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark) mark;
                    groupMark.setGroup(BKHashMap.getStringForKey(atom, "group"));
                }
            }

            if (mark instanceof PapyrusSectionMark) {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark) mark;
                sectionMark.setIdentifier(BKHashMap.getStringForKey(atom, "id"));
            }

            mMarks.add(mark);
        }

        mMarksAltered = false;
    }

    /**
     * A missing "source" defaults to "local"; "location", "length" and "position" are read without
     * defaults.
     */
    protected void loadReadingSteps()
    {
        HashMap<String, HashMap<String, Object>> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForReadingSteps());
        mReadingSteps = new HashMap<String, PapyrusReadingStep>(dictionary.size());

        for (String key : dictionary.keySet()) {
            HashMap<String, Object> item = dictionary.get(key);

            PapyrusReadingStep readingStep = new PapyrusReadingStep(key);
            readingStep.setLocation(BKHashMap.getNumberForKey(item, "location").longValue());
            readingStep.setLength(BKHashMap.getNumberForKey(item, "length").longValue());
            readingStep.setPosition(BKHashMap.getNumberForKey(item, "position").longValue());
            readingStep.setSource(BKHashMap.getStringForKey(item, "source", "local"));
            mReadingSteps.put(key, readingStep);
        }

        mReadingStepsAltered = false;
    }

    /**
     * An empty or missing review.xml leaves mReview null.
     */
    protected void loadReview()
    {
        HashMap<String, Object> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForReview());
        mReview = null;

        if (dictionary.size() > 0) {
            PapyrusReview review = new PapyrusReview();
            review.setText(BKHashMap.getStringForKey(dictionary, "text"));
            review.setUpdatedDate(BKHashMap.getDateForKey(dictionary, "updatedDate"));
            review.setSource(BKHashMap.getStringForKey(dictionary, "source"));
            mReview = review;
        }

        mReviewAltered = false;
    }

    protected String makeCacheSignature()
    {
        String systemVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appVersion = BaseKit.getAppVersion();
        String bookVersion = getVersion();
        return String.format("%s:%s:%s", systemVersion, appVersion, bookVersion);
    }

    /**
     * False when the page does not exist or the book is not loaded.
     */
    public boolean pageAtIndexContainsLocation(int pageIndex, long location)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }
        return (sbmlPage != null) ? sbmlPage.containsLocation(location) : false;
    }

    public boolean pageAtIndexIntersectsWithRange(int pageIndex, Range range)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }
        return (sbmlPage != null) ? sbmlPage.intersectsWithRange(range.location, range.length) : false;
    }

    public boolean pageAtIndexUsesVerticalWritingAtLocation(int pageIndex, long location)
    {
        if (getImpl() != null) {
            getImpl().getPageAt(pageIndex);
        }

        return false;
    }

    /**
     * BaseKit.NotFound when the book is not loaded or the id names no section.
     */
    public long queryLocationAtSection(String identifier)
    {
        long location = BaseKit.NotFound;

        Node section = null;
        if (getImpl() != null) {
            section = getImpl().getDocument().findSectionById(identifier);
        }

        if (section != null) {
            location = section.getOffset();
        }

        return location;
    }

    /**
     * The page reports -1 for a miss, which becomes BaseKit.NotFound.
     */
    public long queryLocationWithPointAtPage(Point point, int pageIndex)
    {
        long location = BaseKit.NotFound;

        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        if (sbmlPage != null)
        {
            long result = sbmlPage.queryLocationForPoint(point.x, point.y, BaseKit.getDefaultTolerance());
            if (result != -1) {
                location = result;
            }
        }

        return location;
    }

    /**
     * Measures a one-character range and returns its first rect, or an empty rect at the origin
     * when none is found.
     */
    public Rect queryRectForLocation(long location, int pageIndex)
    {
        ArrayList<Rect> rects = queryRectsForRange(new Range(location, 1), pageIndex);
        if (rects != null && rects.size() > 0) {
            return rects.get(0);
        }
        else {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * Returns null rather than an empty list when the page is missing or the range has no rects on
     * it.
     */
    public ArrayList<Rect> queryRectsForRange(Range range, int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        if (sbmlPage != null) {
            TextRect sbmlTextRects[] = sbmlPage.getTextRects(range.location, range.length);
            if (sbmlTextRects.length > 0) {
                ArrayList<Rect> result = new ArrayList<Rect>(sbmlTextRects.length);
                for (int i=0; i<sbmlTextRects.length; i++) {
                    TextRect sbmlTextRect = sbmlTextRects[i];
                    Rect rect = new Rect(sbmlTextRect.x, sbmlTextRect.y, sbmlTextRect.width, sbmlTextRect.height);
                    result.add(rect);
                }
                return result;
            }
        }

        return null;
    }

    public ArrayList<TextRect> queryTextRectsForRange(Range range, int pageIndex)
    {
        Page sbmlPage = null;
        if (getImpl() != null) {
            sbmlPage = getImpl().getPageAt(pageIndex);
        }

        if (sbmlPage != null) {
            TextRect sbmlTextRects[] = sbmlPage.getTextRects(range.location, range.length);
            if (sbmlTextRects.length > 0) {
                ArrayList<TextRect> result = new ArrayList<TextRect>(sbmlTextRects.length);
                for (int i=0; i<sbmlTextRects.length; i++) {
                    TextRect sbmlTextRect = sbmlTextRects[i];
                    result.add(sbmlTextRect);
                }
                return result;
            }
        }

        return null;
    }

    /**
     * The paths are recomputed from mIdentifier on next access, recreating missing directories; a
     * resource path passed to the constructor is replaced by the derived one.
     */
    public void refreshPaths()
    {
        mResourcePath = null;
        mDataPath = null;
        mCachePath = null;
        mAssetPath = null;
    }

    /**
     * Saves and unloads a loaded book, adopts the shared font scale, and loads again; the font
     * scale is part of the cache file name, so a new cache file is addressed. Returns the result
     * of load().
     */
    public boolean reloadWithSettings()
    {
        PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();

        if (isLoaded()) {
            synchronize();
            unload();
        }

        mFontScale = settings.getFontScale();
        cleanupSbmlData();
        cleanupFontFactory();

        return load();
    }

    public void removeAllMarks()
    {
        mMarks.clear();
        mMarksAltered = true;
    }

    /**
     * Collects matches first and removes them afterwards, because removing from mMarks inside the
     * for-each loop would throw ConcurrentModificationException.
     */
    public void removeBookmarksInPageAtIndex(int pageIndex)
    {
        if (pageIndex < getNumberOfPages()) {
            ArrayList<PapyrusMark> toBeDeleted = new ArrayList<PapyrusMark>();

            for (PapyrusMark mark : mMarks) {
                if (mark instanceof PapyrusBookmark && pageAtIndexContainsLocation(pageIndex, mark.getLocation())) {
                    toBeDeleted.add(mark);
                }
            }

            if (toBeDeleted.size() > 0) {
                mMarks.removeAll(toBeDeleted);
                mMarksAltered = true;
            }
        }
    }

    /**
     * Removes every highlight that overlaps the range even partly; the flag is set even when none
     * matched.
     */
    public void removeHighlightsIntersectWithRange(Range range)
    {
        ArrayList<PapyrusHighlight> toBeDeleted = getHighlightsIntersectWithRange(range);
        mMarks.removeAll(toBeDeleted);
        mMarksAltered = true;
    }

    /**
     * Removes every input mark starting inside the section; the flag is set even when none
     * matched.
     */
    public void removeInputMarksForExamSection(PapyrusExamSection section)
    {
        ArrayList<PapyrusInputMark> toBeDeleted = getInputMarksForExamSection(section);
        mMarks.removeAll(toBeDeleted);
        mMarksAltered = true;
    }

    /**
     * The contains check means the flag is set only when a mark equal to the argument is actually
     * removed.
     */
    public void removeMark(PapyrusMark mark)
    {
        if (mMarks.contains(mark)) {
            mMarks.remove(mark);
            mMarksAltered = true;
        }
    }

    public void removeObjectForKey(String key)
    {
        mDataDict.remove(key);
        mDataAltered = true;
    }

    /**
     * Changes only the in-memory style of the current orientation.
     */
    public void removeProperty(String name, String sectionName)
    {
        Style sbmlStyle = getStyleNamed(sectionName);
        if (sbmlStyle != null) {
            sbmlStyle.removeProperty(name);
        }
    }

    public void removeQuestionMarksForExamSection(PapyrusExamSection section)
    {
        ArrayList<PapyrusQuestionMark> toBeDeleted = getQuestionMarksForExamSection(section);
        mMarks.removeAll(toBeDeleted);
        mMarksAltered = true;
    }

    /**
     * For managed file-based books, rewrites book.bon with a fingerprint for this device so load()
     * accepts it again, then rereads the info dictionary.
     */
    public void repair()
    {
        if (!mEmbedded && mManaged) {
            saveFingerprintToBookInfo();
        }
        loadBookInfo();
    }

    /**
     * Clears the old loader's cache before dropping it; getResourceLoader builds a new one on
     * demand.
     */
    public void resetResourceLoader()
    {
        if (mResourceLoader != null) {
            mResourceLoader.clearCache();
        }
        mResourceLoader = null;
    }

    protected void saveData()
    {
        BKHashMap.writeDictionaryToFile(mDataDict, getFilePathForData());
        mDataAltered = false;
    }

    protected void saveDefaults()
    {
        BKHashMap.writeDictionaryToFile(mDefaults, getFilePathForDefaults());
    }

    /**
     * Writes each score under its identifier with the keys loadExamScores reads back.
     */
    protected void saveExamScores()
    {
        HashMap<String, Object> dictionary = new HashMap<String, Object>(mExamScores.size());

        Collection<PapyrusExamScore> scores = mExamScores.values();
        for (PapyrusExamScore score : scores) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("scored", score.isScored());
            item.put("totalPoints", score.getTotalPoints());
            item.put("totalScore", score.getTotalScore());
            dictionary.put(score.getIdentifier(), item);
        }

        BKHashMap.writeDictionaryToFile(dictionary, getFilePathForExamScores());
        mExamScoresAltered = false;
    }

    /**
     * Re-reads book.bon from the source getStreamForBookInfo picks, adds the fingerprint for this
     * device, and writes the result as JSON to book.bon in the resource directory. The written
     * copy carries the same version, so later calls to getStreamForBookInfo prefer it over the
     * asset. Failures are ignored.
     */
    protected void saveFingerprintToBookInfo()
    {
        try {
            InputStream stream = getStreamForBookInfo();
            BonValue value = BonParser.parse(stream);
            if (value != null && value.isMap() == true) {
                HashMap<String, Object> infoDict = (HashMap) value.toNative();
                String productId = BKDevice.getCurrentDevice().getUniqueIdentifier();
                String fingerprint = getFingerprintForInfoDict(infoDict, productId);
                infoDict.put("fingerprint", fingerprint);
                String filePath = getFilePathForBookInfo();
                String formatString = BKJsonWriter.stringWithDict(infoDict);
                BKString.writeStringToFile(formatString, filePath);
            }
            stream.close();
        }
        catch (Exception e) {
            // Nop.
        }
    }

    /**
     * Serialises marks in list order with the keys loadMarks expects; object marks and section
     * marks both store their identifier under "id".
     */
    protected void saveMarks()
    {
        ArrayList<HashMap<String, Object>> dictionaries = new ArrayList<HashMap<String, Object>>();

        for (PapyrusMark mark : mMarks) {
            HashMap<String, Object> dictionary = new HashMap<String, Object>();
            dictionary.put("type", mark.getType());
            dictionary.put("location", mark.getLocation());
            dictionary.put("length", mark.getLength());
            dictionary.put("volume", mark.getVolume());
            dictionary.put("markedTime", mark.getMarkedTime());
            dictionary.put("previewText", mark.getPreviewText());
            dictionary.put("source", mark.getSource());

            if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                dictionary.put("color", highlight.getColorIndex());
                dictionary.put("noteText", highlight.getNoteText());
            }

            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                dictionary.put("statesDict", inputMark.getStatesDict());
                dictionary.put("question", inputMark.getQuestion());
                dictionary.put("rightAnswer", inputMark.isRightAnswer());

                if (mark instanceof PapyrusObjectMark) {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark) mark;
                    dictionary.put("id", objectMark.getIdentifier());
                }
                if (mark instanceof PapyrusGroupMark) {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark) mark;
                    dictionary.put("group", groupMark.getGroup());
                }
            }

            if (mark instanceof PapyrusSectionMark) {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark) mark;
                dictionary.put("id", sectionMark.getIdentifier());
            }

            dictionaries.add(dictionary);
        }

        BKArrayList.writeArrayToFile(new ArrayList<HashMap<String, Object>>(dictionaries), getFilePathForMarks());
        mMarksAltered = false;
    }

    protected void saveReadingSteps()
    {
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        Collection<PapyrusReadingStep> steps = mReadingSteps.values();
        for (PapyrusReadingStep step : steps) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("location", step.getLocation());
            item.put("length", step.getLength());
            item.put("position", step.getPosition());
            item.put("source", step.getSource());
            dictionary.put(step.getIdentifier(), item);
        }

        BKHashMap.writeDictionaryToFile(dictionary, getFilePathForReadingSteps());
        mReadingStepsAltered = false;
    }

    protected void saveReview()
    {
        if (mReview != null) {
            HashMap<String, Object> dictionary = new HashMap<String, Object>();
            dictionary.put("text", mReview.getText());
            dictionary.put("updatedDate", mReview.getUpdatedDate());
            dictionary.put("source", mReview.getSource());
            BKHashMap.writeDictionaryToFile(dictionary, getFilePathForReview());
        }

        mReviewAltered = false;
    }

    public long searchText(String text)
    {
        return searchText(text, 0L);
    }

    /**
     * Delegates to the compiled book for the current orientation, starting at the given location.
     */
    public long searchText(String text, long location)
    {
        return getImpl().searchText(text, location);
    }

    /**
     * An existing bookmark at exactly this location only gets its marked time refreshed; otherwise
     * a zero-length bookmark with its page's preview text is inserted in sorted position.
     */
    public void setBookmarkAtLocation(long location)
    {
        PapyrusMark bookmark = getBookmarkAtLocation(location);
        if (bookmark == null) {
            int pageIndex = getPageIndexForLocation(location);
            String previewText = getPreviewTextForPageAtIndex(pageIndex);

            PapyrusBookmark mark = new PapyrusBookmark();
            mark.setLocation(location);
            mark.setLength(0);
            mark.setVolume(getVolume());
            mark.setPreviewText(previewText);
            mark.setSource("local");
            mMarks.add(mark);
            Collections.sort(mMarks, PapyrusMark.getComparator());

            bookmark = mark;
        }

        bookmark.setMarkedTime(new Date());
        mMarksAltered = true;
    }

    /**
     * Writes the bitmap as JPEG to "<identifier>_cover.jpg" in the data Images directory; the
     * image's drawable must be a BitmapDrawable or the cast throws.
     */
    public void setCoverImage(PapyrusImage coverImage)
    {
        String coverPath = getDataPathWithName(String.format("%s_cover.jpg", mIdentifier), "Images");
        Bitmap bitmap = ((BitmapDrawable) coverImage.getDrawable()).getBitmap();
        if (bitmap != null) {
            ImageUtils.writeImageToFile(bitmap, coverPath, Bitmap.CompressFormat.JPEG);
        }
    }

    /**
     * Copies the map, so later changes to the caller's map do not reach the book.
     */
    public void setExamScores(HashMap<String, PapyrusExamScore> examScores)
    {
        mExamScores = new HashMap<String, PapyrusExamScore>(examScores);
        mExamScoresAltered = true;
    }

    public void setExamScoresAltered()
    {
        mExamScoresAltered = true;
    }

    public void setFontScale(float fontScale)
    {
        mFontScale = fontScale;
    }

    /**
     * Copies the list without sorting it; the next insertion made by this class sorts it.
     */
    public void setMarks(ArrayList<PapyrusMark> marks)
    {
        mMarks = new ArrayList<PapyrusMark>(marks);
        mMarksAltered = true;
    }

    public void setMarksAltered()
    {
        mMarksAltered = true;
    }

    public void setObjectForKey(Object object, String key)
    {
        mDataDict.put(key, object);
        mDataAltered = true;
    }

    /**
     * Only changes which slot the accessors read; reading steps and exam scores keep the ranges
     * built for the orientation current during load.
     */
    public void setOrientation(Orientation orientation)
    {
        mOrientation = orientation;
    }

    public void setReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps)
    {
        mReadingSteps = new HashMap<String, PapyrusReadingStep>(readingSteps);
        mReadingStepsAltered = true;
    }

    public void setReadingStepsAltered()
    {
        mReadingStepsAltered = true;
    }

    /**
     * Defaults are written to disk on the next synchronize.
     */
    public void setRecentHighlightColorIndex(int value)
    {
        Integer recentHiglightColor = new Integer(value);
        mDefaults.put("RecentHighlightColorIndex", recentHiglightColor);
    }

    /**
     * With an episode, stores the location in the "EpisodeLocations" sub-dictionary, creating it
     * when absent; without one, under "RecentLocation".
     */
    public void setRecentLocationForEpisode(long location, String identifier)
    {
        Long recentLocation = new Long(location);

        if (identifier != null) {
            HashMap<String, Object> locations = BKHashMap.getDictionaryForKey(mDefaults, "EpisodeLocations");
            if (locations == null) {
                locations = new HashMap<String, Object>();
                mDefaults.put("EpisodeLocations", locations);
            }
            locations.put(identifier, recentLocation);
        }
        else {
            mDefaults.put("RecentLocation", recentLocation);
        }
    }

    public void setReview(PapyrusReview review)
    {
        mReview = review;
        mReviewAltered = true;
    }

    public void setValueForProperty(String name, String value, String sectionName)
    {
        Style sbmlStyle = getStyleNamed(sectionName);
        if (sbmlStyle != null) {
            sbmlStyle.setProperty(value, name);
        }
    }


    /**
     * Before load the answer comes from the layouts in book.bon; afterwards it comes from which
     * orientations actually compiled.
     */
    public boolean supportsOrientation(Orientation orientation)
    {
        if (mLoaded) {
            return mImpl[orientation.ordinal()] != null;
        }
        else {
            return ((1 << orientation.ordinal()) & mOrientationMask) != 0;
        }
    }

    /**
     * Defaults are written every time; every other store only while its altered flag is set.
     */
    public void synchronize()
    {
        saveDefaults();

        if (mDataAltered) {
            saveData();
        }
        if (mMarksAltered) {
            saveMarks();
        }
        if (mReviewAltered) {
            saveReview();
        }
        if (mReadingStepsAltered) {
            saveReadingSteps();
        }
        if (mExamScoresAltered) {
            saveExamScores();
        }
    }

    /**
     * Drops compiled data, font factories, loader, marks and the data dictionary without saving,
     * so changes need synchronize first, as reloadWithSettings does. Reading steps, exam scores
     * and mReview stay in memory.
     */
    public void unload()
    {
        cleanupSbmlData();
        cleanupFontFactory();
        mResourceLoader = null;
        mMarks = null;
        mDataDict = null;
        mLoaded = false;
    }

    /**
     * Each old device-specific layout present is replaced by a map with just its page-direction,
     * or by the string "default" when it has none. The dictionary is marked with
     * "deprecated-layouts-updated" = "yes", becomes mInfoDict, and is written to book.bon in the
     * resource directory. Exceptions are swallowed.
     */
    protected void updateDeprecatedLayouts()
    {
        try {
            InputStream stream = getStreamForBookInfo();
            BonValue value = BonParser.parse(stream);
            if (value != null && value.isMap() == true) {
                HashMap<String, Object> infoDict = (HashMap) value.toNative();

                HashMap<String, Object> layouts = BKHashMap.getDictionaryForKey(infoDict, "layouts");

                String layoutNames[] = {"iphone-portrait", "iphone-landscape", "ipad-portrait", "ipad-landscape"};
                for (String key : layoutNames) {
                    if (layouts.get(key) != null) {
                        final HashMap<String, Object> layout = BKHashMap.getDictionaryForKey(layouts, key);
                        if (layout.get("page-direction") != null) {
                            // The double-brace initializer creates an anonymous HashMap subclass
                            // holding only the page direction.
                            layouts.put(key, new HashMap<String, Object>() {{
                                put("page-direction", layout.get("page-direction"));
                            }});
                        }
                        else {
                            layouts.put(key, "default");
                        }
                    }
                }

                infoDict.put("deprecated-layouts-updated", "yes");
                mInfoDict = infoDict;

                String filePath = getFilePathForBookInfo();
                String formatString = BKJsonWriter.stringWithDict(infoDict);
                BKString.writeStringToFile(formatString, filePath);
            }

            stream.close();
        }
        catch (Exception e) {
            // Nop.
        }
    }

    /**
     * Marks an existing score as scored, with the section's total points and the sum for right
     * answers; the identifier must name both a score and an exam section.
     */
    public void updateExamScoreForIdentifier(String identifier)
    {
        PapyrusExamScore examScore = getExamScoreForIdentifier(identifier);
        if (examScore != null) {
            PapyrusExamSection examSection = getExamSectionForIdentifier(identifier);
            int totalScore = getTotalScoreForExamSection(examSection);

            examScore.setScored(true);
            examScore.setTotalPoints(examSection.getTotalPoints());
            examScore.setTotalScore(totalScore);
            mExamScoresAltered = true;
        }
    }

    /**
     * Rebuilds the map with one entry per exam section of the current orientation, reusing stored
     * scores by id and creating empty ones for new sections. Scores whose id no longer names a
     * section are dropped, and each kept score gets the section's current location and length.
     */
    protected void updateExamScores()
    {
        HashMap<String, PapyrusExamScore> examScores = new HashMap<String, PapyrusExamScore>(mExamScores);
        mExamScores = new HashMap<String, PapyrusExamScore>();

        for (Section examSection : mExamSections[mOrientation.ordinal()]) {
            PapyrusExamSection section = new PapyrusExamSection(examSection);
            PapyrusExamScore examScore = examScores.get(section.getIdentifier());
            if (examScore == null) {
                examScore = new PapyrusExamScore(section.getIdentifier());
            }
            examScore.setLocation(section.getLocation());
            examScore.setLength(section.getLength());
            mExamScores.put(section.getIdentifier(), examScore);
        }
    }

    /**
     * When several objects are passed and the current mark is not a group mark, any object mark is
     * replaced by a group mark for the object's group; with no mark at all, an object mark is
     * created. Each object's view state is then stored on the mark, and the answer counts as right
     * only if no view reports a wrong one.
     */
    public void updateInputMarkForObject(PapyrusObject object, ArrayList<PapyrusObject> objects)
    {
        PapyrusInputMark inputMark = getInputMarkForObject(object);
        if (objects.size() > 1 && !(inputMark instanceof PapyrusGroupMark)) {
            if (inputMark != null) {
                mMarks.remove(inputMark);
            }

            PapyrusGroupMark groupMark = new PapyrusGroupMark();
            groupMark.setGroup(object.getGroup());
            groupMark.setLocation(object.getLocation());
            groupMark.setLength(0);
            groupMark.setVolume(getVolume());
            groupMark.setMarkedTime(new Date());
            groupMark.setPreviewText("");
            groupMark.setSource("local");
            mMarks.add(groupMark);
            Collections.sort(mMarks, PapyrusMark.getComparator());
            inputMark = groupMark;
        }

        if (inputMark == null) {
            PapyrusObjectMark objectMark = new PapyrusObjectMark();
            objectMark.setIdentifier(object.getIdentifier());
            objectMark.setLocation(object.getLocation());
            objectMark.setLength(0);
            objectMark.setVolume(getVolume());
            objectMark.setMarkedTime(new Date());
            objectMark.setPreviewText("");
            objectMark.setSource("local");
            mMarks.add(objectMark);
            Collections.sort(mMarks, PapyrusMark.getComparator());
            inputMark = objectMark;
        }

        boolean rightAnswer = true;
        for (PapyrusObject inputObject : objects) {
            PapyrusObjectView view = (PapyrusObjectView) inputObject.getView();

            HashMap<String, Object> stateParams = view.getStateParams();
            if (stateParams != null) {
                inputMark.setStateParamsForIdentifier(stateParams, inputObject.getIdentifier());
            }
            if (view.isWrongAnswer()) {
                rightAnswer = false;
            }
        }

        inputMark.setQuestion(object.valueForProperty("question"));
        inputMark.setRightAnswer(rightAnswer);

        // Points are parsed only when the property is non-empty, so an empty value keeps the
        // mark's previous points.
        String points = object.valueForProperty("points");
        if (points.length() > 0) {
            inputMark.setPoints(BKString.getIntegerValue(points));
        }

        mMarksAltered = true;
    }

    /**
     * Same rebuild as updateExamScores, for reading tracks: a new step starts with its position at
     * the track start and source "local", while existing steps keep their position.
     */
    protected void updateReadingSteps()
    {
        HashMap<String, PapyrusReadingStep> readingSteps = new HashMap<String, PapyrusReadingStep>(mReadingSteps);
        mReadingSteps = new HashMap<String, PapyrusReadingStep>();

        for (Section readingTrack : mReadingTracks[mOrientation.ordinal()]) {
            PapyrusReadingTrack track = new PapyrusReadingTrack(readingTrack);
            PapyrusReadingStep readingStep = readingSteps.get(track.getIdentifier());

            if (readingStep == null) {
                readingStep = new PapyrusReadingStep(track.getIdentifier());
                readingStep.setPosition(track.getLocation());
                readingStep.setSource("local");
            }

            readingStep.setLocation(track.getLocation());
            readingStep.setLength(track.getLength());
            mReadingSteps.put(track.getIdentifier(), readingStep);
        }
    }

    /**
     * Unpacks the archive over the resource directory, re-fingerprints and rereads book.bon,
     * resets the resource loader, and deletes the cache directory.
     */
    public void updateWithZippedFile(String path)
    {
        ZipArchive.unzipFileAtPath(path, getResourcePath());
        saveFingerprintToBookInfo();
        loadBookInfo();
        resetResourceLoader();

        discardCaches();
    }

    protected void writeCacheForOrientation(Book book, Orientation orientation)
    {
        // No cache is written; only the path is computed.
        getFilePathForCacheWithOrientation(orientation);
    }
}
