/*
 * Abstract content-provider base holding a per-thread Boolean named inTransaction.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
