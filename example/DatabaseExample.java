/*
 * Runs the DB back end on its own against an embedded H2 DB in a fresh temporary folder. A Spring
 * context scanning the product package supplies DatabaseManagementService. The service stores H2
 * connection settings, builds a configuration for tid "0", creates the schema, and is then asked
 * whether builds 1.0 and 1.1 need an update. Last, it writes three product_configuration rows and
 * checks whether the DB is compatible with version 1.0. The settings-file property must be set
 * before the context starts, because the settings service takes its path when Spring creates it.
 */
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The back end's part, and no more: Spring creates the service, which then creates an H2 DB in a
 * temporary folder and checks it.
 */
public class DatabaseExample {
    private static final String CONFIG = "hibernate.cfg.xml";
    private static final String EMPTY_CHECK = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) = 'product_configuration'";

    public static void main(String[] args) throws Exception {
        // 1. Point the settings file at a temporary folder
        Path dir = Files.createTempDirectory("db-example");
        // This is set before the context is built: UserdataSettingsService takes this path in its
        // constructor, so a later change would not reach it.
        System.setProperty("userdata.settings", dir.resolve("userdata.properties").toString());

        // Try-with-resources closes the context when main ends, also when a call throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company.product")) {
            // 2. Store the settings of an H2 folder
            DatabaseManagementService service = context.getBean(DatabaseManagementService.class);
            service.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest().setDriverClass("org.h2.Driver")
                    .setDialect("org.hibernate.dialect.H2Dialect").setUrl("jdbc:h2:" + dir.resolve("db/product"))
                    .setPath(dir.resolve("db").toString()).setUsername("sa").setPassword(""));
            // dc is reused by every later call, and tid "0" with master true matches the pair
            // passed to createDatabase.
            DatabaseConfiguration dc = service.getConfigurationFor("0", true);

            // 3. Create the DB and check it
            service.createDatabase(new CreateDatabaseRequest().setTid("0").setIsMaster(true).setDbConfigPath(CONFIG)
                    .setDbEmptyCheckQuery(EMPTY_CHECK).setCurrentBuild("1.0")
                    .setDbInitialSchemaPath("db/initial.sql").setDbChangelogSchemaPath("db/changelog.sql"));
            System.out.println("createDatabase: done in " + dc.getPath());
            // Build "1.0" was just recorded, so 1.0 should need no update, while 1.1 is newer by
            // VersionComparator and should need one.
            System.out.println("doesRequireUpdate 1.0: " + service.doesRequireUpdate("1.0", dc));
            System.out.println("doesRequireUpdate 1.1: " + service.doesRequireUpdate("1.1", dc));

            // "bIHija3OXjWsx5EPS5xxQU==" is the check value encrypted with the key "db-password"
            service.saveProductConfiguration(dc, CONFIG, "MERGE INTO product_configuration (name, val) KEY (name) VALUES ({0}, {1})",
                    Map.of("product.version", "1.0", "multitenancy", "false", "encryption", "bIHija3OXjWsx5EPS5xxQU=="));
            System.out.println("saveProductConfiguration: product.version, multitenancy, encryption");

            // Each check query is this prefix plus a quoted name, so it returns the single val
            // stored under that name, or no row.
            String query = "SELECT val FROM product_configuration WHERE name = ";
            // The arguments run in the same order as the test's checkCompatible helper: version,
            // multitenancy flag, version query, multitenancy query, empty check, Base64 key,
            // encryption query.
            System.out.println("checkCompatibleDatabase 1.0: " + service.checkCompatibleDatabase(dc, CONFIG, "1.0", false,
                    query + "'product.version'", query + "'multitenancy'", EMPTY_CHECK, "ZGItcGFzc3dvcmQ=", query + "'encryption'"));
        }
    }
}
