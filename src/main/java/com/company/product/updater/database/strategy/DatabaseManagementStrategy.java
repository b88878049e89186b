/*
 * Holds the DB work that embedded and remote DBs do alike, and leaves disk checks and backups to
 * subclasses. Build tracking uses plain JDBC, not Hibernate. Each call opens its own connection
 * from dc's URL, user and password, creates database_build when missing, and closes the
 * connection. finishUpdateDatabase writes the build after an update, and doesRequireUpdate reads
 * it back and compares it with VersionComparator, so both rely on the table holding one row.
 */
package com.company.product.updater.database.strategy;

import com.company.product.services.settings.VersionComparator;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.utils.hibernate.HibernateUtils;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.SessionFactory;

/**
 * What embedded and remote DBs share: the session factory and the last applied build, kept in
 * the table database_build.
 */
public abstract class DatabaseManagementStrategy {

    /**
     * Delegates to HibernateUtils, so dc's non-null settings replace those in the config file.
     */
    public SessionFactory createSessionFactoryOnUpdateDb(URL configUrl, DatabaseConfiguration dc) {
        return HibernateUtils.create(configUrl, dc);
    }

    public void finishUpdateDatabase(String currentBuild, DatabaseConfiguration dc) throws SQLException {
        try (Connection connection = openBuildTable(dc)) {
            // 1. Replace the one row in one transaction
            connection.setAutoCommit(false);
            try (Statement delete = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO database_build (build) VALUES (?)")) {
                delete.executeUpdate("DELETE FROM database_build");
                insert.setString(1, currentBuild);
                insert.executeUpdate();
            }
            connection.commit();
        }
    }

    /**
     * An update is required when the DB holds no build (it was never updated) or an older one.
     */
    public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        try (Connection connection = openBuildTable(dc);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT build FROM database_build")) {
            // Only the first row is read; finishUpdateDatabase always leaves exactly one.
            String databaseBuild = rs.next() ? rs.getString(1) : null;
            // Example: stored "1.2.0" against current "1.10.0". Part 1 compares 2 with 10 as
            // numbers, the result is negative, and an update is required. Against "1.2" the result
            // is 0, so none is needed.
            boolean updateRequired = databaseBuild == null || VersionComparator.compare(databaseBuild, currentBuild) < 0;
            return new UpdateCheckResponse(updateRequired, databaseBuild);
        } catch (SQLException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Called before a DB is created; the embedded subclass may throw DatabaseNotEnoughFreeSpace
     * here.
     */
    public abstract void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace;

    /**
     * Backs up while the product runs. The service is passed in so a subclass can look up the
     * tenant's configuration and run work on its connection.
     */
    public abstract void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService service) throws DatabaseManagementServiceException;

    /**
     * Backs up during an upgrade, using the configuration carried in the request.
     */
    public abstract void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException;

    // A JDBC connection of dc, with the build table created when missing
    private Connection openBuildTable(DatabaseConfiguration dc) throws SQLException {
        Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUsername(), dc.getPassword());
        try (Statement statement = connection.createStatement()) {
            // The table is created when missing, so every caller also works on a DB that never had
            // a build written. doesRequireUpdate then finds no row and reports an update as
            // required.
            statement.execute("CREATE TABLE IF NOT EXISTS database_build (build VARCHAR(255))");
        } catch (SQLException e) {
            // The connection is closed before rethrowing, because the caller never receives it and
            // could not close it.
            connection.close();
            throw e;
        }
        return connection;
    }
}
