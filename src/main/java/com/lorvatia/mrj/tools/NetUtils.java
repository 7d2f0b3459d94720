/*
 * Performs a blocking GET and returns the whole body decoded as UTF-8. Timeouts or HTTP errors
 * surface as IOException.
 */
package com.lorvatia.mrj.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

	/** GET url, 返回 UTF-8 文本; 中文和空格按 UTF-8 转义, 如 Android 的 HttpURLConnection */
	public static String getStringFromUrl(String url) throws IOException {
		StringBuilder u = new StringBuilder();
		// Each non-ASCII UTF-8 byte and each space becomes %XX; every other character, including
		// an existing %, is kept. For example, "a b" becomes "a%20b".
		for (byte b : url.getBytes("UTF-8"))
			u.append(b < 0 || b == ' ' ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
		HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
		c.setConnectTimeout(15 * 1000);
		c.setReadTimeout(15 * 1000);
		try {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs after success and after a failed read alike, and the IOException still reaches
			// the caller.
			c.disconnect();
		}
	}
}
