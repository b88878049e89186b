/*
 * The result of doesRequireUpdate: whether an update is needed, and the stored build.
 */
package com.company.product.updater.database.call;

import lombok.Value;

@Value
public class UpdateCheckResponse {
    boolean updateRequired;
    /** The last build written to the DB, or null when none is stored. */
    String  databaseBuild;
}
