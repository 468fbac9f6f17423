package com.elvirix.stub;

import com.elvirix.stub.StubHttp.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for what the app talks to on the network, which can't be had here: its PHP backend
 * on two hosts (203.0.113.8 and 203.0.113.10: /RunAway_PHP/<name>.php, and GET / as the liveness
 * ping), the image host (/img/<file>, with "!w480" / "!w320" scaled to that width), the Upyun
 * storage REST API (HTTPS PUT /<bucket>/<path>, then served at /img/<path>) and the Korea tour
 * API (/tourapi/ChsService/areaBasedList). One server on 127.0.0.1 answers all of it from the
 * seed state in stubs/server/data/seed.txt and from what the app sent before, kept in memory.
 */
public class StubServer {

	private static final String END = "没有更多内容了";
	private static final String LOGIN = "请先登录";
	private static final String NOT_FOUND = "没有找到";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static StubServer sRunning;

	/** The HTTP port (also the image host's) and the HTTPS port (Upyun), -1 without a keystore. */
	public final int port;
	public final int tlsPort;

	// The state: seed rows as column -> text maps, changed in place by what the app sends.
	public List<Map<String, String>> provinces, cities, attractions, products, options, users, photos, comments,
			coupons, orders, recommend, weather, ips, korea;
	/** user_start reports and user_feedback posts, as the parameters that came. */
	public List<Map<String, String>> starts, feedback;
	/** Likes and favourites as "like|fav" + "|kind|target|user", kind attraction, city, photo or user. */
	public Set<String> marks;
	/** Users signed in (login or register) and not logged out. */
	public Set<String> sessions;
	/** Files stored through the Upyun API, by path under /img/. */
	public Map<String, byte[]> files;
	/** What recommend offers as the newest app version, and register's event dialog ("" = none). */
	public String appVer, appLink, appUpdateContent, eventTitle, eventMsg;
	public String defaultAvatar, noCityImg;

