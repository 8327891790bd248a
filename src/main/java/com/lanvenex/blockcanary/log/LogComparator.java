/*
 * Compares whole file names lexicographically, so different prefixes group apart and, within one
 * prefix, the fixed-width timestamp decides the order.
 */
package com.lanvenex.blockcanary.log;

import java.io.File;
import java.util.Comparator;

/**
 * Orders log files oldest first. Names carry their creation time as "yyyy-MM-dd_HH-mm-ss.SSS"
 * after the prefix, so name order is creation order.
 */
public class LogComparator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
        return lhs.getName().compareTo(rhs.getName());
    }
}
