/*
 * Stand-in for the app's own statistics server: the signed GET calls on purl ("/api?method=..."),
 * product login ("/login"), the site endpoints ("/site?a=..."), the report pages with their session
 * cookie, and the notice pages. Part of StandInServer.
 */
package com.talrezo.server;

import static com.talrezo.server.StandInServer.BASE;
import static com.talrezo.server.StandInServer.abs;
import static com.talrezo.server.StandInServer.dec;
import static com.talrezo.server.StandInServer.enc;
import static com.talrezo.server.StandInServer.esc;
import static com.talrezo.server.StandInServer.html;
import static com.talrezo.server.StandInServer.json;
import static com.talrezo.server.StandInServer.objects;
import static com.talrezo.server.StandInServer.strings;

import com.talrezo.server.StandInServer.Req;
import com.talrezo.server.StandInServer.Resp;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's own statistics server from the server's data and its recorded state. api
 * computes an HMAC-SHA1 over the raw query up to the last "&sig=" and passes any mismatch to
 * server.badSignature. It then dispatches on the method parameter to the whois, notice, push,
 * feedback and binding handlers, which write follows, push settings, feedback and bindings into
 * the recorded state. Product login records a token for the account. site's setToken turns that
 * token into a session cookie, and report and timeout read the cookie back to find the account and
 * the sites it owns.
 */
class MainApi {

	/** The app's R.string.sign_team; the signing key is it plus this suffix (DataSign.getKey). */
	static final String SIGN_KEY = "cnzzandroid" + "_SIGN_SECRET_PLACEHOLDER";
	static final String SESSION_COOKIE = "sid";

	private final StandInServer server;

	MainApi(StandInServer server) {
		this.server = server;
	}

	private JSONObject data() {
		return server.data();
	}

	private static JSONObject status(String code, String msg) throws JSONException {
		return new JSONObject().put("statusCode", code).put("statusMsg", msg);
	}

	// ---------------------------------------------------------------- purl: signed "method=" calls

	Resp api(Req r) throws JSONException {
		String raw = r.rawQuery;
		int i = raw.lastIndexOf("&sig=");
		String want = StandInServer.hmacSha1(i < 0 ? raw : raw.substring(0, i), SIGN_KEY);
		if (!want.equals(r.p("sig"))) {
			server.badSignature(r, want);
		}
		String m = r.p("method");
		switch (m) {
			case "updateInfo": return json(updateInfo());
			case "getProductList": return json(productList());
			case "versionCheck": return json(versionCheck(r.p("version")));
			case "domainList": return json(domainList(dec(r.p("domain")), r.p("type")));
			case "domain": return json(domainDetail(dec(r.p("domain"))));
			case "domainFollow": return json(domainFollow(r));
			case "getNotice": return json(notices(r.p("cond")));
			case "getPushConfig": return json(pushConfig(r.p("device_id")));
			case "setPushConfig": return json(setPushConfig(r.p("device_id"), r.p("config")));
			case "feedback": return json(feedback(r));
			case "bindDevice": return json(bind(r, true));
			case "unBindDevice": return json(bind(r, false));
			default: return json(status("-1", "unknown method " + m));
		}
	}

	private JSONObject updateInfo() throws JSONException {
		JSONObject app = data().getJSONObject("app");
		return status("1", "ok").put("serial", app.getInt("serial"))
				.put("data", new JSONObject().put("purl", BASE + "/api").put("slogo", abs(app.getString("startLogo"))));
	}

