// Stand-in replacement of the app's server, for tests and tries: HTTP on 127.0.0.1, JSON answers, in-memory store.
package mrjserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MrjServer {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	public final Store store = new Store();
	public final File dir; // uploaded files, served at /mrj/upload/<name>
	private final Map<String, Route> routes = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "mrjserver");
		t.setDaemon(true);
		return t;
	});

	private MrjServer(int port) throws IOException {
		dir = Files.createTempDirectory("mrjserver").toFile();
		InputStream in = MrjServer.class.getResourceAsStream("/mrj-seed.json");
		if (in != null) try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			store.seed = GSON.fromJson(r, new TypeToken<Map<String, Object>>() {}.getType());
		}
		Object files = store.seed.get("files"); // seed images (adverts), served like uploads
		if (files instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) files).entrySet())
			Files.write(new File(dir, (String) e.getKey()).toPath(), Base64.getDecoder().decode((String) e.getValue()));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
	}

	public static MrjServer start(int port) throws IOException {
		MrjServer s = new MrjServer(port);
		UserRoutes.register(s);
		BookingRoutes.register(s);
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/mrj/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Sets the handler of a path; returns the one it had. */
	public Route route(String path, Route r) {
		return routes.put(path, r);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/"), type = "application/json;charset=UTF-8";
		if (path.startsWith("/mrj/")) path = path.substring(4);
		byte[] out;
		int code = 200;
		File f = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		Route r = routes.get(path);
		try {
			if (path.startsWith("/upload/") && f.isFile()) {
				out = Files.readAllBytes(f.toPath());
				type = path.endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (r == null) {
				code = 404;
				out = json("10002", "无此接口", null);
			} else {
				Req q = new Req(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
				Object res;
				synchronized (store) { // one request at a time over the in-memory tables
					res = r.handle(q);
				}
				if (res instanceof String && ((String) res).startsWith("<")) {
					type = "text/html;charset=UTF-8";
					out = ((String) res).getBytes(StandardCharsets.UTF_8);
				} else out = json("10001", "成功", res);
			}
		} catch (Fail e) {
			out = json("10002", e.getMessage(), null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			out = json("10003", "服务器错误", null);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	private static byte[] json(String status, String msg, Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status);
		m.put("msg", msg);
		m.put("data", data == null ? new LinkedHashMap<>() : data); // the app reads "data" before "status" in places
		return GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		MrjServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.url());
	}
}
