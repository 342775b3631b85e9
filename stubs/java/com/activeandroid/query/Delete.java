package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's Delete (library not served): starts a delete of matching rows.
 */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
