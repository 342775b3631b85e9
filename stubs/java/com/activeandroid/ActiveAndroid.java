package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for ActiveAndroid (library not served): one SQLite database in the app's files. A
 * Model's table is made from its @Table and @Column annotations on first use, with the key column
 * "Id".
 */
public final class ActiveAndroid {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    /**
     * Opens the database of this context; tables are made again on their next use.
     */
    public static synchronized void initialize(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        tables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public static void execSQL(String sql, Object[] bindArgs) {
        getDatabase().execSQL(sql, bindArgs);
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * Creates the table of type when it is missing and returns its name.
     */
    public static synchronized String ensureTable(Class<? extends Model> type) {
        String name = tableName(type);
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : type.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    sql.append(", ").append(column.name()).append(sqlType(field.getType()));
                }
            }
            database.execSQL(sql.append(")").toString());
        }
        return name;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return " TEXT";
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) return " REAL";
        return " INTEGER";
    }
}
