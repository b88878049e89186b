/*
 * The inputs of createDatabase: tenant, master flag, Hibernate config, empty-check query, the
 * build to record, and the initial and changelog schema resources.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateDatabaseRequest {
    private String  tid;
    private Boolean isMaster;
    private String  dbConfigPath;
    private String  dbEmptyCheckQuery;
    private String  currentBuild;
    private String  dbInitialSchemaPath;
    private String  dbChangelogSchemaPath;
}
