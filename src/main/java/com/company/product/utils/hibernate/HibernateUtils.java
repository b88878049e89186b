/*
 * Builds a Hibernate SessionFactory from a config file and the stored connection settings, with
 * the settings laid over the file's values.
 */
package com.company.product.utils.hibernate;

import com.company.product.updater.database.DatabaseConfiguration;

import java.net.URL;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

public final class HibernateUtils {
    private HibernateUtils() {
    }

    /**
     * A session factory from the config file at configUrl, with the connection settings of dc on
     * top.
     */
    public static SessionFactory create(URL configUrl, DatabaseConfiguration dc) {
        // configure(URL) reads the file first, so the setProperty calls below replace any values
        // it holds.
        Configuration configuration = new Configuration().configure(configUrl);
        setIfPresent(configuration, AvailableSettings.DRIVER, dc.getDriverClass());
        setIfPresent(configuration, AvailableSettings.URL, dc.getUrl());
        setIfPresent(configuration, AvailableSettings.USER, dc.getUsername());
        setIfPresent(configuration, AvailableSettings.PASS, dc.getPassword());
        setIfPresent(configuration, AvailableSettings.DIALECT, dc.getDialect());
        return configuration.buildSessionFactory();
    }

    // A setting that is not stored (null) is left to the config file
    private static void setIfPresent(Configuration configuration, String name, String value) {
        // Skipping null keeps the file's own value in place instead of clearing it.
        if (value != null) {
            configuration.setProperty(name, value);
        }
    }
}
