/*
 * Carries a tenant's configuration and the backup folder to runDatabaseBackupOnUpgrade; the folder
 * is created when missing.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BackupDatabaseRequest {
    private DatabaseConfiguration configuration;
    private String                backupPath;
}
