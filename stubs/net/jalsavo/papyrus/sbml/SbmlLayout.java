/*
 * Part of the stand-in for the native SBML engine (see SbmlEngine): lays a document out into pages
 * of boxes. Blocks start on a new line; text breaks into lines at spaces, measured with the fonts
 * the FontFactory makes from each element's font-* properties; objects take the size the
 * compiler's delegate gives them; a line that does not fit on the page opens the next page (when
 * paginating).
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jalsavo.papyrus.sbml.SbmlEngine.EBox;
import net.jalsavo.papyrus.sbml.SbmlEngine.EDocument;
import net.jalsavo.papyrus.sbml.SbmlEngine.ENode;

final class SbmlLayout implements LengthResolver.Delegate {

    static final class EPage {
        EDocument document;
        float width, height, marginTop, marginBottom, marginLeft, marginRight, statusBarHeight, edgeBottom;
        float dpFactor = 1.0f;
        final ArrayList<EBox> boxes = new ArrayList<EBox>();
        final LinkedHashMap<ENode, float[]> sectionRects = new LinkedHashMap<ENode, float[]>();
        long start = -1;
        long end = -1;
        float fitWidth;
        float fitHeight;
        boolean standalone;
        FontFactory fontFactory;

        boolean hasContent() {
            return start >= 0;
        }
    }

    static final class EBook {
        EDocument document;
        final ArrayList<EPage> pages = new ArrayList<EPage>();
        Book.Layout layout;
        FontFactory fontFactory;
    }

    private static final class Item {
        ENode node;
        String text;
        long location;
        long length;
        float width;
        float height;
        float ascent;
        Font font;
    }

    private final Compiler mCompiler;
    private final Compiler.Delegate mDelegate;
    private final FontFactory mFontFactory;
    private final EDocument mDocument;
    private final boolean mPaginate;
    private final EPage mTemplate;
    private final LengthResolver mResolver = new LengthResolver(this);
    private final HashMap<ENode, Font> mFonts = new HashMap<ENode, Font>();

    private final ArrayList<EPage> mPages = new ArrayList<EPage>();
    private EPage mPage;
    private float mCursorY;
    private final ArrayList<Item> mLine = new ArrayList<Item>();
    private float mLineWidth;

    SbmlLayout(Compiler compiler, Compiler.Delegate delegate, FontFactory fontFactory, EDocument document, EPage template, boolean paginate) {
        mCompiler = compiler;
        mDelegate = delegate;
        mFontFactory = fontFactory;
        mDocument = document;
        mTemplate = template;
        mPaginate = paginate;
    }

    /**
     * Lays out the children of the section into pages (one page unless paginating).
     */
    ArrayList<EPage> run(ENode section) {
        newPage();
        layoutChildren(section);
        flushLine();
        finishPage();
        return mPages;
    }

    /*
     * METRICS
     */

    private float contentWidth() {
        return mTemplate.width - mTemplate.marginLeft - mTemplate.marginRight;
    }

    private float contentBottom() {
        return mTemplate.height - mTemplate.marginBottom;
    }

    Font fontFor(ENode element) {
        Font font = mFonts.get(element);
        if (font == null) {
            FontSpec spec = ObjectHelper.makeFontSpec(SbmlEngine.wrapNode(SbmlEngine.handle(element)), null);
            if (spec.family.length() == 0) {
                spec.family = "sans-serif";
            }
            font = mFontFactory.createFont(spec);
            mFonts.put(element, font);
        }
        return font;
    }

    /**
     * A length in px, em (line height of the element's font), dp, page units (pw, ph, cw, ch, mt,
     * mb, ml, mr, sbh, eb) or % of the content width.
     */
    float resolveLength(ENode element, String property, String value) {
        if (value == null || value.length() == 0) {
            return 0.0f;
        }
        return mResolver.resolveLength(SbmlEngine.wrapNode(SbmlEngine.handle(element)), property, value);
    }

    @Override
    public float resolveLengthUnit(LengthResolver resolver, Node node, String property, String unit) {
        EPage p = mTemplate;
        if (unit.equals("pw")) {
            return p.width;
        } else if (unit.equals("ph")) {
            return p.height;
        } else if (unit.equals("cw")) {
            return p.width - p.marginLeft - p.marginRight;
        } else if (unit.equals("ch")) {
            return p.height - p.marginTop - p.marginBottom;
        } else if (unit.equals("mt")) {
            return p.marginTop;
        } else if (unit.equals("mb")) {
            return p.marginBottom;
        } else if (unit.equals("ml")) {
            return p.marginLeft;
        } else if (unit.equals("mr")) {
            return p.marginRight;
        } else if (unit.equals("sbh")) {
            return p.statusBarHeight;
        } else if (unit.equals("eb")) {
            return p.edgeBottom;
        } else if (unit.equals("dp")) {
            return p.dpFactor;
        } else if (unit.equals("em")) {
            ENode element = SbmlEngine.node(node.mNativeNode);
            if (element != null && element.type == 't' && element.parent != null) {
                element = element.parent;
            }
            return (element != null) ? fontFor(element).lineHeight() : 1.0f;
        }
        return 1.0f;
    }

    /*
     * FLOW
     */

    private void layoutChildren(ENode element) {
        for (ENode child : element.children) {
            if (child.objectType != null) {
                addObject(child);
            } else if (child.type == 't') {
                addText(child);
            } else if (SbmlMarkup.isInline(child)) {
                layoutChildren(child);
            } else {
                layoutBlock(child);
            }
        }
    }

    private void layoutBlock(ENode block) {
        flushLine();
        String pageBreak = block.props.get("page-break-before");
        if (mPaginate && ("always".equals(pageBreak) || "yes".equals(pageBreak)) && mPage.hasContent()) {
            finishPage();
            newPage();
        }
        layoutChildren(block);
        flushLine();
        boolean holdsText = false;
        for (ENode child : block.children) {
            holdsText |= (child.type == 't');
        }
        if (holdsText) {
            mCursorY += resolveLength(block, "paragraph-spacing", deepProperty(block, "paragraph-spacing"));
        }
    }

    private void addText(ENode textNode) {
        Font font = fontFor(textNode.parent);
        String text = textNode.text;
        int i = 0;
        while (i < text.length()) {
            int wordEnd = i;
            while (wordEnd < text.length() && text.charAt(wordEnd) != ' ') {
                wordEnd++;
            }
            int tokenEnd = wordEnd;
            while (tokenEnd < text.length() && text.charAt(tokenEnd) == ' ') {
                tokenEnd++;
            }
            String word = text.substring(i, wordEnd);
            String token = text.substring(i, tokenEnd);
            float wordWidth = font.measureText(word);
            if (!mLine.isEmpty() && mLineWidth + wordWidth > contentWidth()) {
                flushLine();
            }
            if (mLine.isEmpty() && word.length() == 0) {
                i = tokenEnd;
                continue;
            }
            Item last = mLine.isEmpty() ? null : mLine.get(mLine.size() - 1);
            float tokenWidth = font.measureText(token);
            if (last != null && last.node == textNode && last.location + last.length == textNode.offset + i) {
                last.text += token;
                last.length += token.length();
                last.width += tokenWidth;
            } else {
                Item item = new Item();
                item.node = textNode;
                item.text = token;
                item.location = textNode.offset + i;
                item.length = token.length();
                item.width = tokenWidth;
                item.height = font.lineHeight();
                item.ascent = font.ascent();
                item.font = font;
                mLine.add(item);
            }
            mLineWidth += tokenWidth;
            i = tokenEnd;
        }
    }

    private void addObject(ENode object) {
        PropMap props = new PropMap(new HashMap<String, String>(object.props));
        Rect boundary = new Rect(mTemplate.marginLeft, mCursorY, contentWidth(), contentBottom() - mCursorY);
        Size size = null;
        if (mDelegate != null) {
            size = mDelegate.getObjectSize(mCompiler, boundary, mResolver, SbmlEngine.wrapNode(SbmlEngine.handle(object)), object.objectType, props);
        }
        // A zero length from the delegate leaves that length to the element's own width or height.
        if (size == null || size.width == 0 || size.height == 0) {
            size = new Size((size != null && size.width != 0) ? size.width : resolveLength(object, "width", object.props.get("width")),
                            (size != null && size.height != 0) ? size.height : resolveLength(object, "height", object.props.get("height")));
        }
        boolean block = object.type == 's';
        if (block || (!mLine.isEmpty() && mLineWidth + size.width > contentWidth())) {
            flushLine();
        }
        Item item = new Item();
        item.node = object;
        item.text = object.text;
        item.location = object.offset;
        item.length = object.volume;
        item.width = size.width;
        item.height = size.height;
        item.ascent = size.height;
        mLine.add(item);
        mLineWidth += size.width;
        if (block) {
            flushLine();
        }
    }

    private void flushLine() {
        if (mLine.isEmpty()) {
            return;
        }
        float lineHeight = 0;
        float ascent = 0;
        for (Item item : mLine) {
            ascent = Math.max(ascent, item.ascent);
        }
        for (Item item : mLine) {
            lineHeight = Math.max(lineHeight, ascent - item.ascent + item.height);
        }
        if (mPaginate && mCursorY + lineHeight > contentBottom() && mPage.hasContent()) {
            finishPage();
            newPage();
        }
        Item first = mLine.get(0);
        ENode block = blockOf(first.node);
        String align = deepProperty(block, "text-align");
        float x = mTemplate.marginLeft;
        if ("center".equals(align)) {
            x += (contentWidth() - mLineWidth) / 2.0f;
        } else if ("right".equals(align)) {
            x += contentWidth() - mLineWidth;
        }
        for (Item item : mLine) {
            EBox box = new EBox();
            box.node = item.node;
            box.section = blockOf(item.node);
            box.x = x;
            box.y = mCursorY + (ascent - item.ascent);
            box.width = item.width;
            box.height = item.height;
            box.text = item.text;
            box.location = item.location;
            box.length = item.length;
            box.font = item.font;
            if (item.node.objectType != null) {
                box.type = 'o';
                box.objectType = item.node.objectType;
                box.props.putAll(item.node.props);
            } else {
                box.type = 't';
            }
            place(box);
            x += item.width;
        }
        mCursorY += lineHeight;
        mCursorY += resolveLength(block, "line-spacing", deepProperty(block, "line-spacing"));
        mLine.clear();
        mLineWidth = 0;
    }

    private void place(EBox box) {
        mPage.boxes.add(box);
        if (mPage.start < 0) {
            mPage.start = box.location;
        }
        mPage.end = Math.max(mPage.end, box.location + box.length);
        mPage.fitWidth = Math.max(mPage.fitWidth, box.x + box.width + mTemplate.marginRight);
        mPage.fitHeight = Math.max(mPage.fitHeight, box.y + box.height + mTemplate.marginBottom);
        for (ENode section = box.section; section != null && section.parent != null; section = section.parent) {
            float[] r = mPage.sectionRects.get(section);
            if (r == null) {
                mPage.sectionRects.put(section, new float[] { box.x, box.y, box.x + box.width, box.y + box.height });
            } else {
                r[0] = Math.min(r[0], box.x);
                r[1] = Math.min(r[1], box.y);
                r[2] = Math.max(r[2], box.x + box.width);
                r[3] = Math.max(r[3], box.y + box.height);
            }
        }
    }

    private void newPage() {
        mPage = new EPage();
        EPage t = mTemplate;
        mPage.document = mDocument;
        mPage.width = t.width;
        mPage.height = t.height;
        mPage.marginTop = t.marginTop;
        mPage.marginBottom = t.marginBottom;
        mPage.marginLeft = t.marginLeft;
        mPage.marginRight = t.marginRight;
        mPage.statusBarHeight = t.statusBarHeight;
        mPage.edgeBottom = t.edgeBottom;
        mPage.dpFactor = t.dpFactor;
        mPage.fontFactory = mFontFactory;
        mCursorY = t.marginTop;
    }

    private void finishPage() {
        ArrayList<EBox> sections = new ArrayList<EBox>();
        for (Map.Entry<ENode, float[]> entry : mPage.sectionRects.entrySet()) {
            float[] r = entry.getValue();
            EBox box = new EBox();
            box.type = 's';
            box.node = entry.getKey();
            box.section = entry.getKey();
            box.x = mTemplate.marginLeft;
            box.y = r[1];
            box.width = contentWidth();
            box.height = r[3] - r[1];
            box.location = entry.getKey().offset;
            box.length = entry.getKey().volume;
            sections.add(box);
        }
        mPage.boxes.addAll(0, sections);
        if (!mPage.hasContent()) {
            long previousEnd = mPages.isEmpty() ? 0 : mPages.get(mPages.size() - 1).end;
            mPage.start = previousEnd;
            mPage.end = previousEnd;
        }
        mPage.fitWidth = Math.max(mPage.fitWidth, 0);
        mPages.add(mPage);
    }

    static ENode blockOf(ENode node) {
        ENode block = node.parent;
        while (block != null && block.parent != null && SbmlMarkup.isInline(block)) {
            block = block.parent;
        }
        return (block != null) ? block : node;
    }

    static String deepProperty(ENode node, String name) {
        for (ENode n = node; n != null; n = n.parent) {
            String value = n.props.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
