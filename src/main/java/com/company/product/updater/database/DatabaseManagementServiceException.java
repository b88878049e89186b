/*
 * Wraps a checked cause, such as an IO or SQL failure, thrown out of the DB service and
 * strategies.
 */
package com.company.product.updater.database;

public class DatabaseManagementServiceException extends Exception {
    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }
}
