package net.jalsavo.papyrus.sbml;

/**
 * Helpers for the objects that the layout places on a page.
 */
public class ObjectHelper {

    /**
     * Font of an object: the object's own props win over the properties its node inherits. Sizes
     * are in SBML units (15 = 1.0, as the callers divide point sizes by 15).
     */
    public static FontSpec makeFontSpec(Node node, PropMap props) {
        ElementNode element = null;
        if (node instanceof ElementNode) {
            element = (ElementNode)node;
        } else if (node != null) {
            element = node.getParent();
        }
        String family = pick(props, element, "font-family", "");
        String size = pick(props, element, "font-size", "1");
        String weight = pick(props, element, "font-weight", "normal");
        String style = pick(props, element, "font-style", "normal");
        String noScale = pick(props, element, "font-no-scale", "no");

        float fontSize;
        try {
            fontSize = Float.parseFloat(size.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            fontSize = 1.0f;
        }
        int fontWeight = Font.WEIGHT_NORMAL;
        if (weight.equals("bold")) {
            fontWeight = Font.WEIGHT_BOLD;
        } else if (weight.matches("[0-9]+")) {
            fontWeight = Integer.parseInt(weight);
        }
        int fontStyle = style.equals("italic") ? Font.STYLE_ITALIC : 0;
        return new FontSpec(family, fontSize, fontWeight, fontStyle, noScale.equals("yes"));
    }

    private static String pick(PropMap props, ElementNode element, String name, String defaultValue) {
        String value = (props != null) ? props.get(name, null) : null;
        if (value == null && element != null) {
            value = element.getDeepProperty(name);
        }
        return (value != null && value.length() > 0) ? value : defaultValue;
    }
}
