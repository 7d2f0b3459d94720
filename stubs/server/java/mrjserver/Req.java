// Stand-in replacement of the app's server, for tests and tries: request parameters (query, form body, multipart).
package mrjserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Req {
	final Map<String, String> p = new HashMap<>();
	final Map<String, File> files = new HashMap<>();

	Req(String query, String type, byte[] body) throws IOException {
		if (query != null) form(new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)); // raw UTF-8 in the request line
		if (type != null && type.startsWith("multipart/")) multipart(type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), body);
		else form(new String(body, StandardCharsets.UTF_8));
	}

	private void form(String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void multipart(String boundary, byte[] body) throws IOException {
		String s = new String(body, StandardCharsets.ISO_8859_1), b = "--" + boundary;
		for (int i = s.indexOf(b); i >= 0;) {
			int h = i + b.length() + 2, e = s.indexOf("\r\n\r\n", h), next = s.indexOf("\r\n" + b, h);
			if (e < 0 || next < 0) break;
			String head = s.substring(h, e), name = attr(head, "name"), fn = attr(head, "filename");
			byte[] v = s.substring(e + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (fn != null) {
				File f = File.createTempFile("mrjup", fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : ".bin");
				f.deleteOnExit();
				Files.write(f.toPath(), v);
				files.put(name, f);
			} else if (name != null) p.put(name, new String(v, StandardCharsets.UTF_8));
			i = next + 2;
		}
	}

	private static String attr(String head, String a) {
		int i = head.indexOf(" " + a + "=\"");
		if (i < 0) i = head.indexOf(";" + a + "=\"");
		if (i < 0) return null;
		i += a.length() + 3;
		return head.substring(i, head.indexOf('"', i));
	}

	public String get(String name) {
		return p.get(name);
	}

	public String need(String name) throws Fail {
		String v = p.get(name);
		if (v == null || v.isEmpty()) throw new Fail("缺少参数" + name);
		return v;
	}

	public int num(String name, int def) {
		try {
			return Integer.parseInt(p.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public File file(String name) {
		return files.get(name);
	}
}
