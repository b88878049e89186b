/*
 * Immutable value bundling a callback with its schedule, a run deadline and an account; Lombok
 * generates getters, equality and a constructor taking fields in declared order.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.joda.time.DateTime;

@Value
@NonFinal
@AllArgsConstructor
public class CallbackRunRequest {
    ScheduleCallback callback;
    Schedule         schedule;
    DateTime         deadline;
    AccountInfo      accountInfo;
}
