package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stand-in for ActiveAndroid's Update (library not served): new Update(type).set("a=?", v)
 * .where("Id=?", id).execute() runs one parameterised UPDATE.
 */
public final class Update {
    private final Class<? extends Model> table;
    private String set;
    private Object[] setArgs;
    private String where;
    private Object[] whereArgs;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    /**
     * In this stub, set returns this same Update, which also holds where and execute;
     * ActiveAndroid's set instead returns a separate Set object.
     */
    public Update set(String set, Object... args) {
        this.set = set;
        this.setArgs = args;
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + ActiveAndroid.ensureTable(table) + " SET " + set + " WHERE " + where;
        ActiveAndroid.getDatabase().execSQL(sql, ArrayUtils.addAll(setArgs, whereArgs));
    }
}
