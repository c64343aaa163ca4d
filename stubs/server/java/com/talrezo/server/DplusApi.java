/*
 * Stand-in for the event-analytics server behind conf_purl_dplus ("/dplus/...?modules=..."): login,
 * projects, bookmarks, event totals and series, funnels and the project home page, all computed from
 * the data file's accounts, projects and raw events. Part of StandInServer.
 */
package com.talrezo.server;

import static com.talrezo.server.StandInServer.BASE;
import static com.talrezo.server.StandInServer.enc;
import static com.talrezo.server.StandInServer.esc;
import static com.talrezo.server.StandInServer.html;
import static com.talrezo.server.StandInServer.json;
import static com.talrezo.server.StandInServer.objects;
import static com.talrezo.server.StandInServer.strings;

import com.talrezo.server.StandInServer.Req;
import com.talrezo.server.StandInServer.Resp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the analytics calls under /dplus/ from the "dplus" section of the server's data. handle
 * checks the md5 signature first, keyed with SIGN_KEY for the two login calls and with the token
 * for every other call, and passes any mismatch to server.badSignature. It then maps the token to
 * an account through the recorded dplusTokens that login writes, and makes sure the account owns
 * the project. After parsing the dates it sends the call to totals, segmentation, bookmark or
 * funnel. Each of these builds on events(), which keeps one project's raw events in a half-open
 * time range, sorted by time. projects records a session-to-token pair and sets the cookie that
 * home reads.
 */
class DplusApi {

	/** The app's R.string.sign_team_dplus: the login signing key (later calls sign with the token). */
	static final String SIGN_KEY = "dplusandroid";
	static final String SESSION_COOKIE = "dplus_sid";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private final StandInServer server;

	DplusApi(StandInServer server) {
		this.server = server;
	}

	private JSONObject dplus() throws JSONException {
		return server.data().getJSONObject("dplus");
	}

	private static Resp answer(JSONObject inner) throws JSONException {
		return json(new JSONObject().put("data", inner));
	}

	private static Resp fail(String status, String msg) throws JSONException {
		return answer(new JSONObject().put("status", status).put("msg", msg));
	}

	Resp handle(Req r) throws JSONException {
		String rest = r.path.substring("/dplus/".length());
		if (rest.startsWith("home/")) {
			return home(r, rest.substring(5));
		}
		String call = rest.replace("/", "") + ":" + r.p("modules");
		boolean login = call.equals("userlogin:check") || call.equals("demo:check");
		checkSign(r, login ? SIGN_KEY : r.p("token"));
		if (login) {
			return login(call.equals("demo:check") ? "demo" : r.p("username"), call.equals("demo:check") ? null : r.p("password"));
		}
		JSONObject account = tokenAccount(r.p("token"));
		if (account == null) {
			return fail("27", "登录已过期，请重新登录");
		}
		if (call.equals("project:list")) {
			return projects(r.p("token"), account);
		}
		String projectId = r.p("id");
		if (!strings(account.optJSONArray("projects")).contains(projectId)) {
			return fail("404", "项目不存在");
		}
		switch (call) {
			case "project:bookmarks": return answer(ok().put("bookmarks", new JSONObject().put("items", defs("bookmarks", projectId, "comment"))));
			case "data:loadFunnel": return answer(ok().put("loadFunnel", new JSONObject().put("items", defs("funnels", projectId, "period"))));
			default: break;
		}
		LocalDate from = day(r.p("st").isEmpty() ? r.p("from_date") : r.p("st"));
		LocalDate to = day(r.p("et").isEmpty() ? r.p("to_date") : r.p("et"));
		if (from == null || to == null) {
			return fail("400", "日期格式错误");
		}
		switch (call) {
			case "data:trendevents": return answer(ok().put("data", totals(projectId, from, to)));
			case "data:apiload":
				if (!r.p("function_value").equals("segmentation")) {
					return fail("400", "unsupported function_value");
				}
				return answer(ok().put("apiload", new JSONObject().put("values",
						segmentation(projectId, r.p("event_name"), r.p("on").equals("hour"), from, to, r.p("limit")))));
			case "data:bookmarks": return bookmark(r, projectId, from, to);
			case "data:loadFunnelStepSum": return funnel(projectId, r.p("fid"), from, to);
			default: return fail("400", "unknown call " + call);
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "200");
	}

