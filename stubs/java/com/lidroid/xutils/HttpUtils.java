// Small working replacement of xUtils 2's HttpUtils for this app: GET, or POST of a form / multipart body,
// over HttpURLConnection on a background thread; the callback runs on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private final int timeout;

	public HttpUtils() {
		this(15 * 1000);
	}

	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Unlike xUtils 2, whose send returns an HttpHandler that can cancel the request, this stub
	 * returns nothing, so a request cannot be cancelled once started.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				int code = 0;
				String msg;
				try {
					boolean get = method == HttpRequest.HttpMethod.GET;
					String u = get && params != null ? url + (url.contains("?") ? "&" : "?") + params.form() : url;
					HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
					c.setConnectTimeout(timeout);
					c.setReadTimeout(timeout);
					c.setRequestMethod(method.name());
					if (!get && params != null)
						params.write(c);
					code = c.getResponseCode();
					InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;)
							out.write(buf, 0, n);
						in.close();
					}
					c.disconnect();
					if (code / 100 == 2) {
						final String body = out.toString("UTF-8");
						main.post(() -> callBack.onSuccess(new ResponseInfo<String>(body)));
						return;
					}
					msg = c.getResponseMessage();
				} catch (Exception e) {
					msg = e.toString();
				}
				final HttpException error = new HttpException(code, msg);
				final String m = msg;
				main.post(() -> callBack.onFailure(error, m));
			}
		}.start();
	}
}
