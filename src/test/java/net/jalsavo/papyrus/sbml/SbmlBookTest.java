/*
 * Exercises SBML compilation end to end, with a font where every glyph has a fixed width and a
 * delegate that serves file texts from a map and gives every object the same size. A book is
 * compiled from a BON layout description and checked for its text, pagination, search, table of
 * contents, hit testing, word rectangles, drawables and styles. Further tests cover inline and
 * block objects, failed compiles, a single screen page whose height fits its content, and how an
 * image variant is chosen for a screen.
 */
package net.jalsavo.papyrus.sbml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

/**
 * SBML parse, compile, paginate, hit-test and draw, through Compiler, Book and Page.
 */
public class SbmlBookTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every character is 10 wide; lines are 20 high. */
    static class FixedFont extends Font {
        public float ascent() { return 15; }
        public float descent() { return -5; }
        public float measureText(String s) { return 10 * s.length(); }
    }

    /**
     * Every family, size, weight and style gets the same fixed-width font, so line breaks depend
     * only on character counts.
     */
    static class Fonts extends FontFactory {
        public Font createFont(String family, float size, int weight, int style, boolean noScale) {
            return new FixedFont();
        }
    }

    /**
     * File texts come from the map, so a name that was never put returns null, which is how the
     * missing-file case makes compilation fail.
     */
    static class Files implements Compiler.Delegate {
        final HashMap<String, String> texts = new HashMap<>();
        public String getTextWithContentsOfFileNamed(Parser parser, String name) { return texts.get(name); }
        public Size getObjectOutline(Compiler c, String type, PropMap props, boolean isBox, Vector<Float> xy) { return null; }
        /**
         * Every object is 40 by 30, whatever its type; the image width and the screen page's fit
         * height below depend on this.
         */
        public Size getObjectSize(Compiler c, Rect rect, LengthResolver r, Node node, String type, PropMap props) {
            return new Size(40, 30);
        }
    }

    /**
     * Writes the BON text to a temporary file and loads the compile parameters for a 1000 by 1000
     * screen at a dp factor of 1. The layout names are tried in the order given; BOOK_BON defines
     * only "portrait". The result is null when compilation fails.
     */
    private Book compile(Files files, String bookBon) throws Exception {
        File bon = folder.newFile("book.bon");
        java.nio.file.Files.write(bon.toPath(), bookBon.getBytes("UTF-8"));
        ScreenSpec screen = new ScreenSpec();
        screen.width = 1000;
        screen.height = 1000;
        screen.dpFactor = 1;
        BookCompileParams params = BookCompileParams.load(bon.getPath(), new ArrayList<>(Arrays.asList("iphone-portrait", "portrait")), screen);
        assertNotNull(params);
        return new Compiler(files, 1.0f, new Fonts(), new PropMap()).compileBook(params);
    }

    /**
     * Each margin of 10 comes off a 100 by 100 page, which leaves the 80 by 80 content area used
     * in the expectations below.
     */
    private static final String BOOK_BON =
            "{ layouts: { portrait: { page-width: 100, page-height: 100, margin-top: 10, margin-bottom: 10,"
          + " margin-left: 10, margin-right: 10, files: [ a.sbml ] } } }";

    @Test
    public void compilesPaginatesSearchesAndHitTests() throws Exception {
        Files files = new Files();
        files.texts.put("a.sbml",
                "<sbml><style name=\"em\" color=\"#f00\"/>"
              + "<section toc=\"One\" id=\"s1\"><p>aaa bbb ccc ddd</p><p class=\"em\">eee fff ggg</p><p>iii</p></section>"
              + "<section toc=\"Two\" page-break-before=\"always\"><p>jjj &amp; kkk</p></section></sbml>");
        Book book = compile(files, BOOK_BON);
        assertNotNull(book);

        // The 80 wide content holds two 3-letter words a line, the 80 high content 4 lines of 20.
        Document document = book.getDocument();
        // Paragraphs are joined with a newline each, and the entity &amp; is decoded to "&".
        assertEquals("aaa bbb ccc ddd\neee fff ggg\niii\njjj & kkk\n", book.getText(0, book.getVolume()));
        // Section one fills 5 lines: "aaa bbb", "ccc ddd", "eee fff", "ggg" and "iii". Four lines
        // fit on a page, so "iii" moves to page 2, and the break before section Two puts it on
        // page 3.
        assertEquals(3, book.getPageCount());
        assertEquals(0, book.convertOffsetToPageIndex(0));
        // s1 starts at offset 0, so its volume less 2 falls inside "iii", which sits on the second
        // page.
        assertEquals(1, book.convertOffsetToPageIndex(document.findSectionById("s1").getVolume() - 2));
        // "KKK" finds "kkk", so the search ignores case and returns an offset; a miss returns -1.
        assertEquals(2, book.convertOffsetToPageIndex(book.searchText("KKK", 0)));
        assertEquals(-1, book.searchText("zzz", 0));
        assertEquals(2, book.getTocSections().length);
        assertEquals("Two", book.getTocSections()[1].getProperty("toc"));

        Page first = book.getPageAt(0);
        // Section boxes are left out of the count, which leaves one box for each of the four lines
        // on the first page.
        assertEquals(4, first.getBoxCount() - countSections(first));
        // "bbb" sits right of "aaa " on the first line: x 50..80, y 10..30.
        long location = first.queryLocationForPoint(55, 15, 0);
        // The point (55, 15) falls on the first letter of "bbb".
        assertEquals("b", book.getText(location, 1));
        // y 95 lies in the bottom margin, below the content that ends at y 90, so no location is
        // found.
        assertEquals(-1, first.queryLocationForPoint(55, 95, 2));
        TextRect[] word = first.getWordRects(location);
        assertEquals(50, word[0].x, 0.01);
        assertEquals(30, word[0].width, 0.01);
        assertEquals(3, word[0].length);

        Selection selection = new Selection();
        selection.offset = location;
        selection.length = 3;
        selection.highlightColor = 0xff00ff00;
        // The selection rectangle comes first among the drawables, so it is painted under the
        // text; the first line's text follows, with its trailing space.
        Drawable[] drawables = first.getDrawables(new Selection[] { selection });
        assertTrue(drawables[0] instanceof RectDrawable);
        assertEquals(0xff00ff00, ((RectDrawable)drawables[0]).color);
        assertEquals("aaa bbb ", ((TextDrawable)drawables[1]).text);

        // The styled paragraph is the third line (y 50..70), drawn in the style's color.
        Style em = first.queryStyleForProperty("color", 15, 55, 0);
        assertEquals("em", em.getName());
        assertEquals("#f00", document.getStyleMap().get("em").getProperty("color"));
        // Index 3 is the third line, after the first two line texts at indexes 1 and 2. Its color
        // is "#f00" widened to opaque ARGB.
        assertEquals("eee fff ", ((TextDrawable)drawables[3]).text);
        assertEquals(0xffff0000, ((TextDrawable)drawables[3]).color);
    }

    @Test
    public void objectsAreSizedByTheDelegateAndImagesDrawn() throws Exception {
        Files files = new Files();
        // An inline image and a button object sit in one paragraph; both are sized by the
        // delegate.
        files.texts.put("a.sbml", "<sbml><p>ab<sbml:image filename=\"x.png\"/>cd<button object=\"button\" title=\"Go\"/></p></sbml>");
        Book book = compile(files, BOOK_BON);
        Page page = book.getPageAt(0);
        Object[] objects = page.getObjects();
        assertEquals(2, objects.length);
        assertEquals("button", objects[1].getType());
        assertEquals("Go", objects[1].getProps().get("title"));
        // The image comes first in the object list, and its width of 40 comes straight from the
        // delegate.
        assertEquals(40, objects[0].getRect().width, 0.01);
        boolean drawsImage = false;
        for (Drawable d : page.getDrawables(null)) {
            drawsImage |= (d instanceof ImageDrawable) && "x.png".equals(((ImageDrawable)d).name);
        }
        assertTrue(drawsImage);
        // An inline object's node is the text node that holds it.
        assertTrue(page.getObjects()[0].getNode() instanceof TextNode);
    }

    @Test
    public void missingFileOrBrokenMarkupCompilesNothing() throws Exception {
        Files files = new Files();
        // No text has been registered for "a.sbml", so compilation returns null.
        assertNull(compile(files, BOOK_BON));
        files.texts.put("a.sbml", "<sbml><p>open</sbml>");
        // A paragraph left unclosed makes the parser return null, not a partial document.
        assertNull(new Parser(files, 1.0f).parseFiles(new String[] { "a.sbml" }, new PropMap(), new PropMap()));
    }

    @Test
    public void screenPageHoldsAllItsContentAndFitsItsHeight() {
        Files files = new Files();
        files.texts.put("screen.sbml", "<sbml margin-top=\"5\" margin-left=\"10\"><p>aaa bbb ccc ddd eee</p><sbml:image display=\"block\" filename=\"logo.png\"/></sbml>");
        ScreenSpec screen = new ScreenSpec();
        screen.width = 100;
        screen.height = 40;
        Page page = new Compiler(files, 1.0f, new Fonts(), new PropMap()).compilePage(new PageCompileParams(new String[] { "screen.sbml" }, screen));
        // 3 lines of 20 from y 5, then the 30 high image: far more than the 40 high screen.
        assertEquals(5 + 60 + 30, page.getFitHeight(), 0.01);
        assertEquals(10, page.getLayout().marginLeft, 0.01);
        // The block image ends the page as an object box, and its node is the section, unlike the
        // text node of an inline image.
        assertTrue(page.getBoxAt(page.getBoxCount() - 1) instanceof ObjectBox);
        assertTrue(page.getObjects()[0].getNode() instanceof Section);
    }

    @Test
    public void imageRegistryPicksTheVariantForTheScreen() {
        // Variants are told apart by the suffixes after the base name; "bg" has only a "~f"
        // variant and no plain file.
        ImageRegistry registry = new ImageRegistry(new String[] { "icon.png", "icon@2x.png", "icon~p.png", "bg~f.png" });
        // With this trait array the "@2x" file wins, and its scale is 2.
        assertEquals("icon@2x.png", registry.selectImage("icon", new char[] { 'f', 'h', 'p', '2', 'x' }).fileName);
        assertEquals(2.0f, registry.selectImage("icon", new char[] { 'f', 'h', 'p', '2', 'x' }).scale, 0);
        // When the first trait character changes to 'p', the "~p" variant is chosen over the plain
        // and "@2x" files.
        assertEquals("icon~p.png", registry.selectImage("icon", new char[] { 'p', 'h', 'p', '1', 'x' }).fileName);
        // With that same array, the only "bg" variant does not match and there is no plain file to
        // fall back to, so the result is null.
        assertNull(registry.selectImage("bg", new char[] { 'p', 'h', 'p', '1', 'x' }));
    }

    /**
     * Counts the section boxes on a page so the line-box check can leave them out.
     */
    private static int countSections(Page page) {
        int n = 0;
        for (int i = 0; i < page.getBoxCount(); i++) {
            n += (page.getBoxAt(i) instanceof SectionBox) ? 1 : 0;
        }
        return n;
    }
}
