/*
 * Hands out SLF4J loggers by name; the updater classes shown here all ask for "Main".
 */
package com.company.product.services.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingService {
    public static Logger getLoggerByName(String name) {
        return LoggerFactory.getLogger(name);
    }
}
