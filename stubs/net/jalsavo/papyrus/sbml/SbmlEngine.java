/*
 * Stand-in for the native SBML engine (libsbml), which is not in the repository. The Java side
 * of the engine (Parser, Compiler, Book, Page, Section, Style, Node, ...) reaches it through
 * long handles, as it would reach native objects; the handles here index Java objects.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SbmlEngine {

    private SbmlEngine() {
    }

    /*
     * HANDLES
     */

    private static final HashMap<Long, java.lang.Object> sObjects = new HashMap<Long, java.lang.Object>();
    private static final IdentityHashMap<java.lang.Object, Long> sHandles = new IdentityHashMap<java.lang.Object, Long>();
    private static long sNextHandle = 1;

    static synchronized long handle(java.lang.Object object) {
        if (object == null) {
            return 0L;
        }
        Long handle = sHandles.get(object);
        if (handle == null) {
            handle = sNextHandle++;
            sHandles.put(object, handle);
            sObjects.put(handle, object);
        }
        return handle;
    }

    static synchronized java.lang.Object get(long handle) {
        return sObjects.get(handle);
    }

    static synchronized void dispose(long handle) {
        java.lang.Object object = sObjects.remove(handle);
        if (object != null) {
            sHandles.remove(object);
        }
    }

    /*
     * DOCUMENT MODEL
     */

    static final class ENode {
        ENode parent;
        EDocument document;
        String name;
        /** 's' section (element), 't' text, 'o' inline object (an element standing as one char). */
        char type;
        final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
        final HashMap<String, String> props = new HashMap<String, String>();
        final ArrayList<ENode> children = new ArrayList<ENode>();
        String text = "";
        /** Type of an object element (e.g. "sbml:image"), null for other nodes. */
        String objectType;
        final ArrayList<EStyle> styles = new ArrayList<EStyle>();
        long offset;
        long volume;

        boolean isSection() {
            return type == 's' && objectType == null;
        }
    }

    static final class EDocument {
        ENode root;
        final StringBuilder text = new StringBuilder();
        final LinkedHashMap<String, EStyle> styles = new LinkedHashMap<String, EStyle>();
        final LinkedHashMap<String, ArrayList<Long>> anchors = new LinkedHashMap<String, ArrayList<Long>>();
        final HashMap<String, ENode> ids = new HashMap<String, ENode>();
    }

    static final class EStyle {
        final String name;
        final LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();

        EStyle(String name) {
            this.name = name;
        }
    }

    static ENode node(long handle) {
        java.lang.Object object = get(handle);
        if (object instanceof EDocument) {
            return ((EDocument)object).root;
        }
        return (ENode)object;
    }

    static Node wrapNode(long handle) {
        ENode node = node(handle);
        if (node == null) {
            return null;
        } else if (node.parent == null) {
            return new Document(handle);
        } else if (node.type == 's') {
            return new Section(handle);
        } else if (node.type == 't') {
            return new TextNode(handle);
        }
        return new ElementNode(handle);
    }

    /*
     * NODE
     */

    static long nodeGetDocument(long handle) {
        ENode node = node(handle);
        return (node != null) ? handle(node.document.root) : 0L;
    }

    static long nodeGetOffset(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.offset : 0L;
    }

    static long nodeGetParent(long handle) {
        ENode node = node(handle);
        return (node != null && node.parent != null) ? handle(node.parent) : 0L;
    }

    static long nodeGetVolume(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.volume : 0L;
    }

    static String nodeGetName(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.name : null;
    }

    static String nodeGetProperty(long handle, String name) {
        ENode node = node(handle);
        return (node != null) ? node.props.get(name) : null;
    }

    static String nodeGetDeepProperty(long handle, String name) {
        for (ENode node = node(handle); node != null; node = node.parent) {
            String value = node.props.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static String nodeGetText(long handle) {
        ENode node = node(handle);
        if (node == null) {
            return null;
        }
        return node.document.text.substring((int)node.offset, (int)(node.offset + node.volume));
    }

    /*
     * DOCUMENT
     */

    private static EDocument document(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.document : null;
    }

    static long documentFindSectionById(long handle, String identifier) {
        EDocument document = document(handle);
        if (document == null || identifier == null) {
            return 0L;
        }
        return handle(document.ids.get(identifier));
    }

    static long documentFindSectionForKey(long handle, String family, String identifier) {
        EDocument document = document(handle);
        if (document == null || identifier == null) {
            return 0L;
        }
        return handle(findSectionForKey(document.root, family, identifier));
    }

    private static ENode findSectionForKey(ENode node, String family, String identifier) {
        if (node.isSection() && identifier.equals(node.props.get(family))) {
            return node;
        }
        for (ENode child : node.children) {
            ENode found = findSectionForKey(child, family, identifier);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Map<String, long[]> documentGetAnchorMap(long handle) {
        EDocument document = document(handle);
        if (document == null) {
            return null;
        }
        HashMap<String, long[]> anchorMap = new HashMap<String, long[]>();
        for (Map.Entry<String, ArrayList<Long>> entry : document.anchors.entrySet()) {
            long[] locations = new long[entry.getValue().size()];
            for (int i = 0; i < locations.length; i++) {
                locations[i] = entry.getValue().get(i);
            }
            anchorMap.put(entry.getKey(), locations);
        }
        return anchorMap;
    }

    static String[] documentGetOrderedStyleNames(long handle) {
        EDocument document = document(handle);
        if (document == null) {
            return new String[0];
        }
        return document.styles.keySet().toArray(new String[0]);
    }

    static long documentGetStyle(long handle, String name) {
        EDocument document = document(handle);
        return (document != null) ? handle(document.styles.get(name)) : 0L;
    }

    static long documentGetStyleLocation(long handle, String name) {
        EDocument document = document(handle);
        if (document == null) {
            return -1L;
        }
        ENode node = findStyled(document.root, name);
        return (node != null) ? node.offset : -1L;
    }

    private static ENode findStyled(ENode node, String styleName) {
        String classes = node.attrs.get("class");
        if (classes != null) {
            for (String c : classes.trim().split("\\s+")) {
                if (c.equals(styleName)) {
                    return node;
                }
            }
        }
        for (ENode child : node.children) {
            ENode found = findStyled(child, styleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String documentGetText(long handle, long offset, long length) {
        EDocument document = document(handle);
        if (document == null) {
            return null;
        }
        int from = (int)Math.max(0, Math.min(offset, document.text.length()));
        int to = (int)Math.max(from, Math.min(offset + length, document.text.length()));
        return document.text.substring(from, to);
    }

    /*
     * BOX
     */

    static final class EBox {
        char type;
        ENode node;
        ENode section;
        float x, y, width, height;
        String text = "";
        long location;
        long length;
        String objectType;
        Font font;
        final HashMap<String, String> props = new HashMap<String, String>();
    }

    private static EBox box(long handle) {
        return (EBox)get(handle);
    }

    static long boxGetNode(long handle) {
        EBox box = box(handle);
        return (box != null) ? handle(box.node) : 0L;
    }

    static float[] boxGetRect(long handle) {
        EBox box = box(handle);
        if (box == null) {
            return new float[4];
        }
        return new float[] { box.x, box.y, box.width, box.height };
    }

    static long boxGetSection(long handle) {
        EBox box = box(handle);
        return (box != null) ? handle(box.section) : 0L;
    }

    static String boxGetProperty(long handle, String name) {
        EBox box = box(handle);
        if (box == null) {
            return null;
        }
        String value = box.props.get(name);
        return (value != null) ? value : ((box.node != null) ? box.node.props.get(name) : null);
    }

    static String boxGetType(long handle) {
        EBox box = box(handle);
        return (box != null) ? box.objectType : null;
    }

    static String boxGetText(long handle) {
        EBox box = box(handle);
        return (box != null) ? box.text : null;
    }

    /*
     * PARSER AND COMPILER
     */

    private static ArrayList<String> readFiles(Parser parser, Parser.Delegate delegate, String[] filePaths) {
        ArrayList<String> texts = new ArrayList<String>();
        if (filePaths == null) {
            return texts;
        }
        for (String filePath : filePaths) {
            texts.add((delegate != null) ? delegate.getTextWithContentsOfFileNamed(parser, filePath) : null);
        }
        return texts;
    }

    private static PropMap mergeProps(PropMap first, PropMap second) {
        PropMap merged = new PropMap();
        for (PropMap props : new PropMap[] { second, first }) {
            if (props != null) {
                java.util.Iterator<String> keys = props.keyIterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, props.get(key));
                }
            }
        }
        return merged;
    }

    static long parserParseFiles(Parser parser, float sbmlVersion, Parser.Delegate delegate, PropMap defaults, PropMap envVariables, String[] filePaths) {
        EDocument document = SbmlMarkup.parse(readFiles(parser, delegate, filePaths), mergeProps(defaults, envVariables));
        return (document != null) ? handle(document.root) : 0L;
    }

    private static SbmlLayout.EPage templateFor(float width, float height, float top, float bottom, float left, float right,
                                                float statusBarHeight, float edgeBottom, float dpFactor) {
        SbmlLayout.EPage template = new SbmlLayout.EPage();
        template.width = width;
        template.height = height;
        template.marginTop = top;
        template.marginBottom = bottom;
        template.marginLeft = left;
        template.marginRight = right;
        template.statusBarHeight = statusBarHeight;
        template.edgeBottom = edgeBottom;
        template.dpFactor = (dpFactor > 0) ? dpFactor : 1.0f;
        return template;
    }

    static long compilerCompileBook(Compiler compiler, float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory, PropMap envVariables, BookCompileParams params) {
        if (params == null || params.files == null) {
            return 0L;
        }
        Parser parser = new Parser(delegate, sbmlVersion);
        EDocument document = SbmlMarkup.parse(readFiles(parser, delegate, params.files.toArray(new String[0])), mergeProps(params.props, envVariables));
        if (document == null) {
            return 0L;
        }
        Book.Layout l = params.layout;
        SbmlLayout.EPage template = templateFor(l.pageWidth, l.pageHeight, l.pageMarginTop, l.pageMarginBottom,
                l.pageMarginLeft + l.pageGutterLeft, l.pageMarginRight + l.pageGutterRight, l.statusBarHeight, l.edgeBottom, params.density);
        SbmlLayout.EBook book = new SbmlLayout.EBook();
        book.document = document;
        book.layout = l;
        book.fontFactory = fontFactory;
        book.pages.addAll(new SbmlLayout(compiler, delegate, fontFactory, document, template, true).run(document.root));
        return handle(book);
    }

    static long compilerCompilePage(Compiler compiler, float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory, PropMap envVariables, PageCompileParams params) {
        Parser parser = new Parser(delegate, sbmlVersion);
        EDocument document = SbmlMarkup.parse(readFiles(parser, delegate, params.files), mergeProps(params.props, envVariables));
        if (document == null) {
            return 0L;
        }
        ScreenSpec screen = params.screen;
        SbmlLayout.EPage template = templateFor(screen.width, screen.height, 0, 0, 0, 0, screen.statusBarHeight, screen.edgeBottom, screen.dpFactor);
        return compileSinglePage(compiler, delegate, fontFactory, document, document.root, template);
    }

    static long compilerCompileSection(Compiler compiler, float sbmlVersion, Compiler.Delegate delegate, FontFactory fontFactory, long nativeNode, Page.Layout layout) {
        ENode section = node(nativeNode);
        if (section == null) {
            return 0L;
        }
        SbmlLayout.EPage template = templateFor(layout.width, layout.height, layout.marginTop, layout.marginBottom,
                layout.marginLeft, layout.marginRight, layout.statusBarHeight, layout.edgeBottom, 1.0f);
        return compileSinglePage(compiler, delegate, fontFactory, section.document, section, template);
    }

    /**
     * One page holding all of the section, however long; its margins come from the section's
     * margin-* properties when the template gives none.
     */
    private static long compileSinglePage(Compiler compiler, Compiler.Delegate delegate, FontFactory fontFactory, EDocument document, ENode section, SbmlLayout.EPage template) {
        SbmlLayout layout = new SbmlLayout(compiler, delegate, fontFactory, document, template, false);
        if (template.marginTop == 0 && template.marginBottom == 0 && template.marginLeft == 0 && template.marginRight == 0) {
            // A document's margins are those of its top element.
            ENode source = (section.parent == null && section.children.size() == 1 && section.children.get(0).isSection()) ?
                    section.children.get(0) : section;
            template.marginTop = layout.resolveLength(source, "margin-top", source.props.get("margin-top"));
            template.marginBottom = layout.resolveLength(source, "margin-bottom", source.props.get("margin-bottom"));
            template.marginLeft = layout.resolveLength(source, "margin-left", source.props.get("margin-left"));
            template.marginRight = layout.resolveLength(source, "margin-right", source.props.get("margin-right"));
        }
        SbmlLayout.EPage page = layout.run(section).get(0);
        page.standalone = true;
        return handle(page);
    }

    /**
     * Reads the book information (BON) at path, a file or else an asset: the first of layoutNames
     * found in its "layouts" gives the page size (page-width, page-height; the screen's by default),
     * margins (margin-top, ...), gutters (gutter-left, gutter-right), two-sided (yes/no),
     * page-direction (l2r/r2l) and the SBML files ("files", else the book's "files", else
     * "book.sbml"); its other text entries become properties of the book.
     */
    static BookCompileParams bookCompileParamsLoad(String path, ArrayList<String> layoutNames, ScreenSpec screenSpec) {
        String text = null;
        java.io.File file = new java.io.File(path);
        if (file.isFile()) {
            try {
                text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            } catch (java.io.IOException e) {
                text = null;
            }
        } else {
            text = net.jalsavo.papyrus.basekit.BKAssetManager.getStringWithContentsOfFile(path);
        }
        if (text == null) {
            return null;
        }
        java.lang.Object info = net.jalsavo.papyrus.bon.BonNative.parse(text);
        if (!(info instanceof HashMap)) {
            return null;
        }
        HashMap<?, ?> infoDict = (HashMap<?, ?>)info;
        HashMap<?, ?> layoutDict = new HashMap<String, java.lang.Object>();
        java.lang.Object layouts = infoDict.get("layouts");
        if (layouts instanceof HashMap && layoutNames != null) {
            for (String name : layoutNames) {
                java.lang.Object candidate = ((HashMap<?, ?>)layouts).get(name);
                if (candidate instanceof HashMap) {
                    layoutDict = (HashMap<?, ?>)candidate;
                    break;
                }
            }
        }
        float scale = (screenSpec.dpFactor > 0) ? screenSpec.dpFactor : 1.0f;
        Book.Layout layout = new Book.Layout();
        layout.pageWidth = number(layoutDict.get("page-width"), screenSpec.width, scale);
        layout.pageHeight = number(layoutDict.get("page-height"), screenSpec.height, scale);
        layout.pageMarginTop = number(layoutDict.get("margin-top"), 0, scale);
        layout.pageMarginBottom = number(layoutDict.get("margin-bottom"), 0, scale);
        layout.pageMarginLeft = number(layoutDict.get("margin-left"), 0, scale);
        layout.pageMarginRight = number(layoutDict.get("margin-right"), 0, scale);
        layout.pageGutterLeft = number(layoutDict.get("gutter-left"), 0, scale);
        layout.pageGutterRight = number(layoutDict.get("gutter-right"), 0, scale);
        layout.isTwoSided = "yes".equals(layoutDict.get("two-sided"));
        layout.pageDirection = "r2l".equals(layoutDict.get("page-direction")) ? Book.PAGE_DIRECTION_R2L : Book.PAGE_DIRECTION_L2R;
        layout.statusBarHeight = screenSpec.statusBarHeight;
        layout.edgeBottom = screenSpec.edgeBottom;

        ArrayList<String> files = new ArrayList<String>();
        java.lang.Object fileList = layoutDict.get("files");
        if (!(fileList instanceof ArrayList)) {
            fileList = infoDict.get("files");
        }
        if (fileList instanceof ArrayList) {
            for (java.lang.Object f : (ArrayList<?>)fileList) {
                files.add(String.valueOf(f));
            }
        } else {
            files.add("book.sbml");
        }
        PropMap props = new PropMap();
        for (Map.Entry<?, ?> entry : layoutDict.entrySet()) {
            if (entry.getValue() instanceof String) {
                props.put(String.valueOf(entry.getKey()), (String)entry.getValue());
            }
        }
        try {
            java.lang.reflect.Constructor<BookCompileParams> ctor = BookCompileParams.class.getDeclaredConstructor(ArrayList.class, Book.Layout.class, PropMap.class, float.class);
            ctor.setAccessible(true);
            return ctor.newInstance(files, layout, props, scale);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A length of the book information in dp (scaled to pixels), or the default in pixels.
     */
    private static float number(java.lang.Object value, float defaultValue, float scale) {
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String)value).replaceAll("[a-z]+$", "")) * scale;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /*
     * BOOK
     */

    private static SbmlLayout.EBook book(long handle) {
        return (SbmlLayout.EBook)get(handle);
    }

    static int bookConvertOffsetToPageIndex(long handle, long offset) {
        SbmlLayout.EBook book = book(handle);
        for (int i = 0; i < book.pages.size(); i++) {
            if (offset < book.pages.get(i).end) {
                return i;
            }
        }
        return book.pages.size() - 1;
    }

    static long bookConvertPageIndexToOffset(long handle, int index) {
        SbmlLayout.EBook book = book(handle);
        return (index >= 0 && index < book.pages.size()) ? book.pages.get(index).start : -1L;
    }

    static void bookDisposeBook(long handle) {
        dispose(handle);
    }

    private static long[] sectionsWithProperty(SbmlLayout.EBook book, String property) {
        ArrayList<ENode> found = new ArrayList<ENode>();
        collectSections(book.document.root, property, found);
        long[] handles = new long[found.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = handle(found.get(i));
        }
        return handles;
    }

    private static void collectSections(ENode node, String property, ArrayList<ENode> found) {
        if (node.isSection() && node.props.get(property) != null) {
            found.add(node);
        }
        for (ENode child : node.children) {
            collectSections(child, property, found);
        }
    }

    static long[] bookGetAudioTrackSections(long handle) {
        return sectionsWithProperty(book(handle), "audio-track");
    }

    static long[] bookGetEpisodeSections(long handle) {
        return sectionsWithProperty(book(handle), "episode");
    }

    static long[] bookGetExamSections(long handle) {
        return sectionsWithProperty(book(handle), "exam");
    }

    static long[] bookGetReadingTrackSections(long handle) {
        return sectionsWithProperty(book(handle), "reading-track");
    }

    static long[] bookGetTocSections(long handle) {
        return sectionsWithProperty(book(handle), "toc");
    }

    static long bookGetDocument(long handle) {
        return handle(book(handle).document.root);
    }

    static Book.Layout bookGetLayout(long handle) {
        return book(handle).layout;
    }

    static long bookGetPageAt(long handle, int pageIndex) {
        SbmlLayout.EBook book = book(handle);
        return (pageIndex >= 0 && pageIndex < book.pages.size()) ? handle(book.pages.get(pageIndex)) : 0L;
    }

    static PageBackgroundContext bookGetPageBackgroundContext(long handle, int pageIndex) {
        SbmlLayout.EBook book = book(handle);
        return (pageIndex >= 0 && pageIndex < book.pages.size()) ? SbmlDrawing.backgroundContext(book.pages.get(pageIndex)) : null;
    }

    static int bookGetPageCount(long handle) {
        return book(handle).pages.size();
    }

    static net.jalsavo.papyrus.sbml.drawable.Drawable[] bookGetPageDrawables(long handle, int pageIndex, boolean drawPageBackground, String pageMarker,
                                                                            int pageTitleColor, int pageMarkerColor, Selection[] selections, String[] additionalProps) {
        SbmlLayout.EBook book = book(handle);
        if (pageIndex < 0 || pageIndex >= book.pages.size()) {
            return new net.jalsavo.papyrus.sbml.drawable.Drawable[0];
        }
        return SbmlDrawing.drawables(book.pages.get(pageIndex), drawPageBackground, pageMarker, pageMarkerColor, selections);
    }

    /**
     * Location of the first match of query (case ignored) at or after fromOffset, or -1.
     */
    static long bookSearchText(long handle, String query, long fromOffset) {
        StringBuilder text = book(handle).document.text;
        if (query == null || query.length() == 0) {
            return -1L;
        }
        for (int i = (int)Math.max(0, fromOffset); i + query.length() <= text.length(); i++) {
            if (text.substring(i, i + query.length()).equalsIgnoreCase(query)) {
                return i;
            }
        }
        return -1L;
    }

    /*
     * PAGE
     */

    static SbmlLayout.EPage page(long handle) {
        return (SbmlLayout.EPage)get(handle);
    }

    static boolean pageContainsLocation(long handle, long location) {
        SbmlLayout.EPage page = page(handle);
        return location >= page.start && location < page.end;
    }

    static void pageDisposePage(long handle) {
        SbmlLayout.EPage page = page(handle);
        if (page != null && page.standalone) {
            dispose(handle);
        }
    }

    static PageBackgroundContext pageGetBackgroundContext(long handle) {
        return SbmlDrawing.backgroundContext(page(handle));
    }

    static long pageGetBoxAt(long handle, int boxIndex, char[] pType) {
        SbmlLayout.EPage page = page(handle);
        if (boxIndex < 0 || boxIndex >= page.boxes.size()) {
            return 0L;
        }
        EBox box = page.boxes.get(boxIndex);
        pType[0] = box.type;
        return handle(box);
    }

    static int pageGetBoxCount(long handle) {
        return page(handle).boxes.size();
    }

    static long pageGetDocument(long handle) {
        return handle(page(handle).document.root);
    }

    static net.jalsavo.papyrus.sbml.drawable.Drawable[] pageGetDrawables(long handle, Selection[] selections, String[] additionalProps) {
        return SbmlDrawing.drawables(page(handle), false, null, 0, selections);
    }

    static float pageGetFitHeight(long handle) {
        return page(handle).fitHeight;
    }

    static float pageGetFitWidth(long handle) {
        return page(handle).fitWidth;
    }

    static float[] pageGetLayout(long handle) {
        SbmlLayout.EPage p = page(handle);
        return new float[] { p.width, p.height, p.marginTop, p.marginBottom, p.marginLeft, p.marginRight, p.statusBarHeight, p.edgeBottom };
    }

    static net.jalsavo.papyrus.sbml.Object[] pageGetObjects(long handle) {
        ArrayList<net.jalsavo.papyrus.sbml.Object> objects = new ArrayList<net.jalsavo.papyrus.sbml.Object>();
        for (EBox box : page(handle).boxes) {
            if (box.type == 'o') {
                objects.add(new net.jalsavo.papyrus.sbml.Object(box.objectType, new Rect(box.x, box.y, box.width, box.height),
                        wrapNode(handle(box.node)), new PropMap(new HashMap<String, String>(box.props))));
            }
        }
        return objects.toArray(new net.jalsavo.papyrus.sbml.Object[0]);
    }

    /**
     * The section that gives the property first on the page: from the first box, in order of the
     * boxes (PROPGET_ORDER_FIRST) or the outermost section first (PROPGET_DEPTH_FIRST).
     */
    private static ENode sectionForProperty(SbmlLayout.EPage page, String property, int getMode) {
        for (EBox box : page.boxes) {
            if (box.type == 's') {
                continue;
            }
            ENode found = null;
            for (ENode n = box.node; n != null; n = n.parent) {
                if (n.type != 't' && n.props.get(property) != null) {
                    found = n;
                    if (getMode == Page.PROPGET_ORDER_FIRST) {
                        break;
                    }
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String pageGetProperty(long handle, String property, int getMode) {
        ENode node = sectionForProperty(page(handle), property, getMode);
        return (node != null) ? node.props.get(property) : null;
    }

    static long pageGetSectionForProperty(long handle, String property, int getMode) {
        return handle(sectionForProperty(page(handle), property, getMode));
    }

    /** The callers (PapyrusBook) pass a range as its location and length. */
    static TextRect[] pageGetTextRects(long handle, long location, long length) {
        return SbmlDrawing.textRects(page(handle), location, location + length);
    }

    static TextRect[] pageGetWordRects(long handle, long location) {
        SbmlLayout.EPage page = page(handle);
        StringBuilder text = page.document.text;
        if (location < 0 || location >= text.length()) {
            return null;
        }
        int from = (int)location;
        int to = (int)location;
        while (from > 0 && Character.isLetterOrDigit(text.charAt(from - 1))) {
            from--;
        }
        while (to < text.length() && Character.isLetterOrDigit(text.charAt(to))) {
            to++;
        }
        if (to == from) {
            to = from + 1;
        }
        TextRect[] rects = SbmlDrawing.textRects(page, from, to);
        return (rects.length > 0) ? rects : null;
    }

    /** A range given as its location and length, as for pageGetTextRects. */
    static boolean pageIntersectsWithRange(long handle, long location, long length) {
        SbmlLayout.EPage page = page(handle);
        return location < page.end && location + length > page.start;
    }

    static long pageQueryLocationForPoint(long handle, float x, float y, float threshold) {
        return SbmlDrawing.locationForPoint(page(handle), x, y, threshold);
    }

    static long pageQueryStyleForProperty(long handle, String property, float x, float y, float threshold) {
        SbmlLayout.EPage page = page(handle);
        long location = SbmlDrawing.locationForPoint(page, x, y, threshold);
        if (location < 0) {
            return 0L;
        }
        for (EBox box : page.boxes) {
            if (box.type != 's' && location >= box.location && location < box.location + box.length) {
                for (ENode n = box.node; n != null; n = n.parent) {
                    for (EStyle style : n.styles) {
                        if (style.props.containsKey(property)) {
                            return handle(style);
                        }
                    }
                }
            }
        }
        return 0L;
    }

    /*
     * SECTION
     */

    static long sectionGetChildNodeAt(long handle, int i, char[] nodeType) {
        ENode node = node(handle);
        if (node == null || i < 0 || i >= node.children.size()) {
            return 0L;
        }
        ENode child = node.children.get(i);
        nodeType[0] = child.type;
        return handle(child);
    }

    static int sectionGetChildNodeCount(long handle) {
        ENode node = node(handle);
        return (node != null) ? node.children.size() : 0;
    }

    private static ArrayList<ENode> childSections(ENode node) {
        ArrayList<ENode> sections = new ArrayList<ENode>();
        for (ENode child : node.children) {
            if (child.type == 's') {
                sections.add(child);
            }
        }
        return sections;
    }

    static long sectionGetChildSectionAt(long handle, int i) {
        ArrayList<ENode> sections = childSections(node(handle));
        return (i >= 0 && i < sections.size()) ? handle(sections.get(i)) : 0L;
    }

    static int sectionGetChildSectionCount(long handle) {
        return childSections(node(handle)).size();
    }

    static String sectionGetText(long handle) {
        return nodeGetText(handle);
    }

    static boolean sectionIsAncestorOf(long handle, long otherHandle) {
        ENode ancestor = node(handle);
        for (ENode n = node(otherHandle); n != null; n = n.parent) {
            if (n.parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /*
     * STYLE
     */

    static String styleGetName(long handle) {
        return ((EStyle)get(handle)).name;
    }

    static String styleGetProperty(long handle, String name) {
        return ((EStyle)get(handle)).props.get(name);
    }

    static void styleRemoveProperty(long handle, String name) {
        ((EStyle)get(handle)).props.remove(name);
    }

    static void styleSetProperty(long handle, String name, String value) {
        ((EStyle)get(handle)).props.put(name, value);
    }
}
