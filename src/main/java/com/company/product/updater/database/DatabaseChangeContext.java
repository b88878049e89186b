package com.company.product.updater.database;

import lombok.Value;

/**
 * What a custom change reads through DatabaseManagementService.CHANGESET_CONTEXT while
 * changesets run.
 */
@Value
public class DatabaseChangeContext {
    /** True only for tid "0". */
    boolean defaultTenant;
}
