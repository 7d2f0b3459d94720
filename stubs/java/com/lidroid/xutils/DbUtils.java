// Small working replacement of xUtils 2's DbUtils for this app over real SQLite ("xUtils.db"): a table per
// bean class (its simple name), one TEXT column per non-static, non-transient field; values bound as parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
	private final Context context;

	private DbUtils(Context context) {
		this.context = context;
	}

	/**
	 * Returns a new instance on every call in this stub, unlike xUtils, which reuses one DbUtils
	 * per database name.
	 */
	public static DbUtils create(Context context) {
		return new DbUtils(context);
	}

	public void save(Object entity) throws DbException {
		SQLiteDatabase db = open(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				values.put('"' + f.getName() + '"', v == null ? null : String.valueOf(v));
			}
			db.insertOrThrow(table(entity.getClass()), null, values);
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
	}

	public void deleteAll(Class<?> type) throws DbException {
		SQLiteDatabase db = open(type);
		try {
			db.delete(table(type), null, null);
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
	}

	public <T> List<T> findAll(Class<T> type) throws DbException {
		return query(type, null, null, null);
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<?> list = query(selector.getEntityType(), selector.getWhere(), selector.getArgs(), "1");
		return list.isEmpty() ? null : (T) list.get(0);
	}

	private <T> List<T> query(Class<T> type, String where, String[] args, String limit) throws DbException {
		SQLiteDatabase db = open(type);
		List<T> list = new ArrayList<T>();
		try {
			Cursor c = db.query(table(type), null, where, args, null, null, null, limit);
			while (c.moveToNext()) {
				T entity = type.getDeclaredConstructor().newInstance();
				for (Field f : fields(type)) {
					String s = c.getString(c.getColumnIndexOrThrow(f.getName()));
					Class<?> t = f.getType();
					if (s != null)
						f.set(entity, t == int.class || t == Integer.class ? Integer.valueOf(s)
								: t == long.class || t == Long.class ? Long.valueOf(s)
								: t == double.class || t == Double.class ? Double.valueOf(s)
								: t == boolean.class || t == Boolean.class ? Boolean.valueOf(s) : s);
					else if (!t.isPrimitive())
						f.set(entity, null);
				}
				list.add(entity);
			}
			c.close();
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * This stub opens the database and runs CREATE TABLE IF NOT EXISTS on every call, then each
	 * caller closes it; xUtils keeps one database open per DbUtils.
	 */
	private SQLiteDatabase open(Class<?> type) throws DbException {
		try {
			SQLiteDatabase db = context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
			for (Field f : fields(type))
				sql.append('"').append(f.getName()).append("\" TEXT,");
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
			return db;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static String table(Class<?> type) {
		return '"' + type.getSimpleName() + '"';
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields())
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
				f.setAccessible(true);
				list.add(f);
			}
		return list;
	}
}
