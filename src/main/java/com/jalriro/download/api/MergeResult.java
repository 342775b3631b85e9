package com.jalriro.download.api;

import androidx.documentfile.provider.DocumentFile;

/**
 * Outcome of a merge or conversion: the saved document on success, else the error if one is known.
 */
public final class MergeResult {
    public boolean success;
    public DocumentFile targetFile;
    public Exception error;
}
