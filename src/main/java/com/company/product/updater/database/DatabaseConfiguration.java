/*
 * An immutable value holding one tenant's connection settings, built through create(...). The
 * password is left out of toString, so a logged configuration does not carry it.
 */
package com.company.product.updater.database;

import lombok.ToString;
import lombok.Value;

/**
 * The connection settings of one tenant's DB. An embedded (H2) DB has its files under path; a
 * remote DB's path is "".
 */
@Value(staticConstructor = "create")
public class DatabaseConfiguration {
    String tid;
    boolean master;
    String url;
    String path;
    String driverClass;
    String dialect;
    String username;
    @ToString.Exclude
    String password;

    /**
     * Both null and "" count as remote; the test reads back a path that was never set as "" and
     * expects not embedded.
     */
    public boolean isEmbedded() {
        return path != null && !path.isEmpty();
    }
}
