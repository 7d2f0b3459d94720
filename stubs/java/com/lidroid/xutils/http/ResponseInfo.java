// Small working replacement of xUtils 2's ResponseInfo for this app: the response body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/**
	 * Carries only the body, while xUtils also carries the status and headers.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
