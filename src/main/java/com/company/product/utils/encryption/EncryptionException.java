/*
 * Wraps a JCA failure from EncryptionUtils as a checked exception.
 */
package com.company.product.utils.encryption;

public class EncryptionException extends Exception {
    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
