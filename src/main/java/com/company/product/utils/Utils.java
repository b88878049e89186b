/*
 * Turns a throwable into text: either a one-line class-and-message description, or its full stack
 * trace as a string.
 */
package com.company.product.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Utils {
    private Utils() {
    }

    public static String getDescription(Throwable t) {
        // A throwable without a message gives "Name: null" through string concatenation.
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    public static String getStacktrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
