/*
 * Wraps a layout box from the sbml tree together with its page index and exposes the box's string
 * properties as typed values. The static ForValue methods turn property strings into masks, enums,
 * numbers, points, ranges, rects and sizes, returning a fixed default when the string is
 * unrecognized or has the wrong number of comma-separated parts. Instance getters read the box's
 * property map through valueForProperty, which turns a missing key into an empty string.
 * getDisplay walks up the node tree to decide whether the object shows at all. The view built for
 * the object is stored with setView and read back through getView.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.TextNode;

public class PapyrusObject {
    public static enum Display {
        NONE,
        BLOCK,
        INLINE
    };

    public enum PapyrusGutterAlignment {
        Left,
        Right,
        None
    }

    public enum PapyrusSelectMode {
        Single,
        Multiple,
        None,
    }

    /**
     * View made for this object; stays null until setView is called. PapyrusObjectActionParams
     * casts it to PapyrusObjectView.
     */
    private View mView = null;
    /**
     * Box backing this object; its node and property map feed every instance getter.
     */
    private net.jalsavo.papyrus.sbml.Object mBox = null;

    private int mPageIndex;

    public PapyrusObject(net.jalsavo.papyrus.sbml.Object objectBox, int pageIndex) {
        mBox = objectBox;
        mPageIndex = pageIndex;
    }

    /**
     * Maps an autoresizing keyword to a mask value. Each corner name accepts either word order, so
     * top-left and left-top both give 36, and any other string gives 0. The value must not be
     * null, since equals is called on it.
     */
    public static int autoresizingForValue(String value) {
        if (value.equals("flexible-size"))
            return 18;
        if (value.equals("flexible-margins"))
            return 45;
        if (value.equals("top-left") || value.equals("left-top"))
            return 36;
        if (value.equals("top-right") || value.equals("right-top"))
            return 33;
        if (value.equals("bottom-left") || value.equals("left-bottom"))
            return 12;
        if (value.equals("bottom-right") || value.equals("right-bottom"))
            return 9;
        return 0;
    }

    /**
     * Only the exact lowercase string yes is true; null, Yes or true all give false.
     */
    public static boolean boolForValue(String value) {
        if (value == null)
            return false;

        return value.equals("yes");
    }

    public static int colorForValue(String value) {
        return PapyrusUtil.getColorFromString(value);
    }

    /**
     * Unrecognized strings, including center itself, fall through to CENTER; like most parsers
     * here it calls equals on value and so needs a non-null argument.
     */
    public static BKView.BKContentMode contentModeForValue(String value) {
        if (value.equals("fit"))
            return BKView.BKContentMode.FIT;
        if (value.equals("fill"))
            return BKView.BKContentMode.FILL;
        if (value.equals("scale"))
            return BKView.BKContentMode.SCALE;
        if (value.equals("auto"))
            return BKView.BKContentMode.AUTOMATIC;
        return BKView.BKContentMode.CENTER;
    }

    /**
     * Returns 0 whatever the value.
     */
    public static int controlStyleForValue(String value) {
        return 0;
    }

    public static double doubleForValue(String value) {
        return BKString.getDoubleValue(value);
    }

    public static float floatForValue(String value) {
        return BKString.getFloatValue(value);
    }

    /**
     * Any string not listed yields Center, the same result as an explicit center.
     */
    public static BKGeometry.BKGravity gravityForValue(String value) {
        if (value.equals("center"))
            return BKGeometry.BKGravity.Center;
        if (value.equals("top"))
            return BKGeometry.BKGravity.Top;
        if (value.equals("bottom"))
            return BKGeometry.BKGravity.Bottom;
        if (value.equals("left"))
            return BKGeometry.BKGravity.Left;
        if (value.equals("right"))
            return BKGeometry.BKGravity.Right;
        if (value.equals("top-left") || value.equals("left-top"))
            return BKGeometry.BKGravity.TopLeft;
        if (value.equals("bottom-left") || value.equals("left-bottom"))
            return BKGeometry.BKGravity.BottomLeft;
        if (value.equals("top-right") || value.equals("right-top"))
            return BKGeometry.BKGravity.TopRight;
        if (value.equals("bottom-right") || value.equals("right-bottom"))
            return BKGeometry.BKGravity.BottomRight;
        return BKGeometry.BKGravity.Center;
    }

    /**
     * Only left and right map to a side; any other string means no gutter alignment.
     */
    public static PapyrusGutterAlignment gutterAlignmentForValue(String value) {
        if (value.equals("left"))
            return PapyrusGutterAlignment.Left;
        if (value.equals("right"))
            return PapyrusGutterAlignment.Right;
        return PapyrusGutterAlignment.None;
    }

    public static int indicatorStyleForValue(String value) {
        // 어떤 값이든 같은 스타일을 쓴다.
        if (value.equals("white"))
            return android.R.attr.progressBarStyleInverse;
        if (value.equals("gray"))
            return android.R.attr.progressBarStyleInverse;
        return android.R.attr.progressBarStyleInverse;
    }

    public static int intForValue(String value) {
        return BKString.getIntegerValue(value);
    }

    /**
     * Unknown strings give character wrapping.
     */
    public static BKView.BKLineBreakMode lineBreakModeForValue(String value) {
        if (value.equals("word-wrap"))
            return BKView.BKLineBreakMode.WordWrapping;
        if (value.equals("character-wrap"))
            return BKView.BKLineBreakMode.CharWrapping;
        if (value.equals("word-wrap"))
            return BKView.BKLineBreakMode.WordWrapping;
        if (value.equals("tail-truncation"))
            return BKView.BKLineBreakMode.TruncatingTail;
        if (value.equals("middle-truncation"))
            return BKView.BKLineBreakMode.TruncatingMiddle;
        if (value.equals("head-truncation"))
            return BKView.BKLineBreakMode.TruncatingHead;
        return BKView.BKLineBreakMode.CharWrapping;
    }

    /**
     * Any string other than vertical yields Horizontal.
     */
    public static BKGeometry.BKOrientation orientationForValue(String value) {

        if (value.equals("horizontal"))
            return BKGeometry.BKOrientation.Horizontal;
        if (value.equals("vertical"))
            return BKGeometry.BKOrientation.Vertical;
        return BKGeometry.BKOrientation.Horizontal;
    }

    /**
     * Parses x,y: for "3, 4" split gives "3" and " 4", which are trimmed to Point(3, 4). Any other
     * part count, such as "1,2,3" or "1," (split drops the trailing empty part), gives the origin.
     */
    public static Point pointForValue(String value) {
        String[] components = value.split(",");
        if (components.length != 2)
            return new Point(0.0f, 0.0f);

        float x = floatForValue(components[0].trim());
        float y = floatForValue(components[1].trim());

        return new Point(x, y);
    }

    /**
     * Same two-part format as pointForValue, read as integer location then length; a bad part
     * count gives an empty range at 0.
     */
    public static Range rangeForValue(String value) {
        String[] components = value.split(",");
        if (components.length != 2)
            return new Range(0, 0);

        int location = intForValue(components[0].trim());
        int length = intForValue(components[1].trim());

        return new Range(location, length);
    }

    /**
     * Expects x, y, width, height: "10,20,100,50" gives a rect at (10, 20) of size 100 x 50; any
     * count other than four gives an all-zero rect.
     */
    public static Rect rectForValue(String value) {
        String[] components = value.split(",");
        if (components.length != 4)
            return new Rect(0.0f, 0.0f, 0.0f, 0.0f);

        float x = floatForValue(components[0].trim());
        float y = floatForValue(components[1].trim());
        float width = floatForValue(components[2].trim());
        float height = floatForValue(components[3].trim());

        return new Rect(x, y, width, height);
    }

    public static PapyrusSelectMode selectModeForValue(String value) {
        if (value.equals("single"))
            return PapyrusSelectMode.Single;
        if (value.equals("multiple"))
            return PapyrusSelectMode.Multiple;
        return PapyrusSelectMode.None;
    }

    /**
     * Reads width then height; a wrong part count gives a zero size.
     */
    public static Size sizeForValue(String value) {
        String[] components = value.split(",");
        if (components.length != 2)
            return new Size(0.0f, 0.0f);

        float width = floatForValue(components[0].trim());
        float height = floatForValue(components[1].trim());

        return new Size(width, height);
    }

    /**
     * Unknown values default to Center.
     */
    public static BKView.BKTextAlignment textAlignmentForValue(String value) {
        if (value.equals("left"))
            return BKView.BKTextAlignment.Left;
        if (value.equals("right"))
            return BKView.BKTextAlignment.Right;
        if (value.equals("center"))
            return BKView.BKTextAlignment.Center;
        return BKView.BKTextAlignment.Center;
    }

    /**
     * An inline object starts the walk at its text node's parent and a block object at its own
     * node. The kind found is returned unless some node on the way up to the root has display set
     * to none; for example, a block object whose grandparent has display none yields NONE.
     */
    public Display getDisplay() {
        ElementNode displayNode = null;
        Display display = Display.NONE;

        if (isInlineObject()) {
            // A text node backs only inline objects, and the walk reads properties from element
            // nodes, so it begins one level up.
            displayNode = (ElementNode)mBox.getNode().getParent();
            display = Display.INLINE;
        }
        else {
            displayNode = (ElementNode)mBox.getNode();
            display = Display.BLOCK;
        }

        while (displayNode != null) {
            String value = displayNode.getProperty("display");
            if (value != null && value.equals("none")) {
                display = Display.NONE;
                break;
            }
            // The walk ends once getParent returns null at the top of the tree.
            displayNode = (ElementNode)displayNode.getParent();
        }

        return display;
    }

    public Rect getFrame() {
        return mBox.getRect();
    }

    public String getGroup() {
        return valueForProperty("group");
    }

    public String getIdentifier() {
        return valueForProperty("id");
    }

    /**
     * The object's location is its node's offset.
     */
    public long getLocation() {
        return mBox.getNode().getOffset();
    }

    public net.jalsavo.papyrus.sbml.Object getObjectBox() {
        return mBox;
    }

    public String getOwner() {
        return valueForProperty("owner");
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public String getPair() {
        return valueForProperty("pair");
    }

    /**
     * Builds a new list of the property keys on each call, so changes to the list do not touch the
     * box.
     */
    public ArrayList<String> getProperties() {
        ArrayList<String> keys = new ArrayList<String>();

        Iterator<String> iter = mBox.getProps().keyIterator();
        while (iter.hasNext()) {
            keys.add(iter.next());
        }

        return keys;
    }

    public String getType() {
        return mBox.getType();
    }

    public String getValue() {
        return valueForProperty("value");
    }

    public View getView() {
        return mView;
    }

    public boolean isBlockObject() {
        return !isInlineObject();
    }

    /**
     * Compares the two string values; since a missing property reads as an empty string, two
     * objects that both lack the property count as equal.
     */
    public boolean isEqualToObject(PapyrusObject other, String property) {
        String value = valueForProperty(property);
        String otherValue = other.valueForProperty(property);
        return value.equals(otherValue) ? true : false;
    }

    /**
     * An object is inline exactly when its box wraps a text node; every other node makes it a
     * block object.
     */
    public boolean isInlineObject() {
        return mBox.getNode() instanceof TextNode;
    }

    /**
     * Only the value yes enables lazy loading.
     */
    public boolean isLazyLoading() {
        String value = valueForProperty("lazy-loading");
        return (value != null && value.equals("yes"));
    }

    public boolean isRandom() {
        String value = valueForProperty("random");
        if (value == null)
            return false;

        return value.equals("yes");
    }

    /**
     * Always true whatever the properties, unlike getDisplay.
     */
    public boolean isVisible() {
        return true;
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * Never returns null: a missing key gives an empty string, so callers test length rather than
     * null.
     */
    public String valueForProperty(String key) {
        String value = mBox.getProps().get(key);
        return (value != null) ? value : "";
    }

    /**
     * Looks up key@component first and falls back to the plain key when that is empty; for
     * example, color with pressed tries color@pressed, then color. An explicitly empty modified
     * value also falls back.
     */
    public String valueForPropertyWithModifier(String key, String component) {
        String propertyKey = String.format("%s@%s", key, component);
        String modValue = valueForProperty(propertyKey);
        return modValue.length() > 0 ? modValue : valueForProperty(key);
    }
}
