/*
 * The inputs of runLiquibaseScripts: the DB configuration, a flag for tracking update changesets,
 * the Hibernate config, the empty-check query, the build to record, and the initial and changelog
 * schema resources.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunScriptsRequest {
    private DatabaseConfiguration dc;
    private boolean               trackUpdateChangesets;
    private String                configPath;
    private String                emptyCheckQuery;
    private String                currentBuild;
    private String                initialDbSchemaPath;
    private String                changelogDbSchemaPath;
}
