package net.jalsavo.papyrus;

/**
 * Params of an action fired from a page style: values are the properties of that style, read
 * through the page. Extra values take precedence over the style's own.
 */
public class PapyrusPageActionParams extends PapyrusActionParams
{
    protected PapyrusPage mPage;
    protected String mStyle;

    public PapyrusPageActionParams(PapyrusPage page, String style) {
        super();

        mPage = page;
        mStyle = style;
    }

    @Override
    public String valueForProperty(String key) {
        key = getActualProperty(key);
        String value = mExtraDict.get(key);
        if (value != null)
            return value;
        return mPage.getValueForProperty(key, mStyle);
    }
}
