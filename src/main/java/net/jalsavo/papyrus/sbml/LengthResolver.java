package net.jalsavo.papyrus.sbml;

/**
 * Turns an SBML length ("12", "12px", "1.5em", "50%", "0.5pw", ...) into pixels. Units other than
 * px are resolved by the delegate; a percentage is taken of the content width, or of the content
 * height for vertical properties.
 */
public class LengthResolver {

    public interface Delegate {
        float resolveLengthUnit(LengthResolver resolver, Node node, String property, String unit);
    }

    private final Delegate mDelegate;

    public LengthResolver(Delegate delegate) {
        mDelegate = delegate;
    }

    public float resolveLength(Node node, String property, String length) {
        if (length == null) {
            return 0.0f;
        }
        String value = length.trim();
        int end = value.length();
        while (end > 0 && !Character.isDigit(value.charAt(end - 1)) && value.charAt(end - 1) != '.') {
            end--;
        }
        float number;
        try {
            number = end > 0 ? Float.parseFloat(value.substring(0, end)) : 0.0f;
        } catch (NumberFormatException e) {
            return 0.0f;
        }
        String unit = value.substring(end).trim();
        if (unit.length() == 0 || unit.equals("px")) {
            return number;
        }
        if (unit.equals("%")) {
            String p = property != null ? property : "";
            boolean vertical = p.contains("height") || p.contains("top") || p.contains("bottom");
            return number / 100.0f * mDelegate.resolveLengthUnit(this, node, property, vertical ? "ch" : "cw");
        }
        return number * mDelegate.resolveLengthUnit(this, node, property, unit);
    }
}
