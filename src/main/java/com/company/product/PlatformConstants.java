/*
 * Holds one shared constant, the salt used to derive the key for the DB check value.
 */
package com.company.product;

public final class PlatformConstants {
    /** The salt of the key that encrypts the DB's check value. */
    public static final String DATABASE_ENCRYPTION_SALT = "kW2pX9sQ4vLr7TzN";

    private PlatformConstants() {
    }
}
