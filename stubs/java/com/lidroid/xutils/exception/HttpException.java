// Small working replacement of xUtils 2's HttpException for this app: HTTP status (0 when none) and message.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private final int exceptionCode;

	/**
	 * Only this constructor exists here, while xUtils has several.
	 */
	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
