/*
 * The stored connection settings, as readDatabaseSettings returns them.
 */
package com.company.product.updater.database.call;

import lombok.Value;

@Value
public class ReadDatabaseSettingsResponse {
    String driverClass;
    String dialect;
    String url;
    String path;
    String username;
    String password;
}
