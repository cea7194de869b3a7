package com.telretra.tigrignaaudiobible;

import android.content.ContentProvider;

/**
 * Each thread sees its own flag. A thread that never set it reads null, not false.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread flag telling whether a transaction is active.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
