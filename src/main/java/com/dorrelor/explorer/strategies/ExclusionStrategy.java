/*
 * Decides separately whether a given directory or file should be skipped.
 */
package com.dorrelor.explorer.strategies;

import java.io.File;

public interface ExclusionStrategy {
    boolean shouldSkipDirectory(File directory);
    boolean shouldSkipFile(File file);
}
