/*
 * Creates, upgrades, probes and configures the product database. It builds a connection
 * configuration from stored user settings, applies Liquibase schemas, checks whether a database is
 * reachable, in use by a running product or compatible with this build, and saves settings and
 * key-value configuration. Each operation picks the embedded or remote strategy from
 * DatabaseConfiguration.isEmbedded(). Most operations open a short-lived Hibernate SessionFactory
 * and Session from a classpath config resource, work on the raw JDBC connection, and close both.
 * Schema runs publish a per-thread DatabaseChangeContext for their duration, and almost every
 * failure is wrapped in DatabaseManagementServiceException.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.ReadDatabaseSettingsResponse;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.RunScriptsResponse;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.strategy.DatabaseManagementStrategy;
import com.company.product.updater.database.strategy.EmbeddedDatabaseManagementStrategy;
import com.company.product.updater.database.strategy.RemoteDatabaseManagementStrategy;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.ibm.icu.text.MessageFormat;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DatabaseManagementService {

    /**
     * Shared instance constructed with a null settings service in place of an injected one.
     */
    public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);
    /**
     * Set at the start of runLiquibaseScripts and reset to null in its finally block, so code
     * invoked on the same thread during a schema run can read whether the tenant id is "0".
     */
    public static final ThreadLocal<DatabaseChangeContext> CHANGESET_CONTEXT = new ThreadLocal<>();

    /**
     * Backing store for every database.* key read or written below; the database configuration is
     * rebuilt from it on each getConfigurationFor call.
     */
    private final UserdataSettingsService userdataSettingsService;

    /**
     * Static, so every instance shares the same two strategy objects; getStrategy chooses between
     * them per configuration.
     */
    private static final EmbeddedDatabaseManagementStrategy embeddedDatabaseManagementStrategy = new EmbeddedDatabaseManagementStrategy();
    private static final RemoteDatabaseManagementStrategy remoteDatabaseManagementStrategy = new RemoteDatabaseManagementStrategy();
    private static final Logger log = AbstractLoggingService.getLoggerByName("Main");
    /**
     * Passed to both the initial and the changelog Liquibase runs, so changesets bound to other
     * contexts are skipped while changesets with no context still run.
     */
    private static final String CONTEXT_NAME = "production";
    /**
     * Milliseconds slept after each failed attempt in the retry loop of checkDatabaseBeingUsed.
     */
    private static final long WAIT_FOR_DELAY = 2000;
    /**
     * With the post-decrement loop this gives six checks, and up to six 2-second sleeps (about 12
     * s) when every check fails.
     */
    private static final int CHECK_DATABASE_BEING_USED_RETRIES = 6;

    /**
     * Always builds the configuration from stored settings, lets the strategy reject the target
     * first, for instance for lack of space, and only then applies the schemas; the changeset
     * count returned by the run is discarded.
     */
    public void createDatabase(CreateDatabaseRequest request) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace {
        // 1. Prepare
        DatabaseConfiguration dc = getConfigurationFor(request.getTid(), request.getIsMaster());
        DatabaseManagementStrategy strategy = getStrategy(dc);

        // 2. Check free size
        strategy.checkCreateDatabasePrerequisites(dc);

        // 3. Run Liquibase scripts
        RunScriptsRequest runRequest = new RunScriptsRequest()
                .setDc(dc)
                .setTrackUpdateChangesets(false)
                .setConfigPath(request.getDbConfigPath())
                .setEmptyCheckQuery(request.getDbEmptyCheckQuery())
                .setCurrentBuild(request.getCurrentBuild())
                .setInitialDbSchemaPath(request.getDbInitialSchemaPath())
                .setChangelogDbSchemaPath(request.getDbChangelogSchemaPath())
                ;
        // The request does not enable update-changeset tracking, so creation is not treated as an
        // update run.
        runLiquibaseScripts(runRequest);

    }

    /**
     * Reads all six database settings fresh on every call, so a change made through
     * overwriteDatabaseSettings is seen by the next configuration built here.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster) {
        ReadDatabaseSettingsResponse response = readDatabaseSettings();
        return DatabaseConfiguration.create(tid, isMaster, response.getUrl(), response.getPath(), response.getDriverClass(), response.getDialect(), response.getUsername(), response.getPassword());
    }

    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster,
                                                     String url, String path, String driverClass, String dialect, String username, String password) {
        return DatabaseConfiguration.create(tid, isMaster, url, path, driverClass, dialect, username, password);
    }

    /**
     * Opens a strategy-specific session, decides from the empty-check query whether to build the
     * initial schema or only record it as applied, then runs the pending changelog and asks the
     * strategy to store the build number. It returns how many pending changesets were counted as
     * applied, and any failure is rolled back where possible and rethrown as
     * DatabaseManagementServiceException.
     */
    public RunScriptsResponse runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
        try {
            // 1. Prepare
            DateTime startTime = new DateTime();
            DatabaseConfiguration dc = request.getDc();
            DatabaseManagementStrategy strategy = getStrategy(dc);

            // 2. Announce for the log
            log.info(LangPlatform.get("service.db.update.about.to.run", String.valueOf(dc)));
            // Must be set before any Liquibase work starts; the finally block at the end
            // guarantees it is cleared even when the run fails.
            CHANGESET_CONTEXT.set(new DatabaseChangeContext("0".equals(dc.getTid())));

            // 3. Run scripts
            URL url = Thread.currentThread().getContextClassLoader().getResource(request.getConfigPath());

            // 3.1. Create custom session factory
            try (SessionFactory sf = strategy.createSessionFactoryOnUpdateDb(url, dc)) {

                // 3.2. Create session
                try (Session session = sf.openSession()) {
                    //variable that would be filled to return
                    Integer[] appliedChangesetCount = new Integer[1];
                    // 3.3. Run Liquibase scripts
                    session.doWork(connection -> {
                        try {
                            // 3.3.1. We check if DB is empty
                            boolean isEmptyDb = false;

                            // The database counts as empty when the query yields no result set or
                            // zero rows; a query that returns at least one row marks it as
                            // populated.
                            try (Statement sch = connection.createStatement()) {
                                sch.execute(request.getEmptyCheckQuery());
                                ResultSet rs = sch.getResultSet();
                                if (rs == null || !rs.next()) {
                                    isEmptyDb = true;
                                }
                            }
                            log.info(LangPlatform.get("service.db.update.db.empty", isEmptyDb));

                            // 3.3.2 We run initial DB Schema only if DB is Empty
                            Database database = DatabaseFactory.getInstance()
                                    .findCorrectDatabaseImplementation(new JdbcConnection(connection));

                            Liquibase liquibaseInitial = new Liquibase(request.getInitialDbSchemaPath(),
                                    new ClassLoaderResourceAccessor(), database);
                            Contexts contexts = new Contexts(CONTEXT_NAME);
                            // On an empty database the initial schema is really executed.
                            // Otherwise any stale Liquibase lock is released and changeLogSync
                            // only marks the initial changesets as run, so an existing schema is
                            // recorded and not created again.
                            if (isEmptyDb) {
                                liquibaseInitial.update(contexts);
                            } else {
                                //if DB is not empty, we synchronize changes made to the DB changelog into the changelog table
                                liquibaseInitial.forceReleaseLocks();
                                liquibaseInitial.changeLogSync(contexts, new LabelExpression());
                            }
                            // 3.3.3 We run main DB scripts
                            Liquibase changelogLiquibase = new Liquibase(request.getChangelogDbSchemaPath(),
                                    new ClassLoaderResourceAccessor(), database);
                            // Must be listed before update() runs, because afterwards nothing is
                            // left unrun to count.
                            List<ChangeSet> list = changelogLiquibase.listUnrunChangeSets(contexts, new LabelExpression());
                            // Counts only changesets whose failOnError is unset or true. For
                            // example, with 5 pending changesets of which 1 has failOnError=false,
                            // this returns 4, while the planned-update total below still grows by
                            // all 5.
                            appliedChangesetCount[0] = (int) list.stream().filter(changeSet -> changeSet.getFailOnError() == null || changeSet.getFailOnError()).count();
                            ProductUpdateState.addPlannedUpdateCount(list.size());

                            // Registered before update() so every changeset executed by the run is
                            // reported to the listener.
                            changelogLiquibase.setChangeExecListener(new ChangeExecListenerImpl());

                            // After update() the strategy records the current build, so this step
                            // is reached only when every changeset succeeded.
                            changelogLiquibase.update(contexts);

                            // 4. We write last applied build number to DB
                            strategy.finishUpdateDatabase(request.getCurrentBuild(), dc);

                            // 5. Finish
                            DateTime endTime = new DateTime();
                            log.info(LangPlatform.get("service.db.update.db.done", endTime.getMillis() - startTime.getMillis(), String.valueOf(dc)));

                        } catch (Exception e) {
                            // We revert DB changes if error happened
                            try {
                                // Rollback is attempted only when auto-commit is off; in
                                // auto-commit mode the statements already run have committed and
                                // cannot be undone here.
                                if (!connection.getAutoCommit()) {
                                    connection.rollback();
                                }
                            } catch(SQLException ex) {
                                ex.printStackTrace();
                            }
                            // The Work lambda may only throw SQLException, so the cause is wrapped
                            // here and unwrapped into DatabaseManagementServiceException by the
                            // outer catch.
                            throw new SQLException(e);
                        }
                    });

                    return new RunScriptsResponse().setUpdateChangesetRunCount(appliedChangesetCount[0]);
                }
            }


        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        } finally {
            // Clears the thread-local on both success and failure, so a reused thread does not
            // carry the tenant flag into later work.
            CHANGESET_CONTEXT.set(null);
        }
    }

    /**
     * Runs caller-supplied Work on a connection from the strategy's session factory; no
     * transaction is begun here, so committing is left to the Work itself.
     */
    @Deprecated
    public void runCustomUpdate(DatabaseConfiguration dc, String title, String configPath, Work work) throws DatabaseManagementServiceException {
        try {
            // 1. We announce for the log
            if (title != null) {
                log.info(LangPlatform.get("service.db.update.custom.about.to.run", title, String.valueOf(dc)));
            }

            // 2. Create the factory
            URL url = Thread.currentThread().getContextClassLoader().getResource(configPath);
            try (SessionFactory sf = getStrategy(dc).createSessionFactoryOnUpdateDb(url, dc)) {

                // 3. Run the update
                try (Session session = sf.openSession()) {
                    session.doWork(work);
                }

            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Pure delegation; the strategy matching the configuration decides whether the stored build is
     * behind currentBuild.
     */
    public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        DatabaseManagementStrategy strategy = getStrategy(dc);
        return strategy.doesRequireUpdate(currentBuild, dc);
    }

    /**
     * Always targets the master tenant's configuration and passes this service to the strategy so
     * that it can call back into it during the backup.
     */
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request) throws DatabaseManagementServiceException {
        // 1. Get DC for master tenant
        String masterTenantUuid = request.getMasterTenantUuid();
        DatabaseConfiguration dc = getConfigurationFor(masterTenantUuid, true);
        DatabaseManagementStrategy strategy = getStrategy(dc);
        strategy.runDatabaseBackupOnSchedule(request, this);
    }

    public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
        // Unlike the scheduled backup, the configuration comes from the request, not from stored
        // settings.
        DatabaseManagementStrategy strategy = getStrategy(request.getConfiguration());
        strategy.runDatabaseBackupOnUpgrade(request);
    }

    private DatabaseManagementStrategy getStrategy(DatabaseConfiguration configuration) {
        // The only place where embedded versus remote behaviour is selected; every strategy call
        // in this class goes through it.
        return configuration.isEmbedded() ? embeddedDatabaseManagementStrategy : remoteDatabaseManagementStrategy;
    }

    /**
     * Builds the factory with HibernateUtils directly, not through a strategy. Any exception,
     * including a failure to build the factory, is logged and reported as false instead of thrown;
     * timeout is in seconds, as JDBC isValid defines.
     */
    public boolean checkDatabaseConnection(DatabaseConfiguration dc, String dbConfigPath, int timeout) {
        try {
            URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc)) {
                // 1. We check connection
                try (Session session = sf.openSession()) {
                    Boolean[] result = new Boolean[1];
                    // Stays false if doWork fails before assigning, though such a failure would
                    // already reach the catch block.
                    result[0] = false;
                    // 2. Validate the connection
                    session.doWork(connection -> result[0] = connection.isValid(timeout));
                    return result[0];
                }
            }
        } catch (Exception e) {
            log.error(Utils.getStacktrace(e));
            return false;
        }
    }

    /**
     * Returns true once the inner check says the database is free: empty, with no alive record, or
     * with a stale one. It polls up to six times at 2-second intervals, so a recently alive
     * product has about 12 seconds to let its heartbeat expire.
     */
    public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String dbConfigPath, String productAliveQuery, String dbEmptyCheckQuery, Integer aliveInSeconds) throws DatabaseManagementServiceException {
        try {
            // 1. We announce for the log
            log.info(LangPlatform.get("service.db.about.to.check.being.used", String.valueOf(dc)));

            // 2. Create the factory
            URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc)) {

                // 3. Open a session
                try (Session session = sf.openSession()) {
                    Boolean[] result = new Boolean[1];
                    result[0] = false;
                    // 4. Repeat the check with a delay until it passes or retries run out
                    int retry = CHECK_DATABASE_BEING_USED_RETRIES;
                    while (retry-- > 0) {
                        session.doWork(connection -> result[0] = checkDatabaseBeingUsed(connection, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds));
                        if (result[0]) {
                            break;
                        }
                        // Sleeps even after the last failed attempt; an interruption lands in the
                        // catch and becomes DatabaseManagementServiceException.
                        Thread.sleep(WAIT_FOR_DELAY);
                    }
                    return result[0];
                }
            }


        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Shared empty test: true when the statement produces no result set (for example an update
     * count) or a result set with no rows.
     */
    public boolean checkDatabaseEmpty(Connection connection, String dbEmptyCheckQuery) throws SQLException {
        try (Statement sch = connection.createStatement()) {
            sch.execute(dbEmptyCheckQuery);
            ResultSet rs = sch.getResultSet();
            return rs == null || !rs.next();
        }
    }

    /**
     * Despite the name, true means nothing is using the database: it is empty, it has no alive
     * row, or the alive timestamp plus aliveInSeconds is earlier than the database's own clock.
     * For example, with dbNow=1000, timestamp=990 and aliveInSeconds=30, 1020 < 1000 is false, so
     * the product still counts as alive.
     */
    public boolean checkDatabaseBeingUsed(Connection connection, String productAliveQuery, String dbEmptyCheckQuery, Integer aliveInSeconds) throws SQLException {
        // 1. We check if DB is empty
        boolean isEmpty = checkDatabaseEmpty(connection, dbEmptyCheckQuery);
        if (isEmpty) {
            return true;
        }

        // 2. We check if product is alive in the DB
        try (Statement sch = connection.createStatement()) {
            sch.execute(productAliveQuery);
            ResultSet rs = sch.getResultSet();
            if (rs == null || !rs.next()) {
                return true;
            }
            // Both columns are compared directly with aliveInSeconds added, so the alive query
            // must return them in seconds for the arithmetic to hold.
            long dbNow = rs.getLong(1); // now()
            long productAliveTimestamp = rs.getLong(2); // timestamp
            return productAliveTimestamp + aliveInSeconds < dbNow;
        }
    }

    public boolean checkCompatibleDatabase(DatabaseConfiguration dc, String dbConfigPath, String productVersion, boolean multitenancyModeEnabled, String productVersionQuery, String multitenancyModeQuery, String dbEmptyCheckQuery, String dbEncryptionKey, String dbEncryptionQuery) throws DatabaseManagementServiceException {
        try {
            // 1. We announce for the log
            log.info(LangPlatform.get("service.db.about.to.check.compatibility", String.valueOf(dc)));

            // 2. Create the factory
            URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc)) {

                // 3. Open a session
                try (Session session = sf.openSession()) {
                    Boolean[] result = new Boolean[1];
                    result[0] = false;
                    // 4. Run the compatibility check
                    session.doWork(connection -> result[0] = checkCompatibleDatabase(connection, productVersion, multitenancyModeEnabled, productVersionQuery, multitenancyModeQuery, dbEmptyCheckQuery, dbEncryptionKey, dbEncryptionQuery).isCompatible());
                    return result[0];
                }
            }


        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty database, stored product
     * version, multi-tenancy mode, then encryption. An empty database is compatible at once, and
     * the second constructor argument is true only for the encryption failures.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabase(Connection connection, String productVersion, boolean multitenancyModeEnabled, String productVersionQuery, String multitenancyModeQuery, String dbEmptyCheckQuery, String dbEncryptionKey, String dbEncryptionQuery) throws SQLException {
        // 1. We check if DB is empty
        boolean isEmpty = checkDatabaseEmpty(connection, dbEmptyCheckQuery);
        if (isEmpty) {
            return new CheckCompatibleDatabaseResponse(true, false, "");
        }

        // 2. Check version if DB is not empty
        try (Statement sch = connection.createStatement()) {
            sch.execute(productVersionQuery);
            ResultSet rs = sch.getResultSet();
            if (rs == null || !rs.next()) {
                log.warn(LangPlatform.get("updater.update.db.not.compatible.no.version", productVersionQuery));
                return new CheckCompatibleDatabaseResponse(false, false, "");
            } else {
                // 2.1. Get version saved in the DB
                String dbProductVersion = rs.getString(1);
                // 2.2. If DB version is greater than version we should install then bad.
                if (VersionComparator.compare(dbProductVersion, productVersion) > 0) {
                    log.warn(LangPlatform.get("updater.update.db.not.compatible.wrong.version", dbProductVersion, productVersion));
                    return new CheckCompatibleDatabaseResponse(false, false, dbProductVersion);
                }
            }
        }

        // 3. Check multi-tenancy
        try (Statement sch = connection.createStatement()) {
            sch.execute(multitenancyModeQuery);
            ResultSet rs = sch.getResultSet();
            if (rs == null || !rs.next()) {
                log.warn(LangPlatform.get("updater.update.db.not.compatible.no.mt", multitenancyModeQuery));
                return new CheckCompatibleDatabaseResponse(false, false, "");
            } else {
                // 3.1. Get multi-tenancy settings in the DB
                boolean dbMultitenancyModeEnabled = Boolean.parseBoolean(rs.getString(1));
                // 3.2. Can't convert single tenant to multi tenant installation
                if (!multitenancyModeEnabled && dbMultitenancyModeEnabled) {
                    log.warn(LangPlatform.get("updater.update.db.not.compatible.wrong.mt1"));
                    return new CheckCompatibleDatabaseResponse(false, false, "", CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI);
                }
                // 3.3. Can't convert multi tenant to single tenant installation
                if (multitenancyModeEnabled && !dbMultitenancyModeEnabled) {
                    log.warn(LangPlatform.get("updater.update.db.not.compatible.wrong.mt2"));
                    return new CheckCompatibleDatabaseResponse(false, false, "", CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE);
                }
            }
        }

        // 4. Check database encryption
        try (Statement sch = connection.createStatement()) {
            sch.execute(dbEncryptionQuery);
            ResultSet rs = sch.getResultSet();
            if (rs == null || !rs.next()) {
                log.warn(LangPlatform.get("updater.update.db.not.compatible.no.encryption", dbEncryptionQuery));
                return new CheckCompatibleDatabaseResponse(false, false, "");
            } else {
                // 4.1. Get encrypted text in the DB
                String dbEncryptedValue = rs.getString(1);
                // 4.2. Try to decrypt with the provided key
                try {
                    // The configured key is Base64 of the UTF-8 password, and the stored value is
                    // Base64 ciphertext; the value must decrypt to the fixed marker string for the
                    // key to count as correct.
                    String databaseEncryptionPassword = new String(Base64.decodeBase64(dbEncryptionKey), StandardCharsets.UTF_8);
                    byte[] decrypt = EncryptionUtils.decrypt(Base64.decodeBase64(dbEncryptedValue), PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBCQohuQJA076Ddo992UnhNDE-GGL-SY", databaseEncryptionPassword);
                    String decryptedStr = new String(decrypt, StandardCharsets.UTF_8);
                    if (!decryptedStr.equals("aC7xn3.$")) {
                        log.warn(LangPlatform.get("updater.update.db.not.compatible.wrong.encryption"));
                        return new CheckCompatibleDatabaseResponse(false, true, "");
                    }
                } catch (EncryptionException ex) {
                    log.warn(LangPlatform.get("updater.update.db.not.compatible.error.encryption", Utils.getDescription(ex)));
                    return new CheckCompatibleDatabaseResponse(false, true, "");
                }
            }
        }

        // 5. Everything is fine
        return new CheckCompatibleDatabaseResponse(true, false, "");
    }

    /**
     * Formats the SQL template once per entry, with the quoted key as {0} and the quoted value as
     * {1}, and executes the entries one by one inside a single transaction. The commit comes after
     * the last entry, so an exception leaves it uncommitted and the whole call ends in
     * DatabaseManagementServiceException.
     */
    public void saveProductConfiguration(DatabaseConfiguration dc, String dbConfigPath, String productConfigSaveSql, Map<String, String> properties) throws DatabaseManagementServiceException {
        try {
            // 1. We announce for the log
            log.info(LangPlatform.get("service.db.about.to.save.product.configuration", String.valueOf(dc)));

            // 2. Create the factory
            URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc)) {

                // 3. Run the update
                try (Session session = sf.openSession()) {
                    // The transaction is started before doWork so that every per-entry statement
                    // shares it and commits together.
                    Transaction tx = session.beginTransaction();
                    // 4. Save all properties as key-value pairs
                    session.doWork(connection -> {
                        for (Map.Entry<String, String> entry : properties.entrySet()) {
                            try (CallableStatement call = connection.prepareCall(MessageFormat.format(productConfigSaveSql, wrapValue(entry.getKey()), wrapValue(entry.getValue())))) {
                                call.executeUpdate();
                            }
                        }
                    });
                    tx.commit();
                }
            }

        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Writes the six keys that readDatabaseSettings reads; a null path is stored as an empty
     * string, and any Throwable from the settings service is wrapped.
     */
    public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting("database.driverclass", request.getDriverClass());
            userdataSettingsService.addSetting("database.dialect", request.getDialect());
            userdataSettingsService.addSetting("database.url", request.getUrl());
            userdataSettingsService.addSetting("database.path", request.getPath() != null ? request.getPath() : "");
            userdataSettingsService.addSetting("database.usr", request.getUsername());
            userdataSettingsService.addSetting("database.pass", request.getPassword());
        } catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    /**
     * Updates only the URL key; the other stored connection settings are left as they are.
     */
    public void overwriteDatabaseUrl(String url) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting("database.url", url);
        } catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    public void overwriteDatabaseDialect(String dialect) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting("database.dialect", dialect);
        } catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    /**
     * Reads the keys in the order driver class, dialect, url, path, user, password, matching the
     * response constructor's parameters.
     */
    public ReadDatabaseSettingsResponse readDatabaseSettings() {
        return new ReadDatabaseSettingsResponse(userdataSettingsService.getValue("database.driverclass"),
                userdataSettingsService.getValue("database.dialect"),
                userdataSettingsService.getValue("database.url"),
                userdataSettingsService.getValue("database.path"),
                userdataSettingsService.getValue("database.usr"),
                userdataSettingsService.getValue("database.pass")
        );
    }

    /**
     * Returns the stored Base64 key in the form checkCompatibleDatabase expects for
     * dbEncryptionKey.
     */
    public String getDatabaseEncryptionKey() {
        return userdataSettingsService.getValue("database.encryption.key");
    }

    public String getDatabaseUrl() {
        return userdataSettingsService.getValue("database.url");
    }
    public String getDatabaseDialect() {
        return userdataSettingsService.getValue("database.dialect");
    }
    public String getDatabasePath() {
        return userdataSettingsService.getValue("database.path");
    }
    // Quotes the value as an SQL string literal, doubling embedded single quotes
    private String wrapValue(String value) {
        // String.valueOf turns null into the text null, so a null map value becomes the string
        // literal 'null', not SQL NULL; for example, O'Brien becomes 'O''Brien'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
