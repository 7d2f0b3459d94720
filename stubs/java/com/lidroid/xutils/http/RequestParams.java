// Small working replacement of xUtils 2's RequestParams for this app: body parameters written as
// application/x-www-form-urlencoded (UTF-8), or multipart/form-data once a file was added.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no query-string or header parameters, unlike xUtils.
 */
public class RequestParams {
	private final List<Object[]> params = new ArrayList<Object[]>(); // {name, String or File, mime}
	private boolean multipart;

	public void addBodyParameter(String name, String value) {
		params.add(new Object[] { name, value == null ? "" : value, null });
	}

	public void addBodyParameter(String name, File file, String mimeType) {
		params.add(new Object[] { name, file, mimeType });
		multipart = true;
	}

	/** The string parameters as a urlencoded form. */
	public String form() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Object[] p : params)
			if (p[1] instanceof String)
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
						.append(URLEncoder.encode((String) p[1], "UTF-8"));
		return sb.toString();
	}

	/** Writes the body of a POST to the connection. */
	public void write(HttpURLConnection c) throws IOException {
		c.setDoOutput(true);
		String boundary = "----xUtils" + System.nanoTime();
		c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		if (!multipart)
			out.write(form().getBytes("UTF-8"));
		else {
			for (Object[] p : params) {
				StringBuilder h = new StringBuilder("--").append(boundary)
						.append("\r\nContent-Disposition: form-data; name=\"").append(p[0]).append('"');
				if (p[1] instanceof File)
					h.append("; filename=\"").append(((File) p[1]).getName()).append("\"\r\nContent-Type: ").append(p[2]);
				else
					h.append("\r\nContent-Type: text/plain; charset=UTF-8");
				out.write(h.append("\r\n\r\n").toString().getBytes("UTF-8"));
				// Reads the whole file into memory before sending, while xUtils streams it from
				// disk.
				out.write(p[1] instanceof File ? Files.readAllBytes(((File) p[1]).toPath()) : ((String) p[1]).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		out.close();
	}
}
