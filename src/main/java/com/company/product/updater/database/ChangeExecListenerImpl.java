/*
 * A Liquibase listener that adds one to the applied counter in ProductUpdateState after each
 * changeset runs, then logs that changeset and how it ran.
 */
package com.company.product.updater.database;

import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdateState;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;

import org.slf4j.Logger;

/**
 * Counts each changeset that ran into the update's progress.
 */
public class ChangeExecListenerImpl extends AbstractChangeExecListener {
    private static final Logger log = AbstractLoggingService.getLoggerByName("Main");

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        // Liquibase calls this once per executed changeset, so the applied count grows by one for
        // each. Changesets that are not executed do not reach this method.
        ProductUpdateState.addAppliedUpdateCount(1);
        log.info(LangPlatform.get("service.db.update.changeset.ran", changeSet.toString(false), execType));
    }
}
