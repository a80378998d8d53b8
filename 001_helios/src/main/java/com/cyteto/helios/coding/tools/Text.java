package com.cyteto.helios.coding.tools;

/** Line helpers for text files. */
public final class Text {

    private Text() {
    }

    /**
     * The lines, split at "\n" or "\r\n". A final line break adds no empty line, so "" has no
     * lines and "a\n\nb\n" has three.
     */
    public static String[] lines(String text) {
        if (text.isEmpty()) {
            return new String[0];
        }
        int end = text.endsWith("\r\n") ? text.length() - 2
                : text.endsWith("\n") ? text.length() - 1 : text.length();
        String body = text.substring(0, end);
        return body.split("\r?\n", -1);
    }

    /** Whether the text uses Windows line ends. */
    public static boolean isCrlf(String text) {
        return text.contains("\r\n");
    }

    /** Every line end as "\r\n"; text already in CRLF stays the same. */
    public static String toCrlf(String text) {
        return text.replace("\r\n", "\n").replace("\n", "\r\n");
    }
}
