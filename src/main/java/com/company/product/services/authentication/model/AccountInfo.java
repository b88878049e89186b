/*
 * An empty model type that declares no fields or methods.
 */
package com.company.product.services.authentication.model;

public class AccountInfo {
}
