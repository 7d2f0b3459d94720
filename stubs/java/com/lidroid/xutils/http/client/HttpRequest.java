// Small working replacement of xUtils 2's HttpRequest for this app: only its HttpMethod enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		/**
		 * Only GET and POST, while xUtils also has PUT, DELETE and others.
		 */
		GET, POST
	}
}
