/*
 * Filename filter keyed on a settable prefix. The default empty prefix matches every name, so any
 * .log file passes until setPrefix narrows it.
 */
package com.lanvenex.blockcanary.log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the ".log" files whose names start with the current prefix.
 */
public class LogFilter implements FilenameFilter {

    private static final String LOG_SUFFIX = ".log";

    private String mPrefix = "";

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Both checks are case-sensitive.
        return name.startsWith(mPrefix) && name.endsWith(LOG_SUFFIX);
    }
}
