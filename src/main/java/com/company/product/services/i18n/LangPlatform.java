/*
 * Looks up message patterns by key in a bundle loaded once, when the class loads, and fills their
 * placeholders with ICU MessageFormat.
 */
package com.company.product.services.i18n;

import com.ibm.icu.text.MessageFormat;

import java.util.ResourceBundle;

/**
 * The platform's messages, from the bundle i18n/platform.properties.
 */
public final class LangPlatform {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("i18n.platform");

    private LangPlatform() {
    }

    /**
     * A key missing from the bundle makes getString throw MissingResourceException.
     */
    public static String get(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