	/** sign = md5(sorted "k=urlencoded(v)" text + key), as DataSign.generateSignaturemd5 builds it. */
	private void checkSign(Req r, String key) throws JSONException {
		TreeMap<String, String> sorted = new TreeMap<String, String>(r.q);
		sorted.remove("sign");
		sorted.remove("modules"); // in the URL, not signed
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(enc(e.getValue()));
		}
		String want = StandInServer.md5(text.toString().replace("*", "%2A").replace("+", "%20") + key);
		if (!want.equalsIgnoreCase(r.p("sign"))) {
			server.badSignature(r, want);
		}
	}

	private JSONObject account(String username) throws JSONException {
		for (JSONObject a : objects(dplus().getJSONArray("accounts"))) {
			if (a.optString("username").equals(username)) {
				return a;
			}
		}
		return null;
	}

	private JSONObject tokenAccount(String token) throws JSONException {
		String user = server.recorded().getJSONObject("dplusTokens").optString(token, null);
		return user == null ? null : account(user);
	}

	/** The password is sent as typed; the data keeps its md5. A null password: the demo entry. */
	private Resp login(String username, String password) throws JSONException {
		JSONObject a = account(username);
		if (a == null || (password != null && !a.optString("password").equalsIgnoreCase(StandInServer.md5(password)))) {
			return fail("401", "用户名或密码错误");
		}
		String token = StandInServer.randomId(32);
		server.recorded().getJSONObject("dplusTokens").put(token, username);
		return answer(ok().put("check", new JSONObject().put("data", new JSONObject().put("token", token))));
	}

	private JSONObject project(String id) throws JSONException {
		for (JSONObject p : objects(dplus().getJSONArray("projects"))) {
			if (p.optString("token").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The account's projects; sets the session cookies the project pages need. */
	private Resp projects(String token, JSONObject account) throws JSONException {
		JSONArray items = new JSONArray();
		for (String id : strings(account.optJSONArray("projects"))) {
			JSONObject p = project(id);
			if (p != null) {
				items.put(new JSONObject().put("token", id).put("name", p.optString("name")).put("timezone", p.optString("timezone"))
						.put("project_url", BASE + "/dplus/home/" + enc(id)));
			}
		}
		String sid = StandInServer.randomId(32);
		server.recorded().getJSONObject("dplusSessions").put(sid, token);
		return answer(ok().put("list", new JSONObject().put("items", items)))
				.header("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/")
				.header("Set-Cookie", "dplus_user=" + account.getString("username") + "; Path=/");
	}

	/** id, name and one more field of the project's bookmarks or funnels. */
	private JSONArray defs(String kind, String projectId, String extra) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject d : objects(dplus().getJSONArray(kind))) {
			if (d.optString("project").equals(projectId)) {
				items.put(new JSONObject().put("id", d.getString("id")).put("name", d.optString("name")).put(extra, d.optString(extra)));
			}
		}
		return items;
	}

	private JSONObject def(String kind, String projectId, String id) throws JSONException {
		for (JSONObject d : objects(dplus().getJSONArray(kind))) {
			if (d.optString("project").equals(projectId) && d.optString("id").equals(id)) {
				return d;
			}
		}
		return null;
	}

	/** "yyyy-MM-dd", zero padding optional; null when it is no date. */
	private static LocalDate day(String s) {
		String[] p = s.trim().split("-");
		try {
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The project's raw events (of one name, or all for null) in [from, until). */
	private List<JSONObject> events(String projectId, String name, LocalDateTime from, LocalDateTime until) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject e : objects(dplus().getJSONArray("events"))) {
			LocalDateTime t = StandInServer.eventTime(e);
			if (e.optString("project").equals(projectId) && (name == null || e.optString("event").equals(name))
					&& !t.isBefore(from) && t.isBefore(until)) {
				out.add(e);
			}
		}
		out.sort((a, b) -> StandInServer.eventTime(a).compareTo(StandInServer.eventTime(b)));
		return out;
	}

	private static int users(List<JSONObject> events) {
		Set<String> users = new LinkedHashSet<String>();
		for (JSONObject e : events) {
			users.add(e.optString("user"));
		}
		return users.size();
	}

	private static double round2(double x) {
		return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private static String percent(int part, int whole) {
		return whole == 0 ? "0" : BigDecimal.valueOf(part * 100.0 / whole).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** pv (occurrences), uv (distinct users), avg (pv / uv, 2 decimals) into o. */
	private static JSONObject pvUv(JSONObject o, List<JSONObject> events) throws JSONException {
		int pv = events.size(), uv = users(events);
		return o.put("pv", pv).put("uv", uv).put("avg", uv == 0 ? 0 : round2((double) pv / uv));
	}

	/** Per event name of the project: totals over the days from..to, most frequent first. */
	private JSONArray totals(String projectId, LocalDate from, LocalDate to) throws JSONException {
		Map<String, List<JSONObject>> byName = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject e : objects(dplus().getJSONArray("events"))) {
			if (e.optString("project").equals(projectId)) {
				byName.put(e.optString("event"), new ArrayList<JSONObject>());
			}
		}
		for (JSONObject e : events(projectId, null, from.atStartOfDay(), to.plusDays(1).atStartOfDay())) {
			byName.get(e.optString("event")).add(e);
		}
		List<String> names = new ArrayList<String>(byName.keySet());
		names.sort((a, b) -> byName.get(b).size() - byName.get(a).size());
		JSONArray out = new JSONArray();
		for (String n : names) {
			out.put(pvUv(new JSONObject().put("key", n), byName.get(n)));
		}
		return out;
	}

	/** Bucket starts (days or hours) over from..to, ascending. */
	private static List<LocalDateTime> buckets(LocalDate from, LocalDate to, boolean hours) {
		List<LocalDateTime> out = new ArrayList<LocalDateTime>();
		for (LocalDateTime t = from.atStartOfDay(); t.isBefore(to.plusDays(1).atStartOfDay()); t = hours ? t.plusHours(1) : t.plusDays(1)) {
			out.add(t);
		}
		return out;
	}

	private JSONArray segmentation(String projectId, String event, boolean hours, LocalDate from, LocalDate to, String limit) throws JSONException {
		List<LocalDateTime> starts = buckets(from, to, hours);
		int max = limit.matches("\\d+") ? Integer.parseInt(limit) : starts.size();
		JSONArray out = new JSONArray();
		for (LocalDateTime t : starts.subList(Math.max(0, starts.size() - max), starts.size())) {
			JSONObject v = pvUv(new JSONObject(), events(projectId, event, t, hours ? t.plusHours(1) : t.plusDays(1)));
			out.put(new JSONObject().put("key", t.format(hours ? HOUR : DAY))
					.put("value", new JSONArray().put(v.get("pv")).put(v.get("uv")).put(v.get("avg"))));
		}
		return out;
	}

	/** A number as the figures show it: whole numbers without decimals, else 2 decimals. */
	private static Object figure(double x) {
		return x == Math.rint(x) ? (Object) (long) x : (Object) round2(x);
	}

	/** The bookmark's figure over some events, in the fields its showType reads. */
	private static JSONObject measure(JSONObject o, JSONObject bm, List<JSONObject> events) throws JSONException {
		String type = bm.optString("showType");
		if (type.equals("count_distinct")) {
			return o.put("count_distinct", users(events));
		}
		if (type.equals("sum") || type.equals("max") || type.equals("min") || type.equals("avg")) {
			List<Double> values = new ArrayList<Double>();
			for (JSONObject e : events) {
				JSONObject props = e.optJSONObject("properties");
				if (props != null && props.has(bm.optString("field"))) {
					values.add(props.optDouble(bm.optString("field"), 0));
				}
			}
			double sum = 0, max = values.isEmpty() ? 0 : Double.NEGATIVE_INFINITY, min = values.isEmpty() ? 0 : Double.POSITIVE_INFINITY;
			for (double v : values) {
				sum += v;
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
			double value = type.equals("sum") ? sum : type.equals("max") ? max : type.equals("min") ? min
					: values.isEmpty() ? 0 : sum / values.size();
			return o.put(type, figure(value));
		}
		return pvUv(o, events);
	}

	/** Groups of the bookmark's events by its groupBy property (one group named after the event without one). */
	private static Map<String, List<JSONObject>> groups(JSONObject bm, List<JSONObject> events) {
		Map<String, List<JSONObject>> out = new LinkedHashMap<String, List<JSONObject>>();
		String by = bm.optString("groupBy");
		for (JSONObject e : events) {
			JSONObject props = e.optJSONObject("properties");
			String key = by.isEmpty() ? bm.optString("event") : props == null ? "" : props.optString(by);
			out.computeIfAbsent(key, k -> new ArrayList<JSONObject>()).add(e);
		}
		return out;
	}

	/** The bookmark's table (timeType "all") or, with searchkey / day / hour, its series for one row. */
	private Resp bookmark(Req r, String projectId, LocalDate from, LocalDate to) throws JSONException {
		JSONObject bm = def("bookmarks", projectId, r.p("rid"));
		if (bm == null) {
			return fail("404", "书签不存在");
		}
		String type = bm.optString("showType");
		boolean grouped = type.equals("pv_uv") || type.equals("count_distinct");
		String event = bm.optString("event"), timeType = r.p("timeType");
		JSONArray items = new JSONArray();
		if (timeType.equals("all") && !r.q.containsKey("searchkey")) {
			List<JSONObject> events = events(projectId, event, from.atStartOfDay(), to.plusDays(1).atStartOfDay());
			if (grouped) {
				Map<String, List<JSONObject>> groups = groups(bm, events);
				List<String> keys = new ArrayList<String>(groups.keySet());
				keys.sort((a, b) -> groups.get(b).size() - groups.get(a).size());
				for (String k : keys) {
					items.put(measure(new JSONObject().put("name", k).put("key", k), bm, groups.get(k)));
				}
			} else {
				items.put(measure(new JSONObject(), bm, events));
			}
		} else {
			boolean hours = timeType.equals("hour");
			for (LocalDateTime t : buckets(from, to, hours)) {
				List<JSONObject> events = events(projectId, event, t, hours ? t.plusHours(1) : t.plusDays(1));
				if (grouped && !bm.optString("groupBy").isEmpty()) {
					List<JSONObject> inGroup = groups(bm, events).get(r.p("searchkey"));
					events = inGroup == null ? new ArrayList<JSONObject>() : inGroup;
				}
				items.put(measure(new JSONObject().put("date", t.format(hours ? HOUR : DAY)), bm, events));
			}
		}
		return answer(ok().put("bookmarks", new JSONObject().put("showType", type).put("items", items)));
	}

	/**
	 * Funnel steps over from..to: a user counts for a step when they did its event after the time
	 * they reached the previous step. transform_0: share of this step's users who go on to the next
	 * (0 on the last step); transform_1: share of the first step's users who reach this one.
	 */
	private Resp funnel(String projectId, String fid, LocalDate from, LocalDate to) throws JSONException {
		JSONObject f = def("funnels", projectId, fid);
		if (f == null) {
			return fail("404", "漏斗不存在");
		}
		List<JSONObject> events = events(projectId, null, from.atStartOfDay(), to.plusDays(1).atStartOfDay());
		List<JSONObject> steps = objects(f.getJSONArray("steps"));
		int[] reached = new int[steps.size()];
		Map<String, LocalDateTime> previous = null;
		for (int k = 0; k < steps.size(); k++) {
			Map<String, LocalDateTime> now = new HashMap<String, LocalDateTime>();
			for (JSONObject e : events) {
				String user = e.optString("user");
				LocalDateTime t = StandInServer.eventTime(e);
				if (e.optString("event").equals(steps.get(k).optString("event")) && !now.containsKey(user)
						&& (previous == null || (previous.containsKey(user) && t.isAfter(previous.get(user))))) {
					now.put(user, t);
				}
			}
			reached[k] = now.size();
			previous = now;
		}
		JSONArray items = new JSONArray();
		for (int k = 0; k < steps.size(); k++) {
			items.put(new JSONObject().put("name", steps.get(k).optString("name")).put("uv", reached[k])
					.put("transform_0", k + 1 < steps.size() ? percent(reached[k + 1], reached[k]) : "0")
					.put("transform_1", percent(reached[k], reached[0])));
		}
		return answer(ok().put("loadFunnelStepSum", new JSONObject().put("items", items)));
	}

	/** The project home page: needs the session cookie from the project list. */
	private Resp home(Req r, String projectId) throws JSONException {
		String sid = r.cookies.get(SESSION_COOKIE);
		String token = sid == null ? null : server.recorded().getJSONObject("dplusSessions").optString(sid, null);
		JSONObject account = token == null ? null : tokenAccount(token);
		JSONObject p = project(projectId);
		if (account == null || p == null || !strings(account.optJSONArray("projects")).contains(projectId)) {
			return html(403, "请先登录", "<p>请先登录。</p>");
		}
		LocalDate today = LocalDate.now();
		StringBuilder b = new StringBuilder("<h1>").append(esc(p.optString("name"))).append("</h1><p>最近7天 ")
				.append(today.minusDays(6).format(DAY)).append(" ~ ").append(today.format(DAY))
				.append("</p><table><tr><th>事件</th><th>次数</th><th>人数</th><th>人均</th></tr>");
		for (JSONObject t : objects(totals(projectId, today.minusDays(6), today))) {
			b.append("<tr><td>").append(esc(t.optString("key"))).append("</td><td>").append(t.opt("pv")).append("</td><td>")
					.append(t.opt("uv")).append("</td><td>").append(t.opt("avg")).append("</td></tr>");
		}
		return html(200, p.optString("name"), b.append("</table>").toString());
	}
}
