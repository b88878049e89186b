/*
 * Exercises DatabaseManagementService end to end against a file-based H2 DB in a JUnit temporary
 * folder. setUp gives each test a new service with its settings file in that folder, stores
 * embedded H2 settings and builds a configuration for tid "0", so no two tests share a DB. Helpers
 * open plain JDBC connections as the same user to create tables and read results. An encrypt
 * helper produces check values from a password over the product's salt, so checkCompatibleDatabase
 * can be driven through each branch. ProductUpdateState's counters are static, so the script test
 * compares them against readings taken before its run.
 */
package com.company.product.updater.database;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.h2.tools.Restore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagementServiceTest {
    private static final String CONFIG = "hibernate.cfg.xml";
    private static final String EMPTY_CHECK = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) = 'product_configuration'";
    private static final String SAVE_SQL = "MERGE INTO product_configuration (name, val) KEY (name) VALUES ({0}, {1})";
    /**
     * The key passed to checkCompatibleDatabase is this password in Base64, the same password the
     * encrypt helper uses.
     */
    private static final String KEY = Base64.encodeBase64String("db-password".getBytes(UTF_8));

    /**
     * JUnit creates and removes this folder for each test, so every test starts with no settings
     * file and no DB.
     */
    @TempDir
    Path dir;
    DatabaseManagementService service;
    DatabaseConfiguration dc;

    @BeforeEach
    void setUp() throws Exception {
        // The service is built directly rather than by Spring, with its settings service pointed
        // into the temporary folder.
        service = new DatabaseManagementService(new UserdataSettingsService(dir.resolve("userdata.properties").toString()));
        service.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest().setDriverClass("org.h2.Driver")
                .setDialect("org.hibernate.dialect.H2Dialect").setUrl("jdbc:h2:" + dir.resolve("db/product"))
                .setPath(dir.resolve("db").toString()).setUsername("sa").setPassword(""));
        // Built from the settings just stored; its path under the temporary folder makes it
        // embedded.
        dc = service.getConfigurationFor("0", true);
    }

    @Test
    void settingsAreStoredAndReadBack() throws Exception {
        // a new service on the same file reads them back, and a null path reads back as ""
        service.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest().setDriverClass("org.postgresql.Driver")
                .setDialect("PgDialect").setUrl("jdbc:postgresql://localhost/product").setUsername("product").setPassword("pw"));
        // A second service reading the same file shows that the settings reached disk, not only
        // memory.
        DatabaseManagementService reread = new DatabaseManagementService(new UserdataSettingsService(dir.resolve("userdata.properties").toString()));
        assertEquals("org.postgresql.Driver", reread.readDatabaseSettings().getDriverClass());
        assertEquals("product", reread.readDatabaseSettings().getUsername());
        assertEquals("pw", reread.readDatabaseSettings().getPassword());
        assertEquals("", reread.getDatabasePath());
        assertFalse(reread.getConfigurationFor("0", true).isEmbedded());

        // url and dialect change only their own setting
        service.overwriteDatabaseUrl("jdbc:postgresql://localhost/other");
        assertEquals("jdbc:postgresql://localhost/other", service.getDatabaseUrl());
        assertEquals("PgDialect", service.getDatabaseDialect());
        service.overwriteDatabaseDialect("OtherDialect");
        assertEquals("OtherDialect", service.getDatabaseDialect());
        assertEquals("jdbc:postgresql://localhost/other", service.getDatabaseUrl());
        // dc was built before the overwrites, and as an immutable value it keeps its embedded
        // path.
        assertTrue(dc.isEmbedded());
    }

    @Test
    void createDatabaseRecordsTheBuild() throws Exception {
        // Before creation there is no build row, so any build needs an update.
        assertTrue(service.doesRequireUpdate("1.2.0", dc).isUpdateRequired());

        createDatabase("1.2.0");
        assertEquals("admin", query("SELECT name FROM account WHERE id = 1"));
        assertEquals("1.2.0", service.doesRequireUpdate("1.2.0", dc).getDatabaseBuild());
        // "1.2" equals the stored "1.2.0" because missing parts count as 0, and "1.10.0" is newer
        // because 10 > 2 as numbers.
        assertFalse(service.doesRequireUpdate("1.2", dc).isUpdateRequired());
        assertTrue(service.doesRequireUpdate("1.10.0", dc).isUpdateRequired());
    }

    @Test
    void runLiquibaseScriptsSyncsTheInitialSchemaOfAFilledDatabase() throws Exception {
        // The table makes EMPTY_CHECK find a row, so the DB is no longer empty when the scripts
        // run.
        execute("CREATE TABLE product_configuration (name VARCHAR(255) PRIMARY KEY, val VARCHAR(1000))");
        // The counters are static and other tests add to them, so only the change from these
        // readings is checked.
        int planned = ProductUpdateState.getPlannedUpdateCount();
        int applied = ProductUpdateState.getAppliedUpdateCount();

        int count = service.runLiquibaseScripts(new RunScriptsRequest().setDc(dc).setConfigPath(CONFIG).setEmptyCheckQuery(EMPTY_CHECK)
                .setCurrentBuild("2").setInitialDbSchemaPath("db/initial.sql").setChangelogDbSchemaPath("db/changelog.sql"))
                .getUpdateChangesetRunCount();
        assertEquals(1, count);
        assertEquals(planned + 2, ProductUpdateState.getPlannedUpdateCount());
        assertTrue(ProductUpdateState.getAppliedUpdateCount() > applied);
        assertEquals("admin", query("SELECT name FROM account WHERE id = 1"));
        // The build passed as currentBuild is recorded in database_build once the scripts finish.
        assertEquals("2", query("SELECT build FROM database_build"));
    }

    @Test
    void runCustomUpdateRunsItsWork() throws Exception {
        // The lambda gets a connection to dc, and the table it creates must then be readable
        // through a separate connection.
        service.runCustomUpdate(dc, "custom", CONFIG, connection -> connection.createStatement().execute("CREATE TABLE custom (id INT)"));
        // COUNT(*) of a new table reads back through getString as "0".
        assertEquals("0", query("SELECT COUNT(*) FROM custom"));
    }

    @Test
    void checkDatabaseConnection() {
        assertTrue(service.checkDatabaseConnection(dc, CONFIG, 5));
        // Nothing answers on port 1, and the check must return false rather than throw.
        DatabaseConfiguration nothingListens = service.getConfigurationFor("0", true, "jdbc:h2:tcp://localhost:1/product", "",
                "org.h2.Driver", "org.hibernate.dialect.H2Dialect", "sa", "");
        assertFalse(service.checkDatabaseConnection(nothingListens, CONFIG, 5));
    }

    @Test
    void checkDatabaseBeingUsed() throws Exception {
        // One overload takes dc and a config path, the other an open connection.
        assertTrue(service.checkDatabaseBeingUsed(dc, CONFIG, "SELECT 1, 1", EMPTY_CHECK, 60));
        try (Connection connection = connect()) {
            // Only the pair returned by the first query differs between these two calls, and that
            // alone flips the result.
            assertFalse(service.checkDatabaseBeingUsed(connection, "SELECT 1050, 1000", "SELECT 1", 60));
            assertTrue(service.checkDatabaseBeingUsed(connection, "SELECT 1070, 1000", "SELECT 1", 60));
        }
    }

    @Test
    void saveProductConfigurationStoresValuesAsGiven() throws Exception {
        createDatabase("1");
        // The apostrophe checks that the value is stored exactly as given, even though it is
        // filled into an SQL template.
        service.saveProductConfiguration(dc, CONFIG, SAVE_SQL, Map.of("product.name", "Bob's product"));
        assertEquals("Bob's product", query("SELECT val FROM product_configuration WHERE name = 'product.name'"));
    }

    @Test
    void checkCompatibleDatabaseOfAMatchingDatabase() throws Exception {
        createDatabase("1");
        service.saveProductConfiguration(dc, CONFIG, SAVE_SQL, Map.of("product.version", "1.0", "multitenancy", "false",
                "encryption", encrypt("aC7xn3.$", "db-password")));
        // Version, multitenancy and a check value encrypted under the same password as KEY are all
        // present, so every check passes.
        assertTrue(checkCompatible("1.0", false, KEY));
    }

    @Test
    void checkCompatibleDatabaseBranches() throws Exception {
        try (Connection connection = connect()) {
            execute("CREATE TABLE product_configuration (name VARCHAR(255) PRIMARY KEY, val VARCHAR(1000))");
            // An existing but empty product_configuration counts as compatible.
            assertTrue(compatible(connection, "1.0", false, KEY).isCompatible());

            put("multitenancy", "false");
            // Multitenancy is stored but no version: the result is incompatible, and encryption is
            // not given as the cause.
            CheckCompatibleDatabaseResponse noVersion = compatible(connection, "1.0", false, KEY);
            assertFalse(noVersion.isCompatible());
            assertFalse(noVersion.isEncryptionFailed());

            put("product.version", "1.10");
            // The stored 1.10 is newer than the requested 1.9 by numeric comparison, so the result
            // is incompatible and reports the stored version.
            CheckCompatibleDatabaseResponse newer = compatible(connection, "1.9", false, KEY);
            assertFalse(newer.isCompatible());
            assertEquals("1.10", newer.getDbProductVersion());

            assertEquals(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE, compatible(connection, "1.10", true, KEY).getCompatibleType());
            put("multitenancy", "true");
            assertEquals(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI, compatible(connection, "1.10", false, KEY).getCompatibleType());

            // Version and multitenancy match, but no encryption row exists: the result is
            // incompatible, with no encryption failure and no type.
            CheckCompatibleDatabaseResponse noEncryption = compatible(connection, "1.10", true, KEY);
            assertFalse(noEncryption.isCompatible());
            assertFalse(noEncryption.isEncryptionFailed());
            assertNull(noEncryption.getCompatibleType());

            put("encryption", encrypt("aC7xn3.$", "db-password"));
            assertTrue(compatible(connection, "1.10", true, KEY).isCompatible());
            // A key made from a different password makes decryption fail, which is reported as
            // encryptionFailed.
            CheckCompatibleDatabaseResponse wrongKey = compatible(connection, "1.10", true, Base64.encodeBase64String("other".getBytes(UTF_8)));
            assertFalse(wrongKey.isCompatible());
            assertTrue(wrongKey.isEncryptionFailed());
        }
    }

    @Test
    void runDatabaseBackupOnSchedule() throws Exception {
        createDatabase("1");
        service.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest().setMasterTenantUuid("0")
                .setDbConfigPath(CONFIG).setBackupPath(dir.resolve("backup").toString()));
        assertRestores();
    }

    @Test
    void runDatabaseBackupOnUpgrade() throws Exception {
        createDatabase("1");
        service.runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setConfiguration(dc).setBackupPath(dir.resolve("backup").toString()));
        assertRestores();
    }

    /**
     * Expects exactly one zip in the backup folder, restores it with H2 into a new folder, and
     * reads the admin account that the schema scripts created.
     */
    private void assertRestores() throws SQLException {
        File[] zips = dir.resolve("backup").toFile().listFiles();
        assertEquals(1, zips.length);
        Restore.execute(zips[0].getPath(), dir.resolve("restored").toString(), null);
        // The name product matches the file name in dc's URL, so the restored files open under the
        // same DB name.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + dir.resolve("restored/product"), "sa", "");
             ResultSet rs = connection.createStatement().executeQuery("SELECT name FROM account WHERE id = 1")) {
            assertTrue(rs.next());
            assertEquals("admin", rs.getString(1));
        }
    }

    /**
     * Creates tenant "0" as master with the given build, using the same schema resources as the
     * script test.
     */
    private void createDatabase(String build) throws Exception {
        service.createDatabase(new CreateDatabaseRequest().setTid("0").setIsMaster(true).setDbConfigPath(CONFIG)
                .setDbEmptyCheckQuery(EMPTY_CHECK).setCurrentBuild(build)
                .setDbInitialSchemaPath("db/initial.sql").setDbChangelogSchemaPath("db/changelog.sql"));
    }

    private boolean checkCompatible(String version, boolean multitenancy, String key) throws Exception {
        return service.checkCompatibleDatabase(dc, CONFIG, version, multitenancy, valueQuery("product.version"),
                valueQuery("multitenancy"), EMPTY_CHECK, key, valueQuery("encryption"));
    }

    /**
     * Uses the connection overload with an empty check that finds the table, so the branches test
     * runs on one open connection.
     */
    private CheckCompatibleDatabaseResponse compatible(Connection connection, String version, boolean multitenancy, String key) throws SQLException {
        return service.checkCompatibleDatabase(connection, version, multitenancy, valueQuery("product.version"),
                valueQuery("multitenancy"), "SELECT 1 FROM product_configuration", key, valueQuery("encryption"));
    }

    private static String valueQuery(String name) {
        // Builds a query that returns the val stored under name, or no row.
        return "SELECT val FROM product_configuration WHERE name = '" + name + "'";
    }

    private void put(String name, String value) throws Exception {
        // Writes one name/value pair through the service's save path, as the product would.
        service.saveProductConfiguration(dc, CONFIG, SAVE_SQL, Map.of(name, value));
    }

    private Connection connect() throws SQLException {
        // Uses dc's URL with the user the stored settings name.
        return DriverManager.getConnection(dc.getUrl(), "sa", "");
    }

    private void execute(String sql) throws SQLException {
        try (Connection connection = connect()) {
            connection.createStatement().execute(sql);
        }
    }

    private String query(String sql) throws SQLException {
        try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            // Returns the first column of the first row, or null when there is no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    // Encrypts as the product does, with the password over the product's salt
    private static String encrypt(String text, String password) throws Exception {
        // Same derivation as EncryptionUtils: 65536 iterations and a 256-bit key over the product
        // salt, so the product can derive the same key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(),
                PlatformConstants.DATABASE_ENCRYPTION_SALT.getBytes(UTF_8), 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decryption must use these same 16 IV bytes, or the first block decrypts wrongly and the
        // check fails.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("PBFKoilATO013Tpv".getBytes(UTF_8)));
        return Base64.encodeBase64String(cipher.doFinal(text.getBytes(UTF_8)));
    }
}
