/*
 * Names the master tenant, the Hibernate config and the backup folder for a scheduled backup.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunPeriodicDatabaseBackupRequest {
    private String masterTenantUuid;
    private String dbConfigPath;
    private String backupPath;
}
