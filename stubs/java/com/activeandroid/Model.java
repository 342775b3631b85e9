/*
 * Writes and reads @Column fields by reflection; unlike ActiveAndroid, which also maps boolean and
 * other field types, save() here casts any non-number to String, so a boolean field throws
 * ClassCastException.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * Stand-in for ActiveAndroid's Model (library not served): a row of the table named by @Table.
 * Fields with @Column (String, int or long) are read and written by reflection; save() inserts or
 * updates by Id.
 */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        String table = ActiveAndroid.ensureTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : getClass().getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;
                field.setAccessible(true);
                Object value = field.get(this);
                if (value instanceof Number) values.put(column.name(), ((Number) value).longValue());
                else values.put(column.name(), (String) value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : getClass().getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) continue;
            int i = cursor.getColumnIndex(column.name());
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == String.class) field.set(this, cursor.getString(i));
            else if (type == int.class) field.setInt(this, cursor.getInt(i));
            else field.setLong(this, cursor.getLong(i));
        }
    }
}
