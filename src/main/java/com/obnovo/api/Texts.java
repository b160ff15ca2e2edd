/*
 * Static text helpers; truncate keeps messages for the panel within their length limit.
 */
package com.obnovo.api;

/**
 * Text helpers shared by the API classes.
 */
final class Texts {

    /** No instances; every member is static. */
    private Texts() {
    }

    /**
     * Cuts text to at most {@code maxLength} characters.
     *
     * @param text the text
     * @param maxLength the limit
     * @return the text itself when it fits, otherwise its first {@code maxLength} characters
     */
    static String truncate(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
