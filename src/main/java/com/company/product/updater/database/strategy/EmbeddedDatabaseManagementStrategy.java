/*
 * Handles the embedded H2 case, where the DB is a set of files under dc's path. Before creation it
 * makes that folder and requires a minimum of usable space. It backs up either online through SQL
 * or offline by zipping the files. Both backups write a new timestamped zip into the backup
 * folder, creating the folder when missing. The scheduled backup runs through the service's
 * runCustomUpdate, on a connection the service opens for the master tenant's configuration.
 */
package com.company.product.updater.database.strategy;

import com.company.product.services.i18n.LangPlatform;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.tools.Backup;
import org.joda.time.DateTime;

/**
 * An H2 DB whose files lie under the configuration's path.
 */
public class EmbeddedDatabaseManagementStrategy extends DatabaseManagementStrategy {
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, compared against the usable space of the folder's
     * file store.
     */
    private static final long MIN_FREE_SPACE = 100L * 1024 * 1024;

    @Override
    public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace {
        try {
            // 1. Create the DB folder
            Path path = Files.createDirectories(Paths.get(dc.getPath()));

            // 2. Check its free space
            long freeSpace = Files.getFileStore(path).getUsableSpace();
            // Example: with 50 MiB free the check fails, and the message carries the path, the
            // minimum and the free bytes.
            if (freeSpace < MIN_FREE_SPACE) {
                throw new DatabaseNotEnoughFreeSpace(LangPlatform.get("service.db.not.enough.free.space", path, MIN_FREE_SPACE, freeSpace));
            }
        } catch (IOException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * The DB is in use, so H2 takes the backup online.
     */
    @Override
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService service) throws DatabaseManagementServiceException {
        // 1. Prepare
        DatabaseConfiguration dc = service.getConfigurationFor(request.getMasterTenantUuid(), true);
        // The folder and file name are prepared before any DB work, so a folder failure throws
        // before runCustomUpdate starts.
        String backupFile = createBackupFile(request.getBackupPath());

        // 2. Back up
        service.runCustomUpdate(dc, LangPlatform.get("service.db.backup.title", backupFile), request.getDbConfigPath(), connection -> {
            // BACKUP TO is H2's online backup statement, and the zip path is bound as a parameter
            // rather than placed in the SQL text.
            try (PreparedStatement backup = connection.prepareStatement("BACKUP TO ?")) {
                backup.setString(1, backupFile);
                backup.execute();
            }
        });
    }

    /**
     * The product is stopped during an upgrade, so the DB files are zipped as they lie.
     */
    @Override
    public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
        try {
            // The last argument is H2's quiet flag, which keeps the tool from printing its
            // progress.
            Backup.execute(createBackupFile(request.getBackupPath()), request.getConfiguration().getPath(), null, true);
        } catch (SQLException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    // The zip to back up into, named by date and time, in the backup folder, created when missing
    private String createBackupFile(String backupPath) throws DatabaseManagementServiceException {
        try {
            Path folder = Files.createDirectories(Paths.get(backupPath));
            // Millisecond precision keeps backups taken within one second apart; for example, a
            // time of 14:03:07.250 gives the suffix 140307-250.zip.
            return folder.resolve(new DateTime().toString("yyyyMMdd-HHmmss-SSS") + ".zip").toString();
        } catch (IOException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }
}
