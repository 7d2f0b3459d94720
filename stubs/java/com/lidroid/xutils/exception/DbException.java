// Small working replacement of xUtils 2's DbException for this app.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	/**
	 * Only the cause constructor exists here, unlike xUtils.
	 */
	public DbException(Throwable cause) {
		super(cause);
	}
}