	JSONObject product(String id) {
		for (JSONObject p : objects(data().optJSONArray("products"))) {
			if (p.optString("id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	private JSONObject productList() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject p : objects(data().getJSONArray("products"))) {
			boolean login = p.optBoolean("loginFlag");
			list.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
					.put("logo", BASE + "/img/product-" + p.getString("id") + ".png").put("describe", p.optString("describe"))
					.put("loginFlag", login).put("loginUrl", login ? BASE + "/login" : "").put("siteUrl", BASE + "/site")
					.put("subFlag", p.optBoolean("subFlag")).put("loginType", p.optString("loginType"))
					.put("statusFlag", p.optString("statusFlag", "1")));
		}
		return status("1", "ok").put("serial", data().getJSONObject("app").getInt("serial")).put("data", list);
	}

	/** Offers the download only when the data's latest version is newer than the one sent. */
	private JSONObject versionCheck(String sent) throws JSONException {
		JSONObject app = data().getJSONObject("app");
		String latest = app.getString("latestVersion");
		JSONObject out = status("1", "ok").put("version", latest);
		if (compareVersions(latest, sent) > 0) {
			out.put("downloadUrl", abs(app.getString("downloadUrl"))).put("describe", app.optString("describe"));
		}
		return out;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(number(i < x.length ? x[i] : ""), number(i < y.length ? y[i] : ""));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static long number(String s) {
		String digits = s.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	// ---------------------------------------------------------------- whois

	private JSONObject whoisRecord(String domain) throws JSONException {
		for (JSONObject rec : objects(data().getJSONObject("whois").optJSONArray("records"))) {
			if (rec.optString("domain").equalsIgnoreCase(domain)) {
				return rec;
			}
		}
		return null;
	}

	private static boolean registered(JSONObject rec) {
		return rec != null && "registered".equals(rec.optString("status"));
	}

	/** "one": the domain itself; "other": the same name under the other suffixes; "all": every suffix. */
	private JSONObject domainList(String domain, String type) throws JSONException {
		domain = domain.trim().toLowerCase();
		int dot = domain.indexOf('.');
		if (dot <= 0) {
			return status("-1", "invalid domain");
		}
		String name = domain.substring(0, dot), suffix = domain.substring(dot);
		List<String> domains = new ArrayList<String>();
		if (!type.equals("other") && !type.equals("all")) {
			domains.add(domain);
		} else {
			for (String s : strings(data().getJSONObject("whois").getJSONArray("suffixes"))) {
				if (type.equals("all") || !s.equals(suffix)) {
					domains.add(name + s);
				}
			}
		}
		JSONObject rows = new JSONObject();
		for (int i = 0; i < domains.size(); i++) {
			JSONObject rec = whoisRecord(domains.get(i));
			int st = rec == null ? 3 : registered(rec) ? 2 : 1; // 3 unknown, 2 registered, 1 free
			rows.put(String.valueOf(i), new JSONObject().put("name", domains.get(i)).put("domain_status", st)
					.put("email", st == 2 ? rec.optString("email") : "").put("registered", st == 2 ? rec.optString("registrar") : ""));
		}
		return status("1", "ok").put("data", rows);
	}

	private JSONObject domainDetail(String domain) throws JSONException {
		JSONObject rec = whoisRecord(domain.trim());
		if (!registered(rec)) {
			return status("0", "domain not registered").put("data", new JSONArray());
		}
		String[][] rows = {{"name", "所有者", "owner"}, {"email", "联系邮箱", "email"}, {"registrar", "注册商", "registrar"},
				{"created", "注册日期", "created"}, {"expires", "过期日期", "expires"}, {"dstatus", "域名状态", "dstatus"}};
		JSONArray out = new JSONArray();
		for (String[] row : rows) {
			out.put(new JSONObject().put("ltype", row[0]).put("lname", row[1]).put("lvalue", rec.optString(row[2])));
		}
		out.put(new JSONObject().put("ltype", "dnsinfo").put("lname", "DNS服务器")
				.put("lvalue", String.join("\n", strings(rec.optJSONArray("dns")))));
		return status("1", "ok").put("data", out);
	}

	/** Followed domains are kept per device (deviceId): add stores the details sent, cancel removes. */
	private JSONObject domainFollow(Req r) throws JSONException {
		JSONObject follows = server.recorded().getJSONObject("follows");
		String device = r.p("deviceId");
		if (!follows.has(device)) {
			follows.put(device, new JSONArray());
		}
		String action = r.p("action");
		String domain = action.equals("cancel") ? dec(r.p("domain")) : r.p("domain");
		if (domain.isEmpty() || !(action.equals("add") || action.equals("cancel"))) {
			return status("0", "bad request");
		}
		JSONArray kept = new JSONArray();
		for (JSONObject f : objects(follows.getJSONArray(device))) {
			if (!f.optString("domain").equals(domain)) {
				kept.put(f);
			}
		}
		if (action.equals("add")) {
			kept.put(new JSONObject().put("domain", domain).put("status", r.p("statues")).put("created", r.p("create_time"))
					.put("expires", r.p("expired_time")).put("usernick", r.p("usernick")));
		}
		follows.put(device, kept);
		return status("1", "ok");
	}

	// ---------------------------------------------------------------- notices, push, feedback

	/** Notices newer than cond.time, newest first. */
	private JSONObject notices(String cond) throws JSONException {
		String since = "";
		try {
			since = new JSONObject(cond).optString("time", "");
		} catch (JSONException e) {
			since = "";
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject n : objects(data().getJSONArray("notices"))) {
			if (n.optString("time").compareTo(since) > 0) {
				list.add(n);
			}
		}
		list.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		JSONArray out = new JSONArray();
		for (JSONObject n : list) {
			out.put(new JSONObject().put("title", n.optString("title")).put("text", n.optString("text"))
					.put("link", abs(n.optString("link"))).put("time", n.optString("time")));
		}
		return status("1", "ok").put("list", out);
	}

	/** The push categories with this device's settings (the data's default where it set none). */
	private JSONObject pushConfig(String device) throws JSONException {
		JSONObject mine = server.recorded().getJSONObject("pushConfig").optJSONObject(device);
		JSONArray out = new JSONArray();
		for (JSONObject c : objects(data().getJSONArray("pushCategories"))) {
			String id = c.getString("id");
			out.put(new JSONObject().put("id", id).put("name", c.optString("name")).put("desc", c.opt("desc") == null ? JSONObject.NULL : c.opt("desc"))
					.put("open", mine != null && mine.has(id) ? mine.getInt(id) : c.optInt("open")));
		}
		return status("1", "ok").put("config", out);
	}

	private JSONObject setPushConfig(String device, String config) throws JSONException {
		JSONObject sent;
		try {
			sent = new JSONObject(config);
		} catch (JSONException e) {
			return status("0", "config is not JSON");
		}
		JSONObject all = server.recorded().getJSONObject("pushConfig");
		JSONObject mine = all.optJSONObject(device) != null ? all.getJSONObject(device) : new JSONObject();
		for (JSONObject c : objects(data().getJSONArray("pushCategories"))) {
			String id = c.getString("id");
			if (sent.has(id)) {
				mine.put(id, sent.getInt(id));
			}
		}
		all.put(device, mine);
		return status("1", "ok");
	}

	private JSONObject feedback(Req r) throws JSONException {
		String content = r.p("feedbackContent");
		if (content.trim().isEmpty()) {
			return status("0", "empty feedback");
		}
		server.recorded().getJSONArray("feedback").put(new JSONObject().put("deviceId", r.p("deviceId"))
				.put("tb_device_id", r.p("tb_device_id")).put("content", content).put("time", LocalDateTime.now().format(StandInServer.TIME)));
		return status("1", "ok");
	}

	/** Binds (or unbinds) a push device to a product account: usernick in product group. */
	private JSONObject bind(Req r, boolean add) throws JSONException {
		String user = r.p("usernick"), group = r.p("group"), device = r.p("tb_device_id");
		if (add && account(group, user) == null) {
			return status("0", "no such account");
		}
		JSONArray bindings = server.recorded().getJSONArray("bindings");
		JSONArray kept = new JSONArray();
		for (JSONObject b : objects(bindings)) {
			if (!(b.optString("usernick").equals(user) && b.optString("group").equals(group) && b.optString("device").equals(device))) {
				kept.put(b);
			}
		}
		if (add) {
			kept.put(new JSONObject().put("usernick", user).put("group", group).put("company", r.p("company"))
					.put("sid", r.p("sid")).put("device", device).put("os", r.p("os")));
		}
		server.recorded().put("bindings", kept);
		return status("1", "ok");
	}

	// ---------------------------------------------------------------- product login and sites

	JSONObject account(String productId, String username) {
		JSONObject p = product(productId);
		for (JSONObject a : objects(p == null ? null : p.optJSONArray("accounts"))) {
			if (a.optString("username").equals(username)) {
				return a;
			}
		}
		return null;
	}

	/** Form: username, password (md5), compname, t=login, productId, deviceId. */
	Resp login(Req r) throws JSONException {
		JSONObject a = account(r.p("productId"), r.p("username"));
		if (a == null || !a.optString("password").equalsIgnoreCase(r.p("password"))) {
			return json(status("0", "用户名或密码错误"));
		}
		if (a.has("company") && !a.getString("company").equalsIgnoreCase(r.p("compname").trim())) {
			return json(status("0", "公司名称错误"));
		}
		String token = StandInServer.randomId(24);
		server.recorded().getJSONObject("tokens").put(token, new JSONObject().put("productId", r.p("productId"))
				.put("username", a.getString("username")).put("deviceId", r.p("deviceId")));
		String code = a.optString("oldUser", "");
		return json(status(code.isEmpty() ? "1" : code, code.isEmpty() ? "ok" : "旧版账户，请先升级账户")
				.put("data", new JSONObject().put("token", token).put("siteName", a.optString("siteName"))));
	}

	/** The account a token was issued for, or null. */
	private JSONObject tokenAccount(String token) throws JSONException {
		JSONObject t = server.recorded().getJSONObject("tokens").optJSONObject(token);
		return t == null ? null : account(t.getString("productId"), t.getString("username"));
	}

	/** The site, when the token's account owns it. */
	private JSONObject ownedSite(String token, String siteId) throws JSONException {
		JSONObject a = tokenAccount(token);
		if (a == null || !strings(a.optJSONArray("sites")).contains(siteId)) {
			return null;
		}
		return data().getJSONObject("sites").optJSONObject(siteId);
	}

	/** siteUrl?a=getSubList | getCategory | setToken */
	Resp site(Req r) throws JSONException {
		String a = r.p("a"), token = r.p("token");
		JSONObject account = tokenAccount(token);
		if (a.equals("setToken")) {
			if (account == null) {
				return html(200, "Session", "<p>invalid token</p>");
			}
			String sid = StandInServer.randomId(32);
			server.recorded().getJSONObject("sessions").put(sid, token);
			return html(200, "Session", "<p>ok</p>").header("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/");
		}
		if (account == null) {
			return json(status("4097", "token invalid"));
		}
		if (a.equals("getSubList")) {
			JSONArray out = new JSONArray();
			for (String id : strings(account.optJSONArray("sites"))) {
				JSONObject s = data().getJSONObject("sites").getJSONObject(id);
				out.put(new JSONObject().put("appkey", id).put("name", s.optString("name")).put("pushFlag", s.optBoolean("pushFlag"))
						.put("is_freeze", s.optLong("is_freeze")).put("is_stat", s.optLong("is_stat"))
						.put("y_pv", s.optInt("y_pv")).put("y_uv", s.optInt("y_uv")).put("y_ip", s.optString("y_ip")));
			}
			return json(status("1", "ok").put("data", out));
		}
		if (a.equals("getCategory")) {
			String siteId = r.p("siteid");
			JSONObject s = ownedSite(token, siteId);
			if (s == null) {
				return json(status("0", "no such site"));
			}
			JSONArray out = new JSONArray();
			for (JSONObject c : objects(s.optJSONArray("categories"))) {
				out.put(new JSONObject().put("name", c.optString("name")).put("fresh", 0)
						.put("url", BASE + "/report?siteid=" + enc(siteId) + "&page=" + enc(c.optString("page"))));
			}
			return json(status("1", "ok").put("timeoutUrl", BASE + "/timeout").put("data", out));
		}
		return json(status("-1", "unknown action " + a));
	}

	/** The token of the request's session cookie, or null. */
	private String sessionToken(Req r) throws JSONException {
		String sid = r.cookies.get(SESSION_COOKIE);
		return sid == null ? null : server.recorded().getJSONObject("sessions").optString(sid, null);
	}

	/** A report page: the site's figures for one category; without a session it goes to the timeout URL. */
	Resp report(Req r) throws JSONException {
		String token = sessionToken(r), siteId = r.p("siteid"), page = r.p("page");
		String self = BASE + "/report?siteid=" + enc(siteId) + "&page=" + enc(page);
		if (token == null || tokenAccount(token) == null) {
			return StandInServer.redirect(BASE + "/timeout?back=" + enc(self));
		}
		JSONObject s = ownedSite(token, siteId);
		if (s == null) {
			return StandInServer.notFound("site " + siteId);
		}
		String title = s.optString("name");
		for (JSONObject c : objects(s.optJSONArray("categories"))) {
			if (c.optString("page").equals(page)) {
				title += " - " + c.optString("name");
			}
		}
		StringBuilder b = new StringBuilder("<h1>").append(esc(title)).append("</h1><p>昨日 PV ").append(s.optInt("y_pv"))
				.append(" · UV ").append(s.optInt("y_uv")).append(" · IP ").append(esc(s.optString("y_ip"))).append("</p><table>");
		JSONArray rows = s.optJSONObject("reports") == null ? null : s.getJSONObject("reports").optJSONArray(page);
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			b.append("<tr><td>").append(esc(row.optString(0))).append("</td><td>").append(esc(row.optString(1))).append("</td></tr>");
		}
		return html(200, title, b.append("</table>").toString());
	}

	/** Where expired report pages go: back to the page once the session is valid again. */
	Resp timeout(Req r) throws JSONException {
		String token = sessionToken(r), back = r.p("back");
		if (token != null && tokenAccount(token) != null && back.startsWith(BASE + "/")) {
			return StandInServer.redirect(back);
		}
		return html(200, "会话已过期", "<p>会话已过期，请重新登录。</p>");
	}

	/** The page a notice's link opens. */
	Resp notice(Req r) throws JSONException {
		for (JSONObject n : objects(data().getJSONArray("notices"))) {
			if (n.optString("id").equals(r.p("id"))) {
				return html(200, n.optString("title"), "<h1>" + esc(n.optString("title")) + "</h1><p>" + esc(n.optString("time"))
						+ "</p><p>" + esc(n.optString("text")) + "</p>");
			}
		}
		return StandInServer.notFound("notice " + r.p("id"));
	}
}
