package com.lanrelio.newappbebvoo;

import android.content.ContentProvider;

/**
 * The ThreadLocal gives each thread its own transaction flag, unshared with others.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Set to true when we want all our database operations to be part of one transaction.
     */
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
