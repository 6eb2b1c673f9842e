/*
 * Serialises nested maps, collections and object arrays into compact JSON text by recursive
 * descent. stringWithDict starts one StringBuilder. appendValue picks the output by the value's
 * runtime type and recurses into containers, while map keys and any value of an unknown type pass
 * through appendString for escaping. Map entries come out in the map's own iteration order, and no
 * whitespace or indentation is added.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes maps, lists, strings, numbers and booleans as JSON text. A Date is written as its
 * milliseconds since the epoch; any other object as the string of its toString().
 */
public class BKJsonWriter {

    public static String stringWithDict(Map<String, ?> dict) {
        StringBuilder builder = new StringBuilder();
        appendValue(builder, dict);
        return builder.toString();
    }

    private static void appendValue(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("null");
        } else if (value instanceof Map) {
            builder.append('{');
            // Keys of any type are written with String.valueOf, so an Integer key 1 becomes "1"
            // and a null key becomes "null".
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>)value).entrySet().iterator();
            boolean first = true;
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                // The first flag puts commas between entries only, never before the first one or
                // after the last.
                if (!first) {
                    builder.append(',');
                }
                first = false;
                appendString(builder, String.valueOf(entry.getKey()));
                builder.append(':');
                appendValue(builder, entry.getValue());
            }
            builder.append('}');
        } else if (value instanceof Collection) {
            builder.append('[');
            boolean first = true;
            for (Object element : (Collection<?>)value) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                appendValue(builder, element);
            }
            builder.append(']');
        } else if (value instanceof Object[]) {
            builder.append('[');
            Object[] array = (Object[])value;
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    builder.append(',');
                }
                appendValue(builder, array[i]);
            }
            builder.append(']');
        } else if (value instanceof Boolean) {
            builder.append(value.toString());
        } else if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            // JSON has no NaN or Infinity, so such values are written as null; e.g. a Double
            // holding 1.0/0 writes null.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                builder.append("null");
            } else {
                // The number's own toString is used, so a Double 2 writes 2.0 while an Integer 2
                // writes 2.
                builder.append(value.toString());
            }
        } else if (value instanceof Date) {
            // Dates become bare numbers, e.g. the epoch itself writes 0.
            builder.append(((Date)value).getTime());
        } else {
            appendString(builder, value.toString());
        }
    }

    private static void appendString(StringBuilder builder, String string) {
        builder.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int)c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        builder.append('"');
    }
}
