/*
 * Keeps string settings in memory, loaded once from a properties file whose path Spring injects.
 * After every change the whole file is rewritten, so after a successful addSetting the file
 * matches memory.
 */
package com.company.product.services.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The user's settings, kept in a properties file. Every change is written to the file at once.
 */
@Service
public class UserdataSettingsService {

    private final Path        file;
    private final Properties  settings = new Properties();

    /**
     * With no stored file the settings start empty; the first addSetting creates the file.
     */
    public UserdataSettingsService(@Value("${userdata.settings:userdata.properties}") String path) throws IOException {
        this.file = Paths.get(path);
        // 1. Load the stored settings, if any
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                settings.load(in);
            }
        }
    }

    /**
     * Sets the value and writes the file. A null value removes the key.
     */
    public void addSetting(String key, String value) throws IOException {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.setProperty(key, value);
        }
        // The whole set is written, not only the changed key. On an IOException the in-memory
        // change has already been made, so memory and file can then differ.
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.store(out, null);
        }
    }

    /**
     * Returns null for a key that was never set or has been removed.
     */
    public String getValue(String key) {
        return settings.getProperty(key);
    }
}
