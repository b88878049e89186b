/*
 * Handles a DB on a separate server. No local disk is checked and no backup is taken. Both backup
 * calls only log a warning naming the tenant or configuration, so callers can invoke them the same
 * way for either strategy.
 */
package com.company.product.updater.database.strategy;

import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;

import org.slf4j.Logger;

/**
 * A DB on a remote server, which keeps its own disk and its own backups.
 */
public class RemoteDatabaseManagementStrategy extends DatabaseManagementStrategy {
    private static final Logger log = AbstractLoggingService.getLoggerByName("Main");

    @Override
    public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) {
        // The server's disk is not ours to check
    }

    @Override
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService service) {
        // Only the tenant id is logged; nothing is backed up.
        log.warn(LangPlatform.get("service.db.backup.remote", request.getMasterTenantUuid()));
    }

    @Override
    public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) {
        // DatabaseConfiguration's toString leaves out the password, so the warning can carry the
        // whole configuration.
        log.warn(LangPlatform.get("service.db.backup.remote", request.getConfiguration()));
    }
}
