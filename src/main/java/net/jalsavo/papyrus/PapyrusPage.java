/*
 * Wraps one page of the sbml Page model together with the orientation, font factory and resource
 * loader it is shown with. Resource, image, download and thumbnail requests go to the loader.
 * Style properties are read and written through named Style nodes found in the owning document's
 * style map. The page background comes from the page's background context, and an image takes
 * precedence over a plain color.
 */
package net.jalsavo.papyrus;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.Style;

public class PapyrusPage
{
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    protected Page mImpl;
    protected Orientation mOrientation;
    protected PapyrusFontFactory mFontFactory;
    protected PapyrusResourceLoader mResourceLoader;

    public Page getImpl()
    {
        return mImpl;
    }

    public PapyrusPage(PapyrusBook book, int index)
    {
        mImpl = book.getImpl().getPageAt(index);
        // The book's orientation enum is converted by constant name, so its names must match
        // PORTRAIT and LANDSCAPE or valueOf throws IllegalArgumentException.
        mOrientation = Orientation.valueOf(book.getOrientation().name());
        mFontFactory = book.getFontFactory();
        mResourceLoader = book.getResourceLoader();
    }

    public PapyrusPage(Page page, Orientation orientation, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader)
    {
        mImpl = page;
        mOrientation = orientation;
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;
    }

    public Orientation getOrientation()
    {
        return mOrientation;
    }

    public PapyrusFontFactory getFontFactory()
    {
        return mFontFactory;
    }

    public PapyrusResourceLoader getResourceLoader()
    {
        return mResourceLoader;
    }

    /**
     * Returns null when the document has no style map or no style of that name, and the style
     * methods below then return null or do nothing.
     */
    private Style getStyleNamed(String name)
    {
        Style style = null;

        Map<String,Style> styleMap = getImpl().getDocument().getStyleMap();
        if (styleMap != null) {
            style = styleMap.get(name);
        }

        return style;
    }

    public String getDataPathWithName(String name)
    {
        return mResourceLoader.getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String mediaType)
    {
        return mResourceLoader.getDataPathWithName(name, mediaType);
    }

    public String getResourcePathWithName(String name)
    {
        return mResourceLoader.getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String mediaType)
    {
        return mResourceLoader.getResourcePathWithName(name, mediaType);
    }

    public Section getSectionNodeForIdentifier(String identifier) {
        return mImpl.getDocument().findSectionById(identifier);
    }

    public PapyrusImage getImageNamed(String name)
    {
        return mResourceLoader.loadImageNamed(name);
    }

    public PapyrusImage getImageNamed(String name, boolean mutable)
    {
        return mResourceLoader.loadImageNamed(name, mutable);
    }

    /**
     * No background is returned when the first box belongs to a section other than the document
     * itself. An image that loads wins over the color, and any image method other than "stretch"
     * tiles the bitmap with REPEAT on both axes. A color value of 0 counts as no color, so the
     * result is then null.
     */
    public Drawable getBackgroundColor() {
        if (mImpl.getBoxCount() > 0) {
            if (!mImpl.getBoxAt(0).getSection().equals(mImpl.getDocument())) {
                return null;
            }
        }

        PageBackgroundContext pageBackgroundContext = mImpl.getBackgroundContext();
        if (pageBackgroundContext != null) {
            if (pageBackgroundContext.imageName != null) {
                PapyrusImage papyrusImage = getImageNamed(pageBackgroundContext.imageName);
                if (papyrusImage != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) papyrusImage.getDrawable();
                    if (pageBackgroundContext.imageMethod.equals("stretch") == false) {
                        Shader.TileMode mode = Shader.TileMode.REPEAT;
                        bitmapDrawable.setTileModeXY(mode, mode);
                    }
                    return bitmapDrawable;
                }
            }

            if (pageBackgroundContext.color != 0) {
                return new ColorDrawable(pageBackgroundContext.color);
            }
        }

        return null;
    }

    /**
     * Returns a new empty map on each call.
     */
    public static HashMap<String,String> getBaseProperties()
    {
        return new HashMap<String,String>();
    }

    /**
     * Finds the style covering the given point within BaseKit's default tolerance and returns its
     * name, or null when there is none.
     */
    public String getStyleForProperty(String name, Point point)
    {
        Style style = mImpl.queryStyleForProperty(name, point.x, point.y, BaseKit.getDefaultTolerance());
        return style != null ? style.getName() : null;
    }

    public String getValueForProperty(String name, String style)
    {
        Style styleNode = getStyleNamed(style);
        return styleNode != null ? styleNode.getProperty(name) : null;
    }

    /**
     * Takes the value before the name, and does nothing when the named style does not exist.
     */
    public void setValueForProperty(String value, String name, String style)
    {
        Style styleNode = getStyleNamed(style);
        if (styleNode != null) {
            styleNode.setProperty(name, value);
        }
    }

    public void removeProperty(String name, String style)
    {
        Style styleNode = getStyleNamed(style);
        if (styleNode != null) {
            styleNode.removeProperty(name);
        }
    }

    public boolean downloadImageNamed(String name)
    {
        return mResourceLoader.downloadImageNamed(name);
    }

    public boolean downloadImageNamed(String name, boolean mutable)
    {
        return mResourceLoader.downloadImageNamed(name, mutable);
    }

    public PapyrusImage getThumbnailImageNamed(String name, Size size)
    {
        return mResourceLoader.loadThumbnailImageNamed(name, size);
    }
}
