/*
 * An empty class holding only private log-tag and logging-level constants.
 */
package com.bralatix.telematics.core;

public class TemplateClass {
    
    private static final String LOG_TAG = "TemplateClass";
    private static final int LOGGING_LEVEL = 0;

}
