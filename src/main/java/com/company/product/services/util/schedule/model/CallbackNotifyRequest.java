/*
 * Immutable value bundling a callback, its new next run time and its account; @NonFinal keeps the
 * class open to subclassing.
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
public class CallbackNotifyRequest {
    ScheduleCallback callback;
    DateTime         newNextRunTz;
    AccountInfo      accountInfo;
}
