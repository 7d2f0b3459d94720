// Small working replacement of xUtils 2's Selector for this app: one bean class and one "column op ?" condition.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> entityType;
	private String where;
	private String[] args;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** op is SQL text written by the app ("=", "<", "like" ...); value is always bound as a parameter. */
	public Selector where(String columnName, String op, Object value) {
		where = columnName + " " + op + " ?";
		// A null value binds as the text "null", while xUtils writes IS NULL.
		args = new String[] { String.valueOf(value) };
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public String getWhere() {
		return where;
	}

	public String[] getArgs() {
		return args;
	}
}
