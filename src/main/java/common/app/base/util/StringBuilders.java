package common.app.base.util;

/**
 * Shortcuts for building text: a builder that starts with a text, a label joined to a value,
 * and buffers filled from a run of parts (column names and their SQL types).
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String text, Object value) {
        return text + value;
    }

    public static StringBuffer newBuffer(Object... parts) {
        StringBuffer sb = new StringBuffer();
        appendPairs(sb, parts);
        return sb;
    }

    /**
     * Appends every part in order, for example a column name followed by its type.
     */
    public static void appendPairs(StringBuffer sb, Object... parts) {
        for (Object part : parts) {
            sb.append(part);
        }
    }
}
