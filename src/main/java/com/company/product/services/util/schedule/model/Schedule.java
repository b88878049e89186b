/*
 * Declares an empty model class that holds no state and defines no behavior of its own.
 */
package com.company.product.services.util.schedule.model;

public class Schedule {
}
