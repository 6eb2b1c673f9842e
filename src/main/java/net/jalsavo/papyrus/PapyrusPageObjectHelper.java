/*
 * Resolves layout values for one object placed on a page. The outer helper wraps a private Impl
 * that it hands to PapyrusObjectHelper and also keeps a typed reference to. resetWithObject points
 * the Impl at an object's box and node and clears its cached font, so it must run before the Impl
 * answers queries for that object. Lengths go through a lazily created LengthResolver, which calls
 * back into resolveLengthUnit. That method maps page units to the page layout's dimensions and
 * "em" to the line height of a font built from the node's style.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectHelper;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.SectionBox;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPageObjectHelper extends PapyrusObjectHelper {
    private static class PapyrusPageObjectHelperImpl implements PapyrusObjectHelper.Impl, LengthResolver.Delegate {
        public PapyrusPageObjectHelperImpl(PapyrusPage page) {
            mPage = page;
        }

        /**
         * Clearing mObjectFont matters: it caches the em font per object, and keeping it would
         * resolve the next object's em units with the previous object's font. With a null box the
         * node stays null, and findSectionBox then returns null.
         */
        public void reset(net.jalsavo.papyrus.sbml.Object box) {
            mBox = box;
            mObjectNode = null;
            mObjectFont = null;

            if (mBox != null)
                mObjectNode = mBox.getNode();
        }

        @Override
        public Rect getBoundary() {
            // The boundary is the enclosing section box narrowed by its horizontal padding.
            // Example: a box at x 20, width 300, with padding-left 10 and padding-right 15, gives
            // x 30 and width 275. With no matching box the result is an empty rect at the origin.
            Box sectionBox = findSectionBox();
            if (sectionBox != null) {
                Rect newRect = sectionBox.getRect();
                String paddingLeftValue = sectionBox.getSection().getDeepProperty("padding-left");
                float paddingLeft = 0;
                float paddingRight = 0;

                // A missing padding property counts as zero.
                if (paddingLeftValue != null)
                    paddingLeft = resolveLength("padding-left", paddingLeftValue);

                String paddingRightValue = sectionBox.getSection().getDeepProperty("padding-right");

                if (paddingRightValue != null)
                    paddingRight = resolveLength("padding-right", paddingRightValue);

                newRect.x += paddingLeft;
                newRect.width -= (paddingLeft + paddingRight);
                return newRect;
            }

            return new Rect(0, 0, 0, 0);
        }

        @Override
        public PapyrusFontFactory getFontFactory() {
            return mPage.getFontFactory();
        }

        private PapyrusFont createNodeFont(Node node) {
            ElementNode elementNode;

            // A non-element node takes its style from its parent element.
            if (node instanceof ElementNode)
                elementNode = (ElementNode)node;
            else
                elementNode = node.getParent();

            PapyrusFontFactory fontFactory = mPage.getFontFactory();

            String family = elementNode.getDeepProperty("font-family");
            float size = getElementFontSize(elementNode);
            String noScale = elementNode.getDeepProperty("font-no-scale");

            // Fallbacks: a fixed default family when none is set, and 14 when the computed size is
            // not positive; NaN also fails size > 0 and falls back.
            if (family == null)
                family = "RixMj M";
            if (!(size > 0))
                size = 14.0f;

            // Weight 400 and the fourth argument 0 are fixed; the final flag is true only when
            // font-no-scale equals "yes" exactly.
            PapyrusFont font = (PapyrusFont)fontFactory.createFont(family,
                    size,
                    400,
                    0,
                    (noScale != null) ? noScale.equals("yes") : false);

            return font;
        }

        /**
         * A value ending in "em" is multiplied, recursively, by the parent section's size; other
         * values are taken as parsed by atof, and a missing font-size counts as 1. Example:
         * "1.5em" under a parent "2em" whose own parent is "10" gives 1.5 × (2 × 10) = 30.
         */
        private float getElementFontSize(ElementNode elementNode) {
            String fontSizeValue = elementNode.getDeepProperty("font-size");
            float fontSize;

            if (fontSizeValue != null) {
                fontSize = atof(fontSizeValue);

                Section parentSection = elementNode.getParent();

                if (parentSection != null && fontSizeValue.endsWith("em"))
                    fontSize *= getElementFontSize(parentSection);
            } else {
                fontSize = 1.0f;
            }

            return fontSize;
        }

        /**
         * Linear scan of the page's boxes for the first SectionBox whose section equals the object
         * node's parent; returns null when there is no node, no parent or no match.
         */
        public Box findSectionBox() {
            if (mObjectNode != null) {
                Node parentSection = mObjectNode.getParent();

                if (parentSection != null) {
                    for (int i = 0; i < mPage.getImpl().getBoxCount(); ++i) {
                        Box box = mPage.getImpl().getBoxAt(i);

                        if (box instanceof SectionBox) {
                            if (parentSection.equals(box.getSection()))
                                return box;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public float resolveLength(String property, String length) {
            // Created on first use and then reused; it is given this Impl as its delegate, so unit
            // lookups come back to resolveLengthUnit.
            if (mLengthResolver == null)
                mLengthResolver = new LengthResolver(this);

            return mLengthResolver.resolveLength(mObjectNode, property, length);
        }

        @Override
        public String getProperty(String name) {
            return mBox.getProps().get(name);
        }

        @Override
        public FontSpec getFontSpec() {
            return ObjectHelper.makeFontSpec(mObjectNode, mBox.getProps());
        }

        @Override
        public Size getImageSize(String imageName) {
            return mPage.getResourceLoader().getSizeForImageNamed(imageName);
        }

        @Override
        public float resolveLengthUnit(LengthResolver resolver, Node node, String property, String unit) {
            // Returns the size of one unit: page or content width and height, the four margins,
            // status bar height, bottom edge, em or dp. Any unit not listed yields 1.
            if (unit.equals("pw"))
                return mPage.getImpl().getLayout().width;
            else if (unit.equals("ph"))
                return mPage.getImpl().getLayout().height;
            else if (unit.equals("cw"))
                return mPage.getImpl().getLayout().contentWidth();
            else if (unit.equals("ch"))
                return mPage.getImpl().getLayout().contentHeight();
            else if (unit.equals("mt"))
                return mPage.getImpl().getLayout().marginTop;
            else if (unit.equals("mr"))
                return mPage.getImpl().getLayout().marginRight;
            else if (unit.equals("mb"))
                return mPage.getImpl().getLayout().marginBottom;
            else if (unit.equals("ml"))
                return mPage.getImpl().getLayout().marginLeft;
            else if (unit.equals("sbh"))
                return mPage.getImpl().getLayout().statusBarHeight;
            else if (unit.equals("eb"))
                return mPage.getImpl().getLayout().edgeBottom;
            else if (unit.equals("em")) {
                // The em font is built once per object and cached until the next reset.
                if (mObjectFont == null)
                    mObjectFont = createNodeFont(mObjectNode);

                return mObjectFont.lineHeight();
            } else if (unit.equals("dp"))
                return DisplayUtils.DP2PX(1.0f);

            return 1.0f;
        }

        private PapyrusPage mPage;
        private LengthResolver mLengthResolver;
        private PapyrusFont mObjectFont;
        private Node mObjectNode;
        private net.jalsavo.papyrus.sbml.Object mBox;
    }

    private PapyrusPageObjectHelperImpl mPageImpl;

    /**
     * Keeps a typed reference to the same Impl passed to super, so resetWithObject can reach
     * reset.
     */
    PapyrusPageObjectHelper(PapyrusPage page) {
        super(new PapyrusPageObjectHelperImpl(page));

        mPageImpl = (PapyrusPageObjectHelperImpl)mImpl;
    }

    public void resetWithObject(PapyrusObject object) {
        mPageImpl.reset(object.getObjectBox());
    }
}
