/*
 * The connection settings to store. A path left null reads back as "", which marks the DB as
 * remote.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OverwriteDatabaseSettingsRequest {
    private String driverClass;
    private String dialect;
    private String url;
    private String path;
    private String username;
    private String password;
}
