/*
 * Stand-in for the servers the app talks to, which can't be had: its own statistics server (conf_purl:
 * the signed "method=" calls, product login, site lists, report pages), the event-analytics server
 * (conf_purl_dplus) and the usage-analytics collector (conf_purl_collect). One HTTP server on
 * 127.0.0.1:18080 that answers from stubs/server/data/standin-data.json and from what the app sent.
 *
 * Tests: StandInServer.start() (once per JVM), then synchronized (server) { server.data() ... } to read
 * what the app sent (data().getJSONObject("recorded")) or to change the data for a case; reset()
 * reloads the data file and clears what was recorded.
 */
package com.talrezo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Name of the thread that owns the port; another class loader (Robolectric sandbox) stops it through it. */
	private static final String KEEPER = "standin-server-" + PORT;
	private static StandInServer running;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Thread keeper;
	private final MainApi mainApi = new MainApi(this);
	private final DplusApi dplusApi = new DplusApi(this);
	private JSONObject data;

	private StandInServer() throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.start();
		keeper = new Thread(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				http.stop(0);
				pool.shutdownNow();
			}
		}, KEEPER);
		keeper.setDaemon(true);
		keeper.start();
		log("listening on " + BASE);
	}

	/** Starts the server once in this JVM; returns the running one when already started (and not stopped since). */
	public static synchronized StandInServer start() {
		if (running != null && running.keeper.isAlive()) {
			return running;
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (KEEPER.equals(t.getName())) { // started by another class loader: take the port over
				stopKeeper(t);
			}
		}
		try {
			running = new StandInServer();
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server cannot listen on " + BASE, e);
		}
		return running;
	}

	public void stop() {
		stopKeeper(keeper);
		synchronized (StandInServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	private static void stopKeeper(Thread t) {
		t.interrupt();
		try {
			t.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/** All mutable state: the data file's content plus "recorded" (what the app sent and was given). */
	public synchronized JSONObject data() {
		return data;
	}

	/** Reloads the data file and clears what was recorded. */
	public synchronized void reset() {
		try {
			JSONObject d = new JSONObject(readDataFile());
			JSONArray events = d.getJSONObject("dplus").getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				e.put("time", eventTime(e).format(TIME));
			}
			JSONObject rec = new JSONObject();
			for (String k : new String[] {"requests", "badSignatures", "feedback", "bindings"}) {
				rec.put(k, new JSONArray());
			}
			for (String k : new String[] {"pushConfig", "follows", "tokens", "sessions", "dplusTokens", "dplusSessions", "collected"}) {
				rec.put(k, new JSONObject());
			}
			d.put("recorded", rec);
			data = d;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stand-in data file unreadable", e);
		}
	}

	private static String readDataFile() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json");
		if (in != null) {
			try (InputStream i = in) {
				return new String(i.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return new String(Files.readAllBytes(new File("stubs/server/data/standin-data.json").toPath()), StandardCharsets.UTF_8);
	}

	/** An event's time: its "time" if it has one, else "daysAgo" days before today at "hour":"minute". */
	static LocalDateTime eventTime(JSONObject e) {
		String t = e.optString("time", "");
		if (t.length() > 0) {
			return LocalDateTime.parse(t, TIME);
		}
		return LocalDate.now().minusDays(e.optInt("daysAgo")).atTime(e.optInt("hour"), e.optInt("minute"));
	}

	JSONObject recorded() {
		return data.optJSONObject("recorded");
	}

	// ---------------------------------------------------------------- HTTP

	/** One request: query and form fields decoded once, the raw query and body, the cookies. */
	static final class Req {
		final String method, path, rawQuery, body;
		final Map<String, String> q = new LinkedHashMap<String, String>();
		final Map<String, String> cookies = new LinkedHashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			form(rawQuery, q);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				form(body, q);
			}
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
				for (String c : header.split(";")) {
					int i = c.indexOf('=');
					if (i > 0) {
						cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
					}
				}
			}
		}

		String p(String key) {
			String v = q.get(key);
			return v == null ? "" : v;
		}
	}

	/** An answer: status, content type, extra headers and body. */
	static final class Resp {
		int status = 200;
		String type;
		byte[] body;
		final List<String[]> headers = new ArrayList<String[]>();

		Resp header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}
	}

	static Resp json(JSONObject o) {
		Resp r = new Resp();
		r.type = "application/json; charset=utf-8";
		r.body = o.toString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Resp html(int status, String title, String bodyHtml) {
		Resp r = new Resp();
		r.status = status;
		r.type = "text/html; charset=utf-8";
		r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
				+ bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Resp redirect(String url) {
		Resp r = html(302, "Moved", "<a href=\"" + esc(url) + "\">" + esc(url) + "</a>");
		return r.header("Location", url);
	}

	static Resp notFound(String what) {
		return html(404, "Not found", "<p>" + esc(what) + "</p>");
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp out;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				recorded().getJSONArray("requests").put(new JSONObject().put("method", r.method).put("path", r.path)
						.put("params", new JSONObject(r.q)));
				out = route(r);
			}
		} catch (Exception e) {
			log("error: " + e);
			out = html(500, "Error", "<p>" + esc(String.valueOf(e)) + "</p>");
		}
		for (String[] h : out.headers) {
			ex.getResponseHeaders().add(h[0], h[1]);
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out.body);
		}
	}

	private Resp route(Req r) throws JSONException {
		String p = r.path;
		if (p.equals("/api")) {
			return mainApi.api(r);
		} else if (p.equals("/login")) {
			return mainApi.login(r);
		} else if (p.equals("/site")) {
			return mainApi.site(r);
		} else if (p.equals("/report")) {
			return mainApi.report(r);
		} else if (p.equals("/timeout")) {
			return mainApi.timeout(r);
		} else if (p.equals("/notice")) {
			return mainApi.notice(r);
		} else if (p.startsWith("/dplus/")) {
			return dplusApi.handle(r);
		} else if (p.equals("/collect")) {
			return collect(r);
		} else if (p.startsWith("/img/") && p.endsWith(".png")) {
			return image(p.substring(5, p.length() - 4));
		}
		return notFound(p);
	}

	/** The usage-analytics collector: keeps each uploaded batch under its token. */
	private Resp collect(Req r) throws JSONException {
		String text = r.body.trim();
		if (!text.startsWith("{") && !text.startsWith("[") && r.q.containsKey("data")) {
			text = r.p("data").trim();
		}
		Object batch = text;
		try {
			if (text.startsWith("{")) {
				batch = new JSONObject(text);
			} else if (text.startsWith("[")) {
				batch = new JSONArray(text);
			}
		} catch (JSONException e) {
			batch = text;
		}
		JSONObject collected = recorded().getJSONObject("collected");
		String token = r.p("token");
		if (!collected.has(token)) {
			collected.put(token, new JSONArray());
		}
		collected.getJSONArray(token).put(batch);
		return json(new JSONObject().put("status", "200").put("statusCode", "1").put("statusMsg", "ok"));
	}

	/** A solid square PNG: products by id ("product-2"), "start" for the start logo. */
	private Resp image(String name) throws JSONException {
		String color = null;
		int size = 96;
		if (name.equals("start")) {
			color = data.getJSONObject("app").optString("startColor", null);
			size = 320;
		} else if (name.startsWith("product-")) {
			JSONObject product = mainApi.product(name.substring(8));
			if (product == null) {
				return notFound(name);
			}
			color = product.optString("color", null);
		}
		int rgb = color != null && color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : name.hashCode() & 0xffffff;
		Resp r = new Resp();
		r.type = "image/png";
		r.body = png(size, rgb);
		return r;
	}

	static byte[] png(int size, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < size; y++) {
					z.write(0); // filter: none
					for (int x = 0; x < size; x++) {
						z.write(rgb >> 16);
						z.write(rgb >> 8);
						z.write(rgb);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0}; // 8-bit RGB
			for (int i = 0; i < 4; i++) {
				ihdr[i] = ihdr[4 + i] = (byte) (size >> (24 - 8 * i));
			}
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = body.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	// ---------------------------------------------------------------- helpers

	static void log(String s) {
		System.out.println("[stand-in server] " + s);
	}

	/** Logs and records a signature that does not match (the call is still answered). */
	void badSignature(Req r, String want) throws JSONException {
		log("signature mismatch on " + r.path + "?" + r.rawQuery + (r.body.isEmpty() ? "" : " body " + r.body) + " (expected " + want + ")");
		recorded().getJSONArray("badSignatures").put(new JSONObject().put("path", r.path).put("query", r.rawQuery).put("body", r.body));
	}

	static String hmacSha1(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			into.put(dec(i < 0 ? pair : pair.substring(0, i)), dec(i < 0 ? "" : pair.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) { // not form text (e.g. a JSON body): keep it as sent
			return s;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A URL the server hands out: paths are made absolute on this server. */
	static String abs(String url) {
		return url.startsWith("/") ? BASE + url : url;
	}

	/** Random [A-Za-z0-9] text, for tokens and session ids. */
	static String randomId(int n) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		java.security.SecureRandom rnd = new java.security.SecureRandom();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return s.toString();
	}

	/** The objects of a JSON array, for plain loops. */
	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) {
				out.add(o);
			}
		}
		return out;
	}

	static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optString(i));
		}
		return out;
	}

	static List<String> keys(JSONObject o) {
		List<String> out = new ArrayList<String>();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			out.add(it.next());
		}
		return out;
	}
}
