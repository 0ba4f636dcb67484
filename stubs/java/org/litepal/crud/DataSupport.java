/*
 * Stand-in for LitePal's DataSupport (org.litepal.crud): a model class is kept in LitePal's database, in the table
 * named after the class (lower case), made from its fields (one column each, plus "id"). Values go in as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class DataSupport {

    /** Saves every model of the collection in one transaction. */
    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (T model : collection) {
                ContentValues values = new ContentValues();
                for (Field field : fields(model.getClass())) {
                    Object value = field.get(model);
                    if (value instanceof Boolean) {
                        value = (Boolean) value ? 1 : 0;
                    }
                    values.put(field.getName(), value == null ? null : value.toString());
                }
                db.insertOrThrow(table(model.getClass()), null, values);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** conditions[0] is the where clause with ? placeholders, the rest are its values. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /** The model's table, made from its fields when it isn't there yet. */
    static String table(Class<?> type) {
        String name = type.getSimpleName().toLowerCase(Locale.US);
        StringBuilder sql = new StringBuilder("create table if not exists " + name + " (id integer primary key autoincrement");
        for (Field field : fields(type)) {
            Class<?> t = field.getType();
            sql.append(", ").append(field.getName()).append(t == String.class ? " text"
                    : t == float.class || t == double.class || t == Float.class || t == Double.class ? " real" : " integer");
        }
        LitePal.getDatabase().execSQL(sql.append(")").toString());
        return name;
    }

    /** The model's stored fields: all but static, transient and "id". */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && !"id".equalsIgnoreCase(field.getName())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
