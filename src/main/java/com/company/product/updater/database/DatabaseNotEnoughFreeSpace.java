/*
 * Thrown by the embedded strategy when the DB folder's disk has too little usable space.
 */
package com.company.product.updater.database;

public class DatabaseNotEnoughFreeSpace extends Exception {
    public DatabaseNotEnoughFreeSpace(String message) {
        super(message);
    }
}
