/*
 * Stands in for the app's backend: the PHP service behind Urls.HOST (/dapi/do.php, space.php,
 * cp.php, info.php, upgrade.php), the files it serves (uploads under /attachment/, pictures under
 * /pic/), and the place search behind family.jiepang.host (/v1/locations/search). JDK only, all
 * in memory; admin content comes from stub-data.txt beside this class. Replies use the envelope
 * the app reads: {"error":0,"msg":"","msgkey":"","data":...}, error 1 with msg on failure.
 *
 * Endpoints are registered by area (AccountApi, FeedApi): on("cp.php", "friend/add", handler)
 * answers /dapi/cp.php?ac=friend&op=add, on("space.php", "feedday", ...) answers
 * /dapi/space.php?do=feedday; a handler returns the reply's data or throws Fail.
 */
package com.wu.family.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {

	/** One endpoint: returns the reply's data, or throws Fail for an error reply. */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** An error reply: error 1 with this msg and msgkey. */
	public static class Fail extends RuntimeException {
		public final String msgkey;
		/** The reply's data; null gives an empty object. */
		public final Object data;

		public Fail(String msg) {
			this(msg, "");
		}

		public Fail(String msg, String msgkey) {
			this(msg, msgkey, null);
		}

		public Fail(String msg, String msgkey, Object data) {
			super(msg);
			this.msgkey = msgkey;
			this.data = data;
		}
	}

	/** One request: query and form fields (urlencoded or multipart) and uploaded files. */
	public static class Req {
		public final Store store;
		public final Map<String, String> query = new HashMap<String, String>();
		public final Map<String, String> form = new HashMap<String, String>();
		public final Map<String, Store.Upload> files = new HashMap<String, Store.Upload>();

		Req(Store store) {
			this.store = store;
		}

		/** A field from the form, else from the query, else "". */
		public String p(String name) {
			String v = form.get(name);
			if (v == null)
				v = query.get(name);
			return v != null ? v : "";
		}

		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The page the request asks for (page from 1, perpage). */
		public <T> List<T> page(List<T> all, int perpage) {
			int n = Math.max(1, i("perpage", perpage)), from = (Math.max(1, i("page", 1)) - 1) * n;
			return all.subList(Math.min(all.size(), from), Math.min(all.size(), from + n));
		}

		/** The user whose m_auth came with the request, or null. */
		public Store.User meOrNull() {
			String uid = store.auths.get(p("m_auth"));
			return uid != null ? store.users.get(uid) : null;
		}

		public Store.User me() {
			Store.User u = meOrNull();
			if (u == null)
				throw new Fail("登录已失效，请重新登录", "to_login");
			return u;
		}

		/** Keeps an uploaded file of the signed-in user and serves it by its url. */
		public Store.Upload keep(String field) {
			Store.Upload up = files.get(field);
			if (up == null)
				throw new Fail("请选择要上传的文件");
			up.id = store.nextId();
			up.uid = me().uid;
			up.op = p("op");
			up.url = store.host + "/attachment/" + up.id
					+ (up.filename.contains(".") ? up.filename.substring(up.filename.lastIndexOf('.')) : ".jpg");
			up.soundtime = p("soundtime").equals("") ? "0" : p("soundtime");
			try {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(up.bytes));
				if (img != null) {
					up.width = img.getWidth();
					up.height = img.getHeight();
				}
			} catch (Exception e) {
			}
			store.uploads.put(up.id, up);
			return up;
		}
	}

	final HttpServer http;
	final Store store;
	final Map<String, Handler> routes = new HashMap<String, Handler>();

	StubServer(HttpServer http) throws IOException {
		this.http = http;
		store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
		String file = System.getProperty("family.stub.data", "");
		InputStream in = !file.equals("") ? new FileInputStream(file)
				: StubServer.class.getResourceAsStream("stub-data.txt");
		if (in == null && new File("stubs/server/com/wu/family/stub/stub-data.txt").exists())
			in = new FileInputStream("stubs/server/com/wu/family/stub/stub-data.txt");
		if (in != null) {
			store.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			in.close();
		}
		AccountApi.register(this);
		FeedApi.register(this);
		MessageApi.register(this);
		MoreApi.register(this);
		WaterfallApi.register(this);
		SpaceApi.register(this);
		http.createContext("/dapi/", this::api);
		http.createContext("/attachment/", this::attachment);
		http.createContext("/pic/", this::pic);
		http.createContext("/v1/locations/search", this::places);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static StubServer start(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer s = new StubServer(http);
		http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String host() {
		return store.host;
	}

	public void stop() {
		http.stop(0);
	}

	/** The SMS code last issued for an account (register or lost password), or null. */
	public String seccode(String username) {
		synchronized (store) {
			return store.codes.get(username);
		}
	}

	/** Registers an endpoint: action is the ac (do for space.php), optionally "/op". */
	public void on(String script, String action, Handler h) {
		routes.put(script + ":" + action, h);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.host());
	}

	void api(HttpExchange ex) throws IOException {
		Req r = new Req(store);
		parse(ex.getRequestURI().getRawQuery(), r.query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/form-data"))
			multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		else if (body.length > 0)
			parse(new String(body, StandardCharsets.UTF_8), r.form);
		String path = ex.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		String key = script + ":" + r.p(script.equals("space.php") ? "do" : "ac");
		Handler h = routes.get(key + "/" + r.p("op"));
		if (h == null)
			h = routes.get(key);
		int status = 200;
		Map<String, Object> reply;
		if (h == null) {
			status = 404;
			System.err.println("stub server: no endpoint for " + ex.getRequestURI());
			reply = Json.obj("error", 1, "msg", "没有这个接口", "msgkey", "", "data", Json.obj());
		} else {
			try {
				Object data;
				synchronized (store) {
					data = h.handle(r);
				}
				reply = Json.obj("error", 0, "msg", "", "msgkey", "", "data", data != null ? data : Json.obj());
			} catch (Fail f) {
				reply = Json.obj("error", 1, "msg", f.getMessage(), "msgkey", f.msgkey, "data", f.data != null ? f.data : Json.obj());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				reply = Json.obj("error", 1, "msg", e.toString(), "msgkey", "", "data", Json.obj());
			}
		}
		send(ex, status, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	void attachment(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/attachment/".length());
		Store.Upload up;
		synchronized (store) {
			up = store.uploads.get(name.replaceAll("\\..*", ""));
		}
		if (up == null)
			send(ex, 404, "text/plain", new byte[0]);
		else
			send(ex, 200, up.contentType, up.bytes);
	}

	/** Draws a plain picture for /pic/NAME.png, its colour taken from the name. */
	void pic(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath();
		BufferedImage img = new BufferedImage(Store.PIC_W, Store.PIC_H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, Store.PIC_W, Store.PIC_H);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	/** The place search: the data file's places within 5 km, nearest first, a page of count. */
	void places(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), q);
		final double lat = num(q.get("lat")), lon = num(q.get("lon"));
		int page = Math.max(1, (int) num(q.get("page"))), count = (int) num(q.get("count"));
		if (count <= 0)
			count = 20;
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		synchronized (store) {
			for (String[] f : store.data("place"))
				items.add(Json.obj("name", f[0], "addr", f[1], "lat", num(f[2]), "lon", num(f[3]),
						"distance", (int) (Math.hypot(num(f[2]) - lat, num(f[3]) - lon) * 111000)));
		}
		items.removeIf(m -> (Integer) m.get("distance") > 5000);
		items.sort(Comparator.comparing(m -> (Integer) m.get("distance")));
		List<Map<String, Object>> pageItems = items.subList(Math.min(items.size(), (page - 1) * count),
				Math.min(items.size(), page * count));
		send(ex, 200, "application/json; charset=utf-8",
				Json.write(Json.obj("items", pageItems)).getBytes(StandardCharsets.UTF_8));
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void parse(String s, Map<String, String> into) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.equals(""))
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** multipart/form-data: text parts go to the form, file parts to files. */
	static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				Store.Upload up = new Store.Upload();
				up.bytes = content;
				up.contentType = head.matches("(?is).*content-type:.*")
						? head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim()
						: "application/octet-stream";
				up.filename = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				r.files.put(name, up);
			} else {
				r.form.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
