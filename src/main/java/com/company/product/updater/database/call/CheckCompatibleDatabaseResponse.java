/*
 * The result of a compatibility check: whether it passed, whether the encryption check failed, the
 * DB's stored product version and, when multitenancy differs, in which direction.
 */
package com.company.product.updater.database.call;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class CheckCompatibleDatabaseResponse {
    boolean            compatible;
    /** True only when the encryption check failed. */
    boolean            encryptionFailed;
    String             dbProductVersion;
    COMPATIBLE_TYPE    compatibleType;

    /**
     * Results that involve no multitenancy change use this constructor and leave compatibleType
     * null.
     */
    public CheckCompatibleDatabaseResponse(boolean compatible, boolean encryptionFailed, String dbProductVersion) {
        this(compatible, encryptionFailed, dbProductVersion, null);
    }

    /**
     * The test gets MULTI_TO_SINGLE when the DB stores multitenancy false and the check passes
     * true, and SINGLE_TO_MULTI for the reverse.
     */
    public enum COMPATIBLE_TYPE {
        SINGLE_TO_MULTI, MULTI_TO_SINGLE
    }
}