	private final Path mData;
	private final HttpServer mHttp;
	private final HttpsServer mHttps;
	private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});

	/** Starts the server, or returns the one already running. */
	public static synchronized StubServer start() {
		if (sRunning == null) {
			try {
				sRunning = new StubServer();
			} catch (Exception e) {
				throw new IllegalStateException("stub server did not start: " + e, e);
			}
		}
		return sRunning;
	}

	private StubServer() throws Exception {
		mData = Paths.get(System.getProperty("stub.data", "stubs/server/data")).toAbsolutePath().normalize();
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 18080)), 0);
		port = mHttp.getAddress().getPort();
		String keystore = System.getProperty("stub.keystore");
		if (keystore != null && new File(keystore).isFile()) {
			char[] pass = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.tlsport", 18443)), 0);
			mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
			tlsPort = mHttps.getAddress().getPort();
		} else {
			mHttps = null;
			tlsPort = -1;
		}
		reset();
		for (HttpServer s : mHttps == null ? List.of(mHttp) : List.of(mHttp, mHttps)) {
			s.createContext("/", this::handle);
			s.setExecutor(mPool);
			s.start();
		}
	}

	/** Stops both servers; start() afterwards starts a fresh one. */
	public synchronized void stop() {
		mHttp.stop(0);
		if (mHttps != null) {
			mHttps.stop(0);
		}
		mPool.shutdownNow();
		synchronized (StubServer.class) {
			if (sRunning == this) {
				sRunning = null;
			}
		}
	}

	/** Reloads the seed state, dropping everything the app sent. */
	public synchronized void reset() {
		Map<String, List<Map<String, String>>> t;
		try {
			t = StubHttp.tables(mData.resolve("seed.txt"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		provinces = t.get("provinces");
		cities = t.get("cities");
		attractions = t.get("attractions");
		products = t.get("products");
		options = t.get("options");
		users = t.get("users");
		photos = t.get("photos");
		comments = t.get("comments");
		coupons = t.get("coupons");
		orders = t.get("orders");
		recommend = t.get("recommend");
		weather = t.get("weather");
		ips = t.get("ips");
		korea = t.get("korea");
		starts = new ArrayList<>();
		feedback = new ArrayList<>();
		marks = new LinkedHashSet<>();
		for (Map<String, String> m : t.get("marks")) {
			marks.add(m.get("what") + "|" + m.get("kind") + "|" + m.get("target") + "|" + m.get("user"));
		}
		sessions = new HashSet<>();
		files = new HashMap<>();
		Map<String, String> s = new HashMap<>();
		for (Map<String, String> m : t.get("settings")) {
			s.put(m.get("key"), m.get("value").replace("{host}", "http://127.0.0.1:" + port));
		}
		appVer = s.get("app_ver");
		appLink = s.get("app_link");
		appUpdateContent = s.get("app_update_content");
		eventTitle = s.get("event_title");
		eventMsg = s.get("event_msg");
		defaultAvatar = s.get("default_avatar");
		noCityImg = s.get("no_city_img");
	}

	/** Runs the server by hand until killed. */
	public static void main(String[] args) throws InterruptedException {
		StubServer s = start();
		System.out.println("stub server: http://127.0.0.1:" + s.port + (s.tlsPort < 0 ? " (no keystore: no HTTPS)"
				: ", https://127.0.0.1:" + s.tlsPort) + ", data " + s.mData);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				// Any PUT is stored under the path after the bucket segment and answered with an
				// empty 200, whatever its headers. Upyun's REST API refuses an upload that lacks a
				// valid Authorization header.
				if (ex.getRequestMethod().equals("PUT")) { // Upyun: /<bucket>/<path>
					files.put(path.substring(path.indexOf('/', 1) + 1), body);
					out = new byte[0];
				} else if (path.startsWith("/img/")) {
					out = image(path.substring(5));
					type = out != null && StubHttp.isPng(out) ? "image/png" : "image/jpeg";
				} else {
					Req q = StubHttp.params(ex, body);
					Object answer = path.equals("/") ? obj("id", 0, "msg", "ok")
							: path.equals("/tourapi/ChsService/areaBasedList") ? tour(q)
							: path.startsWith("/RunAway_PHP/") && path.endsWith(".php")
									? php(path.substring(13, path.length() - 4), q,
											ex.getRemoteAddress().getAddress().getHostAddress())
							: null;
					out = answer == null ? null : StubHttp.json(answer).getBytes(StandardCharsets.UTF_8);
				}
			}
			if (out == null) {
				code = 404;
				type = "text/plain";
				out = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			type = "text/plain";
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		StubHttp.send(ex, code, type, out);
	}

	/** An image from the Upyun uploads or data/img/; "<file>!w<width>" is scaled to that width. */
	private byte[] image(String p) throws IOException {
		int w = p.lastIndexOf("!w");
		String file = w < 0 ? p : p.substring(0, w);
		byte[] d = files.get(file);
		Path f = mData.resolve("img").resolve(file).normalize();
		if (d == null && f.startsWith(mData.resolve("img")) && Files.isRegularFile(f)) {
			d = Files.readAllBytes(f);
		}
		return d == null || w < 0 ? d : StubHttp.scale(d, Integer.parseInt(p.substring(w + 2)));
	}

	/** The Korea tour API's areaBasedList: resultCode and resultMsg at the top, as KoreaMainActivity reads them. */
	private Object tour(Req q) {
		// Any non-empty ServiceKey is accepted here. The real tour API answers an unregistered key
		// with this same error.
		if (q.get("ServiceKey").isEmpty()) {
			return obj("resultCode", "30", "resultMsg", "SERVICE_KEY_IS_NOT_REGISTERED_ERROR");
		}
		List<Object> items = new ArrayList<>();
		for (Map<String, String> k : korea) {
			if (q.get("areaCode").isEmpty() || q.get("areaCode").equals(k.get("areacode"))) {
				Map<String, Object> m = new LinkedHashMap<>(k);
				m.put("firstimage", img(k.get("firstimage")));
				items.add(m);
			}
		}
		// numOfRows and pageNo are only echoed back, and every matching item comes in one answer.
		// The real tour API returns one page of numOfRows items.
		return obj("resultCode", "0000", "resultMsg", "OK", "numOfRows", q.get("numOfRows"), "pageNo",
				q.get("pageNo"), "totalCount", items.size(), "items", items);
	}

	private Object php(String name, Req q, String remote) {
		Map<String, String> me = user(q.get("myname"));
		switch (name) {
		case "recommend": {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, String> r : recommend) {
				l.add(obj("name", r.get("name"), "img_main", img(r.get("img")), "type", r.get("type"), "code",
						r.get("code")));
			}
			if (!l.isEmpty()) {
				l.get(0).putAll(obj("app_ver", appVer, "app_link", appLink, "app_update_content", appUpdateContent));
			}
			return l;
		}
		case "user_start":
			starts.add(new LinkedHashMap<>(q));
			return obj("id", starts.size() - 1, "msg", "ok");
		case "city_current": {
			Map<String, String> c = city(q.enc("city"));
			return c == null
					? obj("id", "-1", "msg", NOT_FOUND, "img_main", img(noCityImg), "name", "", "country",
							q.get("country"), "citycode", "")
					: obj("id", c.get("code"), "msg", "ok", "img_main", img(c.get("img")), "name", c.get("name"),
							"country", "cn", "citycode", c.get("code"));
		}
		case "country_ip": {
			Map<String, String> r = find(ips, "ip", remote);
			return r != null ? r : obj("ip", remote, "countryid", "", "country", "", "region", "", "city", "");
		}
		case "weather": {
			Map<String, String> c = city(q.get("city"));
			Map<String, String> w = c == null ? null : find(weather, "city", c.get("name"));
			return w == null ? obj("id", "-1", "current_temperature", "", "fd", "", "fc", "", "desc", "")
					: obj("id", c.get("code"), "current_temperature", w.get("now"), "fd", w.get("fd"), "fc", w.get("fc"),
							"desc", w.get("desc"));
		}
		case "china_hotplace":
			return item(sorted(attractions.stream().filter(a -> !a.get("city").isEmpty()).collect(Collectors.toList()),
					"like"), q.get("currentLine"), "hotplace", this::attractionItem); // China's: Korea's have no city
		case "china_province":
			return item(provinces, q.get("currentLine"), "china_province",
					p -> obj("citycode", num(p, "code"), "name", p.get("name"), "img_main", img(p.get("img"))));
		case "china_city": {
			String code = q.get("provinceCode");
			if (code.isEmpty()) {
				Map<String, String> p = find(provinces, "name", q.enc("provinceName"));
				code = p == null ? "-" : p.get("code");
			}
			List<Map<String, String>> l = new ArrayList<>();
			for (Map<String, String> c : cities) {
				if (province(c).equals(code)) {
					l.add(c);
				}
			}
			return item(l, q.get("currentLine"), "china_city", this::cityItem);
		}
		case "china_city_attraction": {
			Map<String, String> c = q.get("citycode").isEmpty() ? city(q.enc("cityname"))
					: find(cities, "code", q.get("citycode"));
			return item(c == null ? List.of() : where(attractions, "city", c.get("code")), q.get("currentLine"),
					"china_city_attraction", this::attractionItem);
		}
		case "mypage_favorites_attraction":
			return item(favs(attractions, "id", "attraction", q), q.get("currentLine"), "hotplace",
					this::attractionItem);
		case "mypage_favorites_city":
			return item(favs(cities, "code", "city", q), q.get("currentLine"), "china_city", this::cityItem);
		case "mypage_favorites_user":
			return item(favs(users, "username", "user", q), q.get("currentLine"), null,
					u -> obj("username", u.get("username"), "nickname", u.get("nickname"), "user_img", avatar(u)));
		case "mypage_favorites_photo_hotplace":
		case "mypage_favorites_photo_latest": {
			String mode = name.endsWith("hotplace") ? "hotplace" : "latest";
			List<Map<String, String>> l = favs(photoList(mode, ""), "id", "photo", q);
			return item(l, q.get("currentLine"), mode,
					p -> pick(photo(p), "id photo_path user_img taken_time comments nickname username"));
		}
		case "like_city":
		case "favorites_city":
			return mark(name, "city", q.get("citycode"), find(cities, "code", q.get("citycode")), q, "errormsg");
		case "city_like_favorites": {
			Map<String, String> c = find(cities, "code", q.get("citycode"));
			return obj("like", c == null ? "0" : c.get("like"), "favorites", c == null ? "0" : c.get("favorites"));
		}
		case "keyword":
			return keyword(q.get("mode"), q.get("kw"));
		case "attraction": {
			Map<String, String> a = q.get("id").isEmpty() ? find(attractions, "name", q.enc("name"))
					: find(attractions, "id", q.get("id"));
			return a == null ? obj("id", "", "errormsg", NOT_FOUND) : attraction(a);
		}
		case "attraction_user":
			return item(photoList("attraction", q.get("id")), q.get("currentLine"), null, p -> pick(photo(p),
					"id nickname username taken_time like favorites comments photo_path user_img attraction"));
		case "like_attraction":
		case "favorites_attraction":
			return mark(name, "attraction", q.get("attraction_id"), find(attractions, "id", q.get("attraction_id")),
					q, "errormsg");
		case "attraction_info": {
			Map<String, String> a = find(attractions, "id", q.get("id"));
			return a == null ? obj("desc", "", "errormsg", NOT_FOUND) : obj("desc", a.get("desc"));
		}
		case "attraction_ticket":
			return q.get("mode").equals("order") ? order(q, me) : tickets(q.get("attractionSellId"), me);
		case "attraction_ticket_detail": {
			List<String> notes = new ArrayList<>();
			for (Map<String, String> p : where(products, "sell_id", q.get("attractionSellId"))) {
				if (!p.get("note").isEmpty()) {
					notes.add(p.get("attractionSellName") + ": " + p.get("note"));
				}
			}
			return obj("attractionNote", String.join("\n", notes));
		}
		case "photo_hotplace":
		case "photo_latest": {
			String mode = name.substring(6);
			return item(photoList(mode, ""), q.get("currentLine"), mode,
					p -> pick(photo(p), "id photo_path user_img taken_time comments nickname username"));
		}
		case "photo_detail":
			return photoDetail(q);
		case "like_photo":
		case "favorites_photo":
			return mark(name, "photo", q.get("pstid"), find(photos, "id", q.get("pstid")), q, "errormsg");
		case "comment":
			return comment(q, me);
		case "user":
			return me == null ? obj("errormsg", NOT_FOUND)
					: obj("user_img", avatar(me), "nickname", me.get("nickname"), "username", me.get("username"));
		case "userinfo": {
			Map<String, String> u = user(q.get("username"));
			return obj("photo_number", String.valueOf(where(photos, "username", q.get("username")).size()),
					"longitude", s(u, "longitude"), "latitude", s(u, "latitude"), "username", q.get("username"),
					"nickname", s(u, "nickname"), "signature", s(u, "signature"), "like", num(u, "like"),
					"favorites", num(u, "favorites"), "img_main", avatar(u));
		}
		case "userphoto":
			return item(photoList("user", q.get("username")), q.get("currentPage"), null, p -> pick(photo(p),
					"id name taken_time comments photo_path img_main attraction username view like favorites"));
		case "like_user":
			return mark(name, "user", q.get("username"), user(q.get("username")), q, "msg");
		case "favorites_user":
			return mark(name, "user", q.get("username"), user(q.get("username")), q, "errormsg");
		case "upload_photo": {
			Map<String, String> u = user(q.get("param2"));
			if (u == null) {
				return obj("id", -1, "errormsg", LOGIN);
			}
			int id = photos.stream().mapToInt(p -> num(p, "id")).max().orElse(0) + 1;
			photos.add(row("id", String.valueOf(id), "username", u.get("username"), "attraction", q.get("param17"),
					"taken_time", q.get("param4"), "file", q.get("param12").replaceFirst("^/", ""), "comments",
					q.enc("param8"), "like", "0", "favorites", "0", "view", "0", "latitude", q.get("param13"),
					"longitude", q.get("param14"), "country", q.get("param15")));
			return obj("id", id, "msg", "上传成功");
		}
		case "upload_user": {
			Map<String, String> u = user(q.get("param2"));
			if (u == null) {
				return obj("id", -1, "errormsg", LOGIN);
			}
			u.put("img", q.get("param12").replaceFirst("^/", ""));
			return obj("id", 0, "msg", "上传成功");
		}
		case "login_user":
			return obj("user_img", img(defaultAvatar));
		case "register":
			return register(q, me);
		case "login":
			if (me == null || !me.get("type").equals("email") || !me.get("password").equals(q.get("password"))) {
				return obj("id", -1, "errormsg", "用户名或密码错误");
			}
			sessions.add(me.get("username"));
			return obj("id", users.indexOf(me), "msg", "登录成功", "nickname", me.get("nickname"));
		case "lostpw": {
			Map<String, String> u = user(q.get("email"));
			return u != null && u.get("type").equals("email")
					? obj("id", 0, "msg", "新密码已发送到 " + q.get("email"))
					: obj("id", 1, "errormsg", "该邮箱没有注册");
		}
		case "mypage_info":
			return obj("username", s(me, "username"), "nickname", s(me, "nickname"), "type", s(me, "type"),
					"signature", s(me, "signature"), "user_img", avatar(me), "like", num(me, "like"), "favorites",
					num(me, "favorites"), "coupon", String.valueOf(coupon(me)), "favorites_city",
					favs(cities, "code", "city", q).size(), "favorites_attraction",
					favs(attractions, "id", "attraction", q).size(), "favorites_user",
					favs(users, "username", "user", q).size(), "favorites_photo",
					favs(photos, "id", "photo", q).size(), "longitude", s(me, "longitude"), "latitude",
					s(me, "latitude"));
		case "mypage_setting": {
			String mode = q.get("mode");
			if (me == null || !(mode.equals("nickname") || mode.equals("signature"))) {
				return obj("msg", me == null ? LOGIN : "修改失败");
			}
			me.put(mode, q.enc(mode));
			return obj("msg", "修改成功");
		}
		case "logout":
			if (me == null) {
				return obj("id", -1, "errormsg", NOT_FOUND);
			}
			sessions.remove(me.get("username"));
			return obj("id", 0, "msg", "已退出登录");
		case "my_coupon": {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, String> c : where(coupons, "myname", q.get("myname"))) {
				Map<String, Object> m = pick(new LinkedHashMap<String, Object>(c),
						"coupon_price_unit coupon_price coupon_used_price expiretime");
				m.put("expired", expired(c) ? 1 : 0);
				l.add(m);
			}
			return rows(l, q);
		}
		case "my_ordering": {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, String> o : where(orders, "myname", q.get("myname"))) {
				l.add(0, pick(new LinkedHashMap<String, Object>(o), "order_id attraction_name ticket_name ticket_no "
						+ "ticket_status ticket_price ticket_price_unit traveler_phone"));
			}
			return rows(l, q);
		}
		case "user_feedback": {
			Req f = new Req();
			f.putAll(q);
			for (String k : List.of("appname", "content", "subject")) {
				if (q.containsKey(k)) {
					f.put(k, q.enc(k));
				}
			}
			if (f.get("content").isBlank()) {
				return obj("id", -1, "errormsg", "请输入内容", "errmsg", "请输入内容");
			}
			feedback.add(f);
			return obj("id", feedback.size() - 1, "msg", "感谢您的反馈");
		}
		default:
			return null;
		}
	}

	/** register: e-mail accounts are new or refused; a Weibo/WeChat id signs in when it is known. */
	private Object register(Req q, Map<String, String> u) {
		String name = q.get("myname"), type = q.get("type");
		if (name.isEmpty() || (u != null && (type.equals("email") || !type.equals(u.get("type"))))) {
			return obj("id", -1, "errormsg", name.isEmpty() ? "请输入用户名" : "该用户名已被注册");
		}
		sessions.add(name);
		if (u != null) {
			return obj("id", users.indexOf(u), "msg", "登录成功", "eventtitle", "", "eventmsg", "", "mode", "login");
		}
		users.add(row("username", name, "password", q.get("password"), "type", type, "nickname", q.enc("nickname"),
				"signature", "", "img", "", "like", "0", "favorites", "0", "longitude", "", "latitude", ""));
		return obj("id", users.size() - 1, "msg", "注册成功", "eventtitle", eventTitle, "eventmsg", eventMsg, "mode",
				"register");
	}

	/** A like or favourite of a city, attraction, photo or user by a signed-up user, once each. */
	private Map<String, Object> mark(String endpoint, String kind, String id, Map<String, String> target, Req q,
			String errKey) {
		boolean like = endpoint.startsWith("like");
		String col = like ? "like" : "favorites";
		String myname = q.get("myname");
		String err = target == null ? NOT_FOUND : user(myname) == null ? LOGIN
				: !marks.add((like ? "like|" : "fav|") + kind + "|" + id + "|" + myname)
						? (like ? "您已经赞过了" : "您已经收藏过了") : null;
		if (err != null) {
			return obj("id", 0, errKey, err);
		}
		target.put(col, String.valueOf(num(target, col) + 1));
		String countKey = (like ? "like_" : "favorites_")
				+ (kind.equals("user") || (like && kind.equals("photo")) ? "num" : "count");
		return obj("id", 1, countKey, target.get(col));
	}

	/** The user's favourites of a kind, in the rows' order (myname from the request). */
	private List<Map<String, String>> favs(List<Map<String, String>> rows, String idCol, String kind, Req q) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> r : rows) {
			if (marks.contains("fav|" + kind + "|" + r.get(idCol) + "|" + q.get("myname"))) {
				l.add(r);
			}
		}
		return l;
	}

	private Object keyword(String mode, String kw) {
		List<Object> l = new ArrayList<>();
		boolean attraction = mode.equals("hotplace") || mode.equals("cityattraction");
		for (Map<String, String> r : kw.isEmpty() ? List.<Map<String, String>>of() : attraction ? attractions : cities) {
			// The China screen opens a chosen "province" or "city" match as a city, so both list cities
			// (in "province" mode also those of a matching province).
			Map<String, String> p = find(provinces, "code", province(r));
			if (r.get("name").contains(kw) || (mode.equals("province") && p != null && p.get("name").contains(kw))) {
				l.add(attraction ? obj("id", r.get("id"), "name", r.get("name"), "citycode", r.get("city"))
						: obj("id", r.get("code"), "name", r.get("name"), "citycode", r.get("code")));
			}
		}
		return l;
	}

	private Map<String, Object> attraction(Map<String, String> a) {
		Map<String, String> c = find(cities, "code", a.get("city"));
		Map<String, String> w = c == null ? null : find(weather, "city", c.get("name"));
		return obj("id", a.get("id"), "name", a.get("name"), "longitude", a.get("longitude"), "latitude",
				a.get("latitude"), "seller_id", a.get("seller_id"), "attraction_sell_id", a.get("attraction_sell_id"),
				"online_purchase", a.get("online_purchase"), "cityname", s(c, "name"), "current_temperature",
				s(w, "now"), "current_weather", s(w, "desc"), "today_low_temperature", s(w, "fd"),
				"today_high_temperature", s(w, "fc"), "like", a.get("like"), "favorites", a.get("favorites"),
				"comments_count", String.valueOf(commentsOf("attraction", a.get("id")).size()), "desc",
				a.get("desc").replaceAll("\\(/?[acp]\\)", ""),
				"img_main", img(a.get("img")), "app_link", appLink, "weibo_title", a.get("name"));
	}

	/** The products of a seller's attraction, each option i as the "key[i]" fields the ticket screen reads. */
	private Object tickets(String sellId, Map<String, String> me) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> p : where(products, "sell_id", sellId)) {
			Map<String, Object> m = new LinkedHashMap<>(p);
			m.keySet().removeAll(List.of("id", "sell_id", "note"));
			m.put("attractionNote", p.get("note").isEmpty() ? "0" : "1");
			m.put("coupon", String.valueOf(coupon(me)));
			int i = 0;
			for (Map<String, String> o : where(options, "product", p.get("id"))) {
				for (Map.Entry<String, String> e : o.entrySet()) {
					if (!e.getKey().equals("product")) {
						m.put(e.getKey() + "[" + i + "]", e.getValue());
					}
				}
				i++;
			}
			l.add(m);
		}
		return l;
	}

	/** attraction_ticket mode=order (its fields [enc]): the order keeps every field sent and shows in my_ordering. */
	private Object order(Req q, Map<String, String> me) {
		if (me == null) {
			return obj("id", -1, "errormsg", LOGIN);
		}
		Map<String, String> o = new LinkedHashMap<>();
		for (String k : q.keySet()) {
			o.put(k, k.equals("myname") ? q.get(k) : q.enc(k));
		}
		Map<String, String> a = find(attractions, "id", o.get("attractionID"));
		Map<String, String> p = find(products, "sell_id", o.get("attractionSellId"));
		int id = orders.stream().mapToInt(r -> num(r, "order_id")).max().orElse(999) + 1;
		o.putAll(row("order_id", String.valueOf(id), "attraction_name", a == null ? "" : a.get("name"), "ticket_name",
				o.get("ticketName"), "ticket_no", o.get("count"), "ticket_status", "未使用", "ticket_price",
				o.get("totalPrice"), "ticket_price_unit", p == null ? "RMB" : p.get("ticket_price_unit"),
				"traveler_phone", o.get("travelerPhone")));
		orders.add(o);
		return obj("id", id, "msg", "订单已提交");
	}

	private Object comment(Req q, Map<String, String> me) {
		Function<Map<String, String>, Map<String, Object>> f = c -> {
			Map<String, String> u = user(c.get("username"));
			return obj("nickname", s(u, "nickname"), "username", c.get("username"), "comment", c.get("comment"),
					"img_main", avatar(u));
		};
		if (!q.get("ac").equals("add")) {
			List<Map<String, String>> l = commentsOf(q.get("mode"), q.get("id"));
			Collections.reverse(l);
			return item(l, q.get("currentLine"), null, f);
		}
		if (me == null) {
			return obj("id", -1, "errormsg", LOGIN);
		}
		Map<String, String> c = row("mode", q.get("mode"), "id", q.get("id"), "username", me.get("username"),
				"comment", q.enc("comment"));
		comments.add(c);
		return f.apply(c);
	}

	/** photo_detail: "prev" is the photo after this one in the list's order, "next" the one before. */
	private Object photoDetail(Req q) {
		List<Map<String, String>> l = photoList(q.get("mode"), q.get("mode_id"));
		int i = l.indexOf(find(l, "id", q.get("id")));
		Map<String, String> p = q.containsKey("prev") ? (i < 0 ? null : at(l, i + 1))
				: q.containsKey("next") ? (i < 0 ? null : at(l, i - 1)) : find(photos, "id", q.get("id"));
		if (p == null) {
			return obj("eol", true, "errormsg", END, "app_link", appLink, "weibo_title", "");
		}
		p.put("view", String.valueOf(num(p, "view") + 1));
		Map<String, Object> all = photo(p);
		Map<String, Object> m = pick(all, "id photo_path country longitude latitude like favorites comments_count comments");
		m.put("comments", p.get("comments")); // the photo page turns the markers into links
		m.put("app_link", appLink);
		m.put("weibo_title", all.get("name"));
		return m;
	}

	/** A list's photos: hotplace by likes, the others newest first; user/mypage and attraction filtered by id. */
	private List<Map<String, String>> photoList(String mode, String id) {
		List<Map<String, String>> l = mode.equals("user") || mode.equals("mypage") ? where(photos, "username", id)
				: mode.equals("attraction") ? where(photos, "attraction", id) : new ArrayList<>(photos);
		l.sort(Comparator.comparingInt(p -> -num(p, "id")));
		return mode.equals("hotplace") ? sorted(l, "like") : l;
	}

	private Map<String, Object> photo(Map<String, String> p) {
		Map<String, String> u = user(p.get("username"));
		Map<String, String> a = find(attractions, "id", p.get("attraction"));
		return obj("id", num(p, "id"), "photo_path", img(p.get("file")), "user_img", avatar(u), "taken_time",
				p.get("taken_time"), "comments", p.get("comments").replaceAll("\\(/?[acp]\\)", ""), "nickname",
				s(u, "nickname"), "username", p.get("username"), "like", p.get("like"), "favorites", p.get("favorites"),
				"view", p.get("view"), "attraction", p.get("attraction"), "name", s(a, "name"), "img_main",
				a == null ? "" : img(a.get("img")), "comments_count",
				String.valueOf(commentsOf("photo", p.get("id")).size()), "country", p.get("country"), "longitude",
				p.get("longitude"), "latitude", p.get("latitude"));
	}

	private Map<String, Object> attractionItem(Map<String, String> a) {
		// citycode: a city's list tells a screen opened by the city's name its code
		return obj("id", a.get("id"), "name", a.get("name"), "img_main", img(a.get("img")), "citycode", a.get("city"));
	}

	private Map<String, Object> cityItem(Map<String, String> c) {
		return obj("citycode", c.get("code"), "name", c.get("name"), "img_main", img(c.get("img")));
	}

	/** One item a request: the currentLine-th (0-based) with "eol": false and the mode, or the end marker. */
	private static <T> Map<String, Object> item(List<T> l, String index, String mode,
			Function<T, Map<String, Object>> f) {
		int i = num(index);
		if (i < 0 || i >= l.size()) {
			return obj("eol", true, "errormsg", END);
		}
		Map<String, Object> m = obj("eol", false);
		if (mode != null) {
			m.put("mode", mode);
		}
		m.putAll(f.apply(l.get(i)));
		return m;
	}

	/** requestSize rows from currentLine, followed by the end marker once the last row is sent. */
	private static List<Object> rows(List<Map<String, Object>> all, Req q) {
		int from = Math.min(Math.max(0, num(q.get("currentLine"))), all.size());
		int to = Math.min(from + Math.max(1, num(q.get("requestSize"))), all.size());
		List<Object> l = new ArrayList<>(all.subList(from, to));
		if (to >= all.size()) {
			l.add(obj("eol", true, "errormsg", END));
		}
		return l;
	}

	private List<Map<String, String>> commentsOf(String mode, String id) {
		return comments.stream().filter(c -> c.get("mode").equals(mode) && c.get("id").equals(id))
				.collect(Collectors.toList());
	}

	/** The user's coupon balance: what is left of the coupons not expired. */
	private int coupon(Map<String, String> u) {
		int sum = 0;
		for (Map<String, String> c : where(coupons, "myname", s(u, "username"))) {
			sum += expired(c) ? 0 : num(c, "coupon_price") - num(c, "coupon_used_price");
		}
		return sum;
	}

	private static boolean expired(Map<String, String> c) {
		return LocalDateTime.parse(c.get("expiretime"), TIME).isBefore(LocalDateTime.now());
	}

	private Map<String, String> user(String name) {
		return name.isEmpty() ? null : find(users, "username", name);
	}

	/** A city by name; "北京市" finds "北京". */
	private Map<String, String> city(String name) {
		return find(cities, "name", name.replaceFirst("市$", ""));
	}

	private static String province(Map<String, String> city) {
		String code = city.getOrDefault("code", "");
		return code.length() > 2 ? code.substring(0, code.length() - 2) : "";
	}

	private String img(String file) {
		return file == null || file.isEmpty() ? "" : "http://127.0.0.1:" + port + "/img/" + file;
	}

	private String avatar(Map<String, String> u) {
		return img(s(u, "img").isEmpty() ? defaultAvatar : u.get("img"));
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String col, String value) {
		for (Map<String, String> r : rows) {
			if (r.get(col).equals(value)) {
				return r;
			}
		}
		return null;
	}

	private static Map<String, String> at(List<Map<String, String>> l, int i) {
		return i >= 0 && i < l.size() ? l.get(i) : null;
	}

	private static List<Map<String, String>> where(List<Map<String, String>> rows, String col, String value) {
		return rows.stream().filter(r -> r.get(col).equals(value)).collect(Collectors.toList());
	}

	/** Highest first by a count column, keeping the order among equals. */
	private static List<Map<String, String>> sorted(List<Map<String, String>> rows, String col) {
		List<Map<String, String>> l = new ArrayList<>(rows);
		l.sort(Comparator.comparingInt(r -> -num(r, col)));
		return l;
	}

	private static String s(Map<String, String> row, String col) {
		return row == null ? "" : row.getOrDefault(col, "");
	}

	private static int num(Map<String, String> row, String col) {
		return num(s(row, col));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, Object> pick(Map<String, Object> m, String keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : keys.split(" ")) {
			r.put(k, m.get(k));
		}
		return r;
	}

	private static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i].toString(), kv[i + 1]);
		}
		return m;
	}
}
