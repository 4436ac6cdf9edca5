// Stand-in for the app's web servers (gift, game, article, user, zone, comment, statistics and download sites), reached through the HTTP proxy setting.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every answer is computed from data.json (beside this file) and what the requests changed since
 * start(). README.md beside it lists each URL and its answer.
 */
public class WebStandIn {
	private static WebStandIn current;
	// tests: while held, file answers stop half-way; the Range header of each file request
	private static boolean holdFiles;
	private static final List<String> fileRanges = new ArrayList<String>();

	private HttpServer http;
	private Map<String, Object> data;
	private List<Map<String, Object>> games, gifts, users, articles, albums, newtests;
	private Map<String, Object> categories;
	private byte[] png;
	// uid -> date of the last sign-in; "uid|date" -> shares counted that day
	private final Map<String, String> signed = new HashMap<String, String>();
	private final Map<String, Integer> shares = new HashMap<String, Integer>();
	// uid -> game id -> {seconds, count, lasttime}
	private final Map<String, Map<Integer, Object[]>> plays = new HashMap<String, Map<Integer, Object[]>>();
	private final List<String> addedGames = new ArrayList<String>();
	private final Map<String, List<Map<String, Object>>> comments = new HashMap<String, List<Map<String, Object>>>();
	private int pings;

	/** Starts a fresh server (data reloaded) on a free port of 127.0.0.1; returns the port. */
	public static synchronized int start() {
		stop();
		holdFiles = false;
		fileRanges.clear();
		try {
			current = new WebStandIn();
			// Every start() reloads data.json into a new instance. Claims, sign-ins,
			// registrations, comments and play records live only in that instance's memory, so,
			// unlike the real sites, nothing outlives a restart.
			current.load();
			current.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
			current.http.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) {
					current.serve(ex);
				}
			});
			current.http.setExecutor(Executors.newCachedThreadPool());
			current.http.start();
			return current.http.getAddress().getPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** start(), then points Java's HTTP proxy setting at it; returns the port. */
	public static int startWithProxy() {
		int port = start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public static synchronized void stop() {
		if (current != null && current.http != null) {
			current.http.stop(0);
		}
		current = null;
	}

	public static int getPort() {
		return current.http.getAddress().getPort();
	}

	/** While held, each file (APK) answer sends the first half of its bytes and waits (at most 30 s) for holdFiles(false). */
	public static synchronized void holdFiles(boolean hold) {
		holdFiles = hold;
		WebStandIn.class.notifyAll();
	}

	/** The Range header of each file request since start ("" for none), in order. */
	public static synchronized List<String> fileRanges() {
		return new ArrayList<String>(fileRanges);
	}

	private static synchronized void waitWhileHeld() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (holdFiles && System.currentTimeMillis() < end) {
			WebStandIn.class.wait(500);
		}
	}

	/** For trying it by hand: java -cp /tmp/srv server.WebStandIn [port]; then curl -x 127.0.0.1:port URL */
	public static void main(String[] args) throws Exception {
		current = new WebStandIn();
		current.load();
		current.http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 50);
		current.http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				current.serve(ex);
			}
		});
		current.http.setExecutor(Executors.newCachedThreadPool());
		current.http.start();
		System.out.println("port " + current.http.getAddress().getPort());
	}

	// ---------------------------------------------------------------- data

	@SuppressWarnings("unchecked")
	private void load() throws Exception {
		String text;
		InputStream in = WebStandIn.class.getResourceAsStream("/server/data.json");
		if (in != null) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				b.write(buf, 0, n);
			}
			in.close();
			text = b.toString("UTF-8");
		} else {
			String path = System.getProperty("standin.data", "stubs/server/server/data.json");
			text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		}
		data = (Map<String, Object>) Json.parse(text);
		games = (List<Map<String, Object>>) data.get("games");
		gifts = (List<Map<String, Object>>) data.get("gifts");
		users = (List<Map<String, Object>>) data.get("users");
		articles = (List<Map<String, Object>>) data.get("articles");
		albums = (List<Map<String, Object>>) data.get("albums");
		newtests = (List<Map<String, Object>>) data.get("newtests");
		categories = (Map<String, Object>) data.get("categories");
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				img.setRGB(x, y, 0xd8dde3);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		png = b.toByteArray();
	}

	private static String stringOf(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	private static int intOf(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	private static boolean isTrue(Map<String, Object> m, String k) {
		return Boolean.TRUE.equals(m.get(k));
	}

	private static int num(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private Map<String, Object> game(int id) {
		for (Map<String, Object> g : games) {
			if (intOf(g, "id") == id) {
				return g;
			}
		}
		return null;
	}

	private Map<String, Object> gameByPkg(String pkg) {
		for (Map<String, Object> g : games) {
			if (stringOf(g, "pkgname").equals(pkg)) {
				return g;
			}
		}
		return null;
	}

	private Map<String, Object> gift(int id) {
		for (Map<String, Object> gift : gifts) {
			if (intOf(gift, "id") == id) {
				return gift;
			}
		}
		return null;
	}

	private Map<String, Object> user(String uid) {
		for (Map<String, Object> u : users) {
			if (stringOf(u, "uid").equals(uid)) {
				return u;
			}
		}
		return null;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	// ---------------------------------------------------------------- shapes

	private static String icon(Map<String, Object> g) {
		return "/uploads/icon/" + stringOf(g, "pkgname") + ".png";
	}

	private static String litpic(Map<String, Object> g) {
		return "http://www.boxsite.example" + icon(g);
	}

	private static String downurl(Map<String, Object> g) {
		return "http://marketapi.gameportal.example/index.php?m=index&a=download&aid=" + intOf(g, "id") + "&token=" + stringOf(g, "token");
	}

	private boolean hasGifts(int gameId) {
		for (Map<String, Object> gift : gifts) {
			if (intOf(gift, "gameid") == gameId) {
				return true;
			}
		}
		return false;
	}

	/** A game as the lists give it. */
	private Map<String, Object> appItem(Map<String, Object> g) {
		return obj("id", intOf(g, "id"), "did", intOf(g, "id"), "title", stringOf(g, "name"), "shorttitle", stringOf(g, "shorttitle"),
				"litpic", litpic(g), "icon", icon(g), "version", stringOf(g, "version"), "vercode", intOf(g, "vercode"),
				"pkgname", stringOf(g, "pkgname"), "size", g.get("size"), "star", intOf(g, "star"), "typeid", intOf(g, "typeid"),
				"typename", stringOf(categories, stringOf(g, "typeid")), "token", stringOf(g, "token"), "zt", isTrue(g, "zt"),
				"ka", hasGifts(intOf(g, "id")), "remark", stringOf(g, "remark"), "zq", isTrue(g, "zone") ? "true" : "false",
				"downurl", downurl(g), "down", intOf(g, "down"), "date", stringOf(g, "date"));
	}

	/** A game with its detail fields. */
	private Map<String, Object> appDetail(Map<String, Object> g) {
		Map<String, Object> m = appItem(g);
		List<Object> pics = new ArrayList<Object>();
		List<Object> rel = new ArrayList<Object>();
		for (int k = 1; k <= intOf(g, "pics"); k++) {
			pics.add("http://www.boxsite.example/uploads/shot/" + stringOf(g, "pkgname") + "_" + k + ".jpg");
			rel.add("/uploads/shot/" + stringOf(g, "pkgname") + "_" + k + ".jpg");
		}
		List<Object> ka = new ArrayList<Object>();
		for (Map<String, Object> gift : gifts) {
			if (intOf(gift, "gameid") == intOf(g, "id")) {
				ka.add(obj("id", String.valueOf(intOf(gift, "id")), "title", stringOf(gift, "title"), "endline", stringOf(gift, "endline"),
						"status", String.valueOf(giftStatus(gift))));
			}
		}
		m.put("imgurl", pics);
		m.put("morepic", rel);
		m.put("kadata", ka);
		m.put("kacount", ka.size());
		m.put("corpname", stringOf(g, "corpname"));
		m.put("intro", stringOf(g, "intro"));
		m.put("url", "http://www.appstore.example/index.php/android/view/aid/" + intOf(g, "id"));
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<String> pool(Map<String, Object> gift) {
		return (List<String>) (List<?>) gift.get("pool");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> claimed(Map<String, Object> gift) {
		return (Map<String, Object>) gift.get("claimed");
	}

	private static int giftStatus(Map<String, Object> gift) {
		int st = intOf(gift, "state");
		if (st == 0 && pool(gift).isEmpty()) {
			return -2;
		}
		return st;
	}

	/** A gift as a row of the gift lists (GameForGiftData). */
	private Map<String, Object> giftRow(Map<String, Object> gift) {
		Map<String, Object> g = game(intOf(gift, "gameid"));
		Map<String, Object> m = appItem(g);
		m.put("id", intOf(g, "id"));
		m.put("did", intOf(gift, "id"));
		m.put("title", stringOf(gift, "title"));
		m.put("icon", icon(g));
		m.put("endline", stringOf(gift, "endline"));
		m.put("tc", intOf(gift, "total"));
		m.put("rc", pool(gift).size());
		return m;
	}

	/** A gift as a card (AppGiftNoData); cardno is the code of uid, if any. */
	private Map<String, Object> card(Map<String, Object> gift, String uid) {
		Map<String, Object> g = game(intOf(gift, "gameid"));
		Object code = uid == null ? null : claimed(gift).get(uid);
		int total = intOf(gift, "total");
		return obj("id", intOf(gift, "id"), "aid", intOf(gift, "id"), "did", intOf(g, "id"), "title", stringOf(gift, "title"), "icon", icon(g),
				"cardno", code == null ? "" : code.toString(), "dateline", stringOf(gift, "dateline"), "endline", stringOf(gift, "endline"),
				"intro", stringOf(gift, "intro"), "reward", stringOf(gift, "reward"), "operat", stringOf(gift, "operat"),
				"proportion", total == 0 ? 0 : pool(gift).size() * 100 / total, "score", intOf(gift, "score"),
				"status", giftStatus(gift), "name", stringOf(g, "name"));
	}

	private Map<String, Object> article(Map<String, Object> a) {
		Map<String, Object> g = game(intOf(a, "gameid"));
		return obj("id", intOf(a, "id"), "title", stringOf(a, "title"), "pubdate", stringOf(a, "pubdate"), "aid", intOf(g, "id"),
				"pkgname", stringOf(g, "pkgname"), "vercode", intOf(g, "vercode"), "litpic", litpic(g));
	}

	private static String articleUrl(Map<String, Object> a) {
		return "http://api.appstore.example/index.php?m=Article&a=show&aid=" + intOf(a, "id");
	}

	/** {"next":bool,"list":[...]} of one page; page counts from base. */
	private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> q, int base, int defSize) {
		int size = num(q.containsKey("pageSize") ? q.get("pageSize") : q.containsKey("pagesize") ? q.get("pagesize") : "", defSize);
		if (size <= 0) {
			size = defSize;
		}
		int p = num(q.containsKey("page") ? q.get("page") : q.containsKey("pageNo") ? q.get("pageNo") : "", base) - base;
		if (p < 0) {
			p = 0;
		}
		int from = Math.min(p * size, all.size());
		int to = Math.min(from + size, all.size());
		return obj("next", to < all.size(), "total", all.size(), "list", new ArrayList<Object>(all.subList(from, to)));
	}

	// ---------------------------------------------------------------- serving

	private static class Reply {
		int code = HttpURLConnection.HTTP_OK;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String location;
		boolean file;
	}

	private static Reply json(Object o) {
		return text(Json.write(o), "application/json; charset=utf-8");
	}

	private static Reply text(String t, String type) {
		Reply r = new Reply();
		r.type = type;
		try {
			r.body = t.getBytes("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return r;
	}

	private static Reply html(String title, String body) {
		return text("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3>" + body + "</body></html>", "text/html; charset=utf-8");
	}

	private static Map<String, String> query(String raw, Map<String, String> into) {
		if (raw == null) {
			return into;
		}
		for (String kv : raw.split("&")) {
			if (kv.length() == 0) {
				continue;
			}
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// an undecodable value stays as sent
			}
			if (!into.containsKey(k)) {
				into.put(k, v);
			}
		}
		return into;
	}

	private void serve(HttpExchange ex) {
		try {
			URI u = ex.getRequestURI();
			String host = u.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.indexOf(':') > 0) {
					host = host.substring(0, host.indexOf(':'));
				}
			}
			String path = u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath();
			Map<String, String> q = query(u.getRawQuery(), new HashMap<String, String>());
			if ("POST".equals(ex.getRequestMethod())) {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					b.write(buf, 0, n);
				}
				query(b.toString("UTF-8"), q);
			}
			Reply r;
			synchronized (this) {
				r = route(host == null ? "" : host.toLowerCase(), path, q);
			}
			if (r == null) {
				r = text("not found: " + u, "text/plain; charset=utf-8");
				r.code = HttpURLConnection.HTTP_NOT_FOUND;
			}
			send(ex, r);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Reply r = text("error: " + e, "text/plain; charset=utf-8");
				r.code = HttpURLConnection.HTTP_INTERNAL_ERROR;
				send(ex, r);
			} catch (Exception e2) {
				// the client has gone
			}
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, Reply r) throws Exception {
		if (r.location != null) {
			ex.getResponseHeaders().set("Location", r.location);
			ex.sendResponseHeaders(r.code, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		byte[] body = r.body;
		int from = 0;
		int len = body.length;
		int code = r.code;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (r.file) {
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (range != null && range.startsWith("bytes=")) {
				String[] bounds = range.substring(6).split("-", -1);
				int first = num(bounds[0], 0);
				int last = bounds.length > 1 && bounds[1].trim().length() > 0 ? num(bounds[1], body.length - 1) : body.length - 1;
				last = Math.min(last, body.length - 1);
				if (first > last) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				from = first;
				len = last - first + 1;
				code = HttpURLConnection.HTTP_PARTIAL;
				ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
			}
		}
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, len == 0 ? -1 : len);
		OutputStream os = ex.getResponseBody();
		if (r.file) {
			synchronized (WebStandIn.class) {
				fileRanges.add(range == null ? "" : range);
			}
			// Sending the first half, logging the Range header and pausing while held are test
			// hooks only; a real download site streams the file without such a pause.
			int half = len / 2;
			os.write(body, from, half);
			os.flush();
			waitWhileHeld();
			from += half;
			len -= half;
		}
		os.write(body, from, len);
		os.close();
	}

	// ---------------------------------------------------------------- routes

	private Reply route(String host, String path, Map<String, String> q) {
		String lp = path.toLowerCase();
		if (lp.endsWith(".png") || lp.endsWith(".jpg") || lp.endsWith(".jpeg") || lp.endsWith(".gif")
				|| lp.endsWith("/avatar.php")) {
			// One flat grey 64×64 PNG made in load() stands in for every picture the sites serve.
			// It is handed out for each .png, .jpg, .jpeg, .gif or avatar.php path, always typed
			// image/png, whatever the name asks for.
			Reply r = new Reply();
			r.type = "image/png";
			r.body = png;
			return r;
		}
		String m = q.containsKey("m") ? q.get("m").toLowerCase() : "";
		String a = q.containsKey("a") ? q.get("a") : "";
		boolean giftHost = host.equals("www.giftbox.example") || host.equals("api.example") || host.equals("api.giftbox.example")
				|| host.equals("www.boxsite.example") || host.equals("www.gamebox.example") || host.equals("www.giftsite.example");
		if (giftHost && (path.equals("/e/boxapi/index_new.php") || path.equals("/e/boxapi/index.php"))) {
			return giftApi(num(q.containsKey("apitype") ? q.get("apitype") : "", 0), q);
		}
		if ((host.equals("www.gamebox.example") || host.equals("www.boxsite.example")) && path.equals("/e/boxapi/phpmailer/mail.php")
				&& a.equals("getPwd")) {
			return getPwd(q);
		}
		if (host.equals("www.boxsite.example")) {
			if (path.equals("/e/boxapi/update.php")) {
				Map<String, Object> app = obj();
				app.putAll((Map<String, Object>) data.get("app"));
				app.put("downloadUrl", "http://www.boxsite.example/apk/com.rensavik.androidbox_" + app.get("versionCode") + ".apk");
				return json(app);
			}
			if (path.equals("/bbs/zxf_action.php")) {
				return act(a, q);
			}
			if (path.startsWith("/apk/") && lp.endsWith(".apk")) {
				return apk(path.substring(5, path.length() - 4));
			}
		}
		if (host.equals("pass.gameportal.example") && path.equals("/index.php") && m.equals("user")) {
			return a.equals("login") ? login(q) : a.equals("regist") ? regist(q) : null;
		}
		if (host.equals("bbs.gameportal.example") && path.equals("/member.php") && "info".equals(q.get("mod"))) {
			Map<String, Object> u = user(q.get("uid"));
			if (u == null) {
				return json(obj("status", 0, "msg", "用户不存在"));
			}
			return json(obj("status", 1, "data", obj("uid", intOf(u, "uid"), "username", stringOf(u, "username"), "email", stringOf(u, "email"),
					"score", intOf(u, "score"))));
		}
		if ((host.equals("marketapi.gameportal.example") || host.equals("marketapi.example") || host.equals("marketapi.appmarket.example"))
				&& path.equals("/index.php") && m.equals("index") && a.equals("download")
				|| (host.equals("dl.example") || host.equals("mirror1.dl.example")) && path.equals("/app.php") && m.equals("index")
						&& a.equals("down")) {
			Map<String, Object> g = game(num(q.get("aid") == null ? "" : q.get("aid"), 0));
			if (g == null) {
				return null;
			}
			Reply r = new Reply();
			r.code = HttpURLConnection.HTTP_MOVED_TEMP;
			r.location = "http://www.boxsite.example/apk/" + stringOf(g, "pkgname") + "_" + intOf(g, "vercode") + ".apk";
			return r;
		}
		if (host.equals("marketapi.gameportal.example") && path.equals("/index.php")) {
			return market(m, a, q);
		}
		if (host.equals("zhushouapi.gameportal.example") && path.equals("/index.php")) {
			if (m.equals("article") && a.equals("lists")) {
				return articleList(q, 1);
			}
			if (m.equals("android") && a.equals("searchKeywords2")) {
				List<Map<String, Object>> all = sorted(games, "weight");
				List<Object> l = new ArrayList<Object>();
				for (int k = 0; k < 9 && k < all.size(); k++) {
					l.add(obj("title", stringOf(all.get(k), "name"), "litpic", litpic(all.get(k))));
				}
				return json(obj("list", l));
			}
			if (m.equals("play")) {
				return play(a, q);
			}
			return null;
		}
		if (host.equals("ka.gameportal.example") && path.equals("/index.php")) {
			if (m.equals("apizhushou") && a.equals("lists")) {
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> gift : gifts) {
					if (String.valueOf(intOf(gift, "gameid")).equals(q.get("did"))) {
						l.add(card(gift, null));
					}
				}
				Map<String, Object> p = page(l, q, 1, 10);
				p.put("kind", "card");
				return json(p);
			}
			if (m.equals("apizhushou") && a.equals("getHotGame")) {
				List<Object> l = new ArrayList<Object>();
				for (Map<String, Object> g : sorted(games, "weight")) {
					if (hasGifts(intOf(g, "id")) && l.size() < 9) {
						l.add(obj("title", stringOf(g, "name"), "litpic", litpic(g)));
					}
				}
				return json(obj("list", l));
			}
			return null;
		}
		if (host.equals("pinglun.gameportal.example") && path.equals("/index.php") && m.equals("comment")) {
			return comment(a, q);
		}
		if (host.equals("statistics.gameportal.example") && path.startsWith("/api/index")) {
			// Any path under /api/index is counted and answered alike, whatever it reports. No
			// statistics are kept beyond this running count, which start() resets.
			pings++;
			return json(obj("status", 1, "count", pings));
		}
		if (host.equals("m.gameportal.example") && path.equals("/index.php") && m.equals("zq")) {
			Map<String, Object> g = game(num(q.containsKey("did") ? q.get("did") : "", 0));
			if (a.equals("page")) {
				return g == null || !isTrue(g, "zone") ? null : html(stringOf(g, "name") + "专区", "<p>" + stringOf(g, "intro") + "</p>");
			}
			return zone(g);
		}
		if ((host.equals("api.appstore.example") || host.equals("news.example") || host.equals("api.gamebox.example"))
				&& path.equals("/index.php") && m.equals("article") && a.equals("show")) {
			for (Map<String, Object> ar : articles) {
				if (String.valueOf(intOf(ar, "id")).equals(q.get("aid"))) {
					return html(stringOf(ar, "title"), "<p>" + stringOf(ar, "pubdate") + "</p>" + stringOf(ar, "body"));
				}
			}
			return null;
		}
		if (host.equals("www.appstore.example") && path.startsWith("/index.php/android/view/aid/")) {
			Map<String, Object> g = game(num(path.substring(path.lastIndexOf('/') + 1), 0));
			return g == null ? null : html(stringOf(g, "name"), stringOf(g, "intro"));
		}
		if (host.equals("dl.example") && path.equals("/app.php") && m.equals("index") && a.equals("error")) {
			return json(obj("status", 1));
		}
		if (host.equals("www.giftbox.example") && path.equals("/cps/all/index.php")) {
			// This and the two pages below are fixed placeholder HTML with a heading and one line,
			// not the sites' real pages.
			return html("游戏推荐", "<p>精选手机游戏，下载就送礼包。</p>");
		}
		if (host.equals("www.gamebox.example") && (path.equals("/h5/index_wx.html") || path.startsWith("/androidbx"))) {
			return html("H5小游戏", "<p>点开即玩的网页小游戏。</p>");
		}
		if (host.equals("box.example") && path.equals("/index.php")) {
			return html("930卡箱", "<p>手游礼包一键领取。</p>");
		}
		return null;
	}

	private List<Map<String, Object>> sorted(List<Map<String, Object>> l, final String key) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>(l);
		Collections.sort(r, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> x, Map<String, Object> y) {
				if (key.equals("date")) {
					return stringOf(y, "date").compareTo(stringOf(x, "date"));
				}
				return intOf(y, key) - intOf(x, key);
			}
		});
		return r;
	}

	private static List<Map<String, Object>> maps(List<Object> l) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Object o : l) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) o;
			r.add(m);
		}
		return r;
	}

	// gift site: index_new.php?apitype=N
	private Reply giftApi(int type, Map<String, String> q) {
		String uid = q.get("uid");
		switch (type) {
		case 1: // hot gifts
		case 6: // newest gifts
		case 16: { // gift list and search (keywords: pages from 0)
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(gifts);
			boolean hot = type == 1 || (type == 16 && "1".equals(q.get("isremen")));
			if (hot) {
				Collections.sort(l, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> x, Map<String, Object> y) {
						return claimed(y).size() - claimed(x).size() + (isTrue(y, "hot") ? 100 : 0) - (isTrue(x, "hot") ? 100 : 0);
					}
				});
			} else {
				Collections.reverse(l);
			}
			String kw = q.containsKey("keywords") ? q.get("keywords") : q.get("keyword");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> gift : l) {
				if (kw == null || stringOf(gift, "title").contains(kw)) {
					rows.add(giftRow(gift));
				}
			}
			return json(page(rows, q, kw != null ? 0 : 1, 10));
		}
		case 2: // the other gifts of the same game as gift aid
		case 13: { // the gifts of game aid
			Map<String, Object> gift = gift(num(q.containsKey("aid") ? q.get("aid") : "", 0));
			int gameId = type == 13 ? num(q.containsKey("aid") ? q.get("aid") : "", 0) : gift == null ? -1 : intOf(gift, "gameid");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : gifts) {
				if (intOf(o, "gameid") == gameId && o != gift) {
					rows.add(giftRow(o));
				}
			}
			if (type == 2) {
				// then the gifts of other games, newest first
				for (int k = gifts.size() - 1; k >= 0; k--) {
					if (intOf(gifts.get(k), "gameid") != gameId) {
						rows.add(giftRow(gifts.get(k)));
					}
				}
			}
			Map<String, Object> p = page(rows, q, 1, 10);
			if (type == 13) {
				p.put("kind", "game");
			}
			return json(p);
		}
		case 3: { // gift detail
			Map<String, Object> gift = gift(num(q.containsKey("aid") ? q.get("aid") : "", 0));
			return gift == null ? json(obj("status", 0)) : json(obj("status", 1, "data", card(gift, uid)));
		}
		case 4: // claim a code
			return claim(q);
		case 5: { // 淘号: codes others have claimed
			Map<String, Object> gift = gift(num(q.containsKey("aid") ? q.get("aid") : q.containsKey("id") ? q.get("id") : "", 0));
			List<Object> codes = new ArrayList<Object>();
			if (gift != null) {
				codes.addAll(claimed(gift).values());
			}
			Collections.shuffle(codes);
			if (codes.size() > 3) {
				codes = codes.subList(0, 3);
			}
			return json(obj("status", codes.size() >= 3 ? "1" : "0", "codes", codes));
		}
		case 7: // banners
		case 8: { // the ad under the banners
			List<Object> l = new ArrayList<Object>();
			List<Object> ids = type == 7 ? (List<Object>) data.get("banners") : Collections.singletonList(data.get("ad"));
			for (Object id : ids) {
				l.add(obj("id", ((Number) id).intValue(), "litpic", "http://www.giftbox.example/uploads/banner/" + id + ".jpg"));
			}
			return json(obj("next", false, "list", l));
		}
		case 9: { // my cards
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> gift : gifts) {
				if (uid != null && claimed(gift).containsKey(uid)) {
					l.add(card(gift, uid));
				}
			}
			return json(page(l, q, 1, 10));
		}
		case 10: { // delete one of my cards
			Map<String, Object> gift = gift(num(q.containsKey("id") ? q.get("id") : "", 0));
			boolean ok = gift != null && uid != null && claimed(gift).remove(uid) != null;
			return json(obj("status", ok ? 1 : 0));
		}
		case 11: { // a game of the gift site
			Map<String, Object> g = game(num(q.containsKey("aid") ? q.get("aid") : "", 0));
			return g == null ? json(obj("status", 0)) : json(obj("status", 1, "data", appDetail(g)));
		}
		case 12: { // the game of gift kid
			Map<String, Object> gift = gift(num(q.containsKey("kid") ? q.get("kid") : "", 0));
			return gift == null ? json(obj("status", 0)) : json(obj("status", 1, "data", appDetail(game(intOf(gift, "gameid")))));
		}
		case 14: { // the gifts (cards) of game did
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> gift : gifts) {
				if (String.valueOf(intOf(gift, "gameid")).equals(q.get("did"))) {
					l.add(card(gift, null));
				}
			}
			Map<String, Object> p = page(l, q, 1, 10);
			p.put("kind", "card");
			return json(p);
		}
		case 15: { // has uid claimed gift id?
			Map<String, Object> gift = gift(num(q.containsKey("id") ? q.get("id") : "", 0));
			return json(obj("status", gift != null && uid != null && claimed(gift).containsKey(uid) ? "2" : "0"));
		}
		case 17: { // download address of game kid
			Map<String, Object> g = game(num(q.containsKey("kid") ? q.get("kid") : "", 0));
			return g == null ? json(obj("status", 0, "downurl", "")) : json(obj("status", 1, "downurl", downurl(g)));
		}
		default:
			return null;
		}
	}

	private Reply claim(Map<String, String> q) {
		Map<String, Object> gift = gift(num(q.containsKey("aid") ? q.get("aid") : q.containsKey("id") ? q.get("id") : "", 0));
		String uid = q.get("uid");
		Map<String, Object> u = user(uid);
		if (gift == null || u == null) {
			return json(obj("status", "0", "cardno", "", "msg", "请先登录"));
		}
		Object had = claimed(gift).get(uid);
		if (had != null) {
			return json(obj("status", "2", "cardno", had.toString(), "msg", "你已经领取过了"));
		}
		if (intOf(gift, "state") != 0 || pool(gift).isEmpty()) {
			return json(obj("status", "0", "cardno", "", "msg", "礼包已领完"));
		}
		if (intOf(u, "score") < intOf(gift, "score")) {
			return json(obj("status", "-5", "cardno", "", "msg", "积分不足"));
		}
		String code = pool(gift).remove(0);
		claimed(gift).put(uid, code);
		return json(obj("status", "1", "cardno", code, "msg", "领取成功"));
	}

	private Reply login(Map<String, String> q) {
		String name = q.get("username");
		for (Map<String, Object> u : users) {
			if (stringOf(u, "username").equals(name) || stringOf(u, "email").equals(name)) {
				if (!stringOf(u, "password").equals(q.get("password"))) {
					return json(obj("status", 0, "msg", "密码错误"));
				}
				return json(obj("status", 1, "uid", String.valueOf(intOf(u, "uid")), "msg", "登录成功", "score",
						String.valueOf(intOf(u, "score")), "username", stringOf(u, "username")));
			}
		}
		return json(obj("status", -1, "msg", "用户不存在"));
	}

	private Reply regist(Map<String, String> q) {
		String email = q.get("email");
		String name = q.get("username");
		String pwd = q.get("password");
		if (email == null || email.length() == 0 || pwd == null || pwd.length() == 0 || name == null || name.length() == 0) {
			return json(obj("status", 0, "msg", "请填写完整"));
		}
		int max = 1000;
		for (Map<String, Object> u : users) {
			if (stringOf(u, "email").equals(email)) {
				return json(obj("status", 0, "msg", "该邮箱已注册"));
			}
			if (stringOf(u, "username").equals(name)) {
				return json(obj("status", 0, "msg", "该用户名已存在"));
			}
			max = Math.max(max, intOf(u, "uid"));
		}
		int uid = max + 1;
		users.add(obj("uid", (long) uid, "username", name, "email", email, "password", pwd, "score", 0L));
		return json(obj("status", uid, "msg", "注册成功"));
	}

	private Reply getPwd(Map<String, String> q) {
		for (Map<String, Object> u : users) {
			if (stringOf(u, "email").equals(q.get("email"))) {
				// The reply says the password went to the mailbox, but no mail is sent here; a
				// known email only selects the success message.
				return json(obj("status", 1, "msg", "密码已发送到您的邮箱"));
			}
		}
		return json(obj("status", 0, "msg", "该邮箱未注册"));
	}

	// user acts: sign-in (acttype 1, once a day), shares (acttype 2, three a day), score
	private Reply act(String a, Map<String, String> q) {
		String uid = q.get("uid");
		Map<String, Object> u = user(uid);
		if (u == null) {
			return json(obj("status", 0, "msg", "用户不存在"));
		}
		if (a.equals("score")) {
			u.put("score", (long) (intOf(u, "score") + 5));
			return json(obj("status", 1, "score", String.valueOf(intOf(u, "score"))));
		}
		String date = q.containsKey("recorddate") ? q.get("recorddate") : "";
		boolean update = "1".equals(q.get("updateflag"));
		if ("1".equals(q.get("acttype"))) {
			if (date.equals(signed.get(uid))) {
				return json(obj("status", 0, "msg", "今天已经签到"));
			}
			if (update) {
				signed.put(uid, date);
				u.put("score", (long) (intOf(u, "score") + 10));
			}
			return json(obj("status", 1, "score", String.valueOf(intOf(u, "score"))));
		}
		String key = uid + "|" + date;
		int n = shares.containsKey(key) ? shares.get(key) : 0;
		if (n >= 3) {
			return json(obj("status", 0, "msg", "今天分享次数已用完"));
		}
		if (update) {
			shares.put(key, n + 1);
		}
		return json(obj("status", 1));
	}

	private Reply apk(String name) {
		int underscore = name.lastIndexOf('_');
		if (underscore < 0) {
			return null;
		}
		String pkg = name.substring(0, underscore);
		int vc = num(name.substring(underscore + 1), -1);
		Map<String, Object> g = gameByPkg(pkg);
		String vn;
		String label;
		@SuppressWarnings("unchecked")
		Map<String, Object> app = (Map<String, Object>) data.get("app");
		if (g != null && intOf(g, "vercode") == vc) {
			vn = stringOf(g, "version");
			label = stringOf(g, "name");
		} else if (pkg.equals("com.rensavik.androidbox") && intOf(app, "versionCode") == vc) {
			vn = stringOf(app, "versionName");
			label = "930卡箱";
		} else {
			return null;
		}
		byte[] b = Apk.get(pkg, vc, vn, label);
		if (b == null) {
			return null;
		}
		Reply r = new Reply();
		r.type = "application/vnd.android.package-archive";
		r.body = b;
		r.file = true;
		return r;
	}

	// game site: marketapi.gameportal.example/index.php?m=..&a=..
	private Reply market(String m, String a, Map<String, String> q) {
		if (m.equals("android")) {
			if (a.equals("gamelist") || a.equals("lists") || a.equals("necessary")) {
				return gameList(a, q);
			}
			if (a.equals("view")) {
				Map<String, Object> g = game(num(q.containsKey("aid") ? q.get("aid") : "", 0));
				return g == null ? json(obj("status", 0)) : json(obj("status", 1, "data", appDetail(g)));
			}
			if (a.equals("gonglue")) {
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> ar : articles) {
					if (String.valueOf(intOf(ar, "gameid")).equals(q.get("aid"))) {
						l.add(article(ar));
					}
				}
				return json(page(l, q, 1, 10));
			}
			if (a.equals("articleView")) {
				for (Map<String, Object> ar : articles) {
					if (String.valueOf(intOf(ar, "id")).equals(q.get("aid"))) {
						Map<String, Object> d = article(ar);
						d.put("body", stringOf(ar, "body"));
						d.put("url", articleUrl(ar));
						return json(obj("status", 1, "data", d));
					}
				}
				return json(obj("status", 0));
			}
			if (a.equals("zhuanti") || a.equals("zhuantiList")) {
				return album(a, q);
			}
			if (a.equals("newtest")) {
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> t : newtests) {
					if (stringOf(t, "type").equals(q.get("type"))) {
						Map<String, Object> g = game(intOf(t, "gameid"));
						l.add(obj("id", intOf(g, "id"), "did", intOf(g, "id"), "title", stringOf(g, "name"), "shorttitle", stringOf(g, "shorttitle"),
								"icon", litpic(g), "appkey", stringOf(g, "pkgname"), "token", stringOf(g, "token"),
								"zq", isTrue(g, "zone") ? "true" : "false", "time", stringOf(t, "time"), "status", stringOf(t, "status")));
					}
				}
				return json(page(l, q, 1, 10));
			}
			if (a.equals("isGemeZq")) {
				Map<String, Object> g = game(num(q.containsKey("aid") ? q.get("aid") : "", 0));
				return text(g != null && isTrue(g, "zone") ? "http://m.gameportal.example/index.php?m=zq&a=page&did=" + intOf(g, "id") : "false",
						"text/plain; charset=utf-8");
			}
			if (a.equals("update") || a.equals("checkgame")) {
				// packages=pkg:versionCode,... ; update: the newer ones; checkgame: the games among them
				List<Object> l = new ArrayList<Object>();
				String ps = q.containsKey("packages") ? q.get("packages") : "";
				for (String pv : ps.split(",")) {
					int c = pv.lastIndexOf(':');
					Map<String, Object> g = gameByPkg(c < 0 ? pv : pv.substring(0, c));
					if (g != null && (a.equals("checkgame") || intOf(g, "vercode") > num(pv.substring(c + 1), 0))) {
						l.add(appItem(g));
					}
				}
				return json(obj("next", false, "list", l));
			}
			return null;
		}
		if (m.equals("article") && a.equals("lists")) {
			return articleList(q, 0);
		}
		return null;
	}

	private Reply gameList(String a, Map<String, String> q) {
		String channel = q.get("channel");
		String order = q.get("order");
		String kw = q.get("keyword");
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : games) {
			if (a.equals("necessary") && !isTrue(g, "necessary")) {
				continue;
			}
			if (channel != null && (channel.equals("game") || channel.equals("online")) && !channel.equals(stringOf(g, "channel"))) {
				continue;
			}
			if (q.containsKey("language") && q.get("language").length() > 0 && !q.get("language").equals(stringOf(g, "language"))) {
				continue;
			}
			if (q.containsKey("type") && num(q.get("type"), 0) != 0 && num(q.get("type"), 0) != intOf(g, "typeid")) {
				continue;
			}
			if (q.containsKey("typeid") && "6455".equals(q.get("typeid")) && !isTrue(g, "crack")) {
				continue;
			}
			if ("recommend".equals(q.get("mod")) && !isTrue(g, "recommend")) {
				continue;
			}
			if (kw != null && !(stringOf(g, "name").contains(kw) || stringOf(g, "pkgname").contains(kw))) {
				continue;
			}
			l.add(g);
		}
		l = sorted(l, "down".equals(order) ? "down" : "weight".equals(order) || a.equals("necessary") ? "weight" : "date");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : l) {
			rows.add(appItem(g));
		}
		// a search (keyword given) counts pages from 0, the lists from 1
		return json(page(rows, q, kw != null && a.equals("lists") ? 0 : 1, 10));
	}

	private Reply articleList(Map<String, String> q, int base) {
		String kw = q.get("keyword");
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (int k = articles.size() - 1; k >= 0; k--) {
			Map<String, Object> ar = articles.get(k);
			if (q.containsKey("aid") && q.get("aid").length() > 0 && !String.valueOf(intOf(ar, "gameid")).equals(q.get("aid"))) {
				continue;
			}
			if (kw != null && !stringOf(ar, "title").contains(kw)) {
				continue;
			}
			l.add(article(ar));
		}
		return json(page(l, q, base, 10));
	}

	@SuppressWarnings("unchecked")
	private Reply album(String a, Map<String, String> q) {
		if (a.equals("zhuantiList")) {
			List<Object> l = new ArrayList<Object>();
			int max = num(q.containsKey("pageSize") ? q.get("pageSize") : "", albums.size());
			for (Map<String, Object> al : albums) {
				if (l.size() >= max) {
					break;
				}
				l.add(obj("id", intOf(al, "id"), "title", stringOf(al, "title"), "description", stringOf(al, "description"),
						"litpic", "http://www.boxsite.example/uploads/album/" + intOf(al, "id") + ".jpg", "date", stringOf(al, "date")));
			}
			return json(obj("next", false, "list", l));
		}
		for (Map<String, Object> al : albums) {
			if (String.valueOf(intOf(al, "id")).equals(q.get("aid"))) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Object id : (List<Object>) al.get("games")) {
					rows.add(appItem(game(((Number) id).intValue())));
				}
				return json(page(rows, q, 1, 10));
			}
		}
		return json(obj("next", false, "list", new ArrayList<Object>()));
	}

	// play records: zhushouapi.gameportal.example/index.php?m=play&a=..
	private Reply play(String a, Map<String, String> q) {
		String uid = q.containsKey("uid") ? q.get("uid") : "";
		if (a.equals("time")) {
			int aid = num(q.containsKey("aid") ? q.get("aid") : "", 0);
			float sec;
			try {
				sec = Float.parseFloat(q.get("timeadd"));
			} catch (Exception e) {
				return json(obj("status", 0));
			}
			Map<Integer, Object[]> mine = plays.get(uid);
			if (mine == null) {
				mine = new LinkedHashMap<Integer, Object[]>();
				plays.put(uid, mine);
			}
			Object[] rec = mine.get(aid);
			if (rec == null) {
				rec = new Object[] { 0f, 0, "", q.get("name") };
				mine.put(aid, rec);
			}
			rec[0] = (Float) rec[0] + sec;
			rec[1] = (Integer) rec[1] + 1;
			rec[2] = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
			return json(obj("status", 1));
		}
		if (a.equals("addgame")) {
			String names = q.containsKey("name") ? q.get("name") : "";
			for (String n : names.split("\\|\\|\\|")) {
				if (n.length() > 0) {
					addedGames.add(n);
				}
			}
			return json(obj("status", 1));
		}
		if (a.equals("icon")) {
			Map<String, Object> g = game(num(q.containsKey("aid") ? q.get("aid") : "", 0));
			return g == null ? null : json(obj("litpic", litpic(g)));
		}
		Map<Integer, Object[]> mine = plays.containsKey(uid) ? plays.get(uid) : new HashMap<Integer, Object[]>();
		if (a.equals("history")) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map.Entry<Integer, Object[]> e : mine.entrySet()) {
				Map<String, Object> g = game(e.getKey());
				Object[] rec = e.getValue();
				if (g == null) {
					l.add(obj("id", e.getKey(), "aid", e.getKey(), "did", 0, "name", rec[3], "litpic", "", "pkgname", "",
							"zq", "false", "playtime", (int) (float) (Float) rec[0], "registtime", rec[2], "pubdate", rec[2]));
				} else {
					l.add(obj("id", intOf(g, "id"), "aid", intOf(g, "id"), "did", intOf(g, "id"), "name", stringOf(g, "name"), "litpic", litpic(g),
							"pkgname", stringOf(g, "pkgname"), "zq", isTrue(g, "zone") ? "true" : "false", "playtime", (int) (float) (Float) rec[0],
							"registtime", rec[2], "pubdate", rec[2]));
				}
			}
			Collections.sort(l, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> x, Map<String, Object> y) {
					return stringOf(y, "pubdate").compareTo(stringOf(x, "pubdate"));
				}
			});
			return json(obj("next", false, "list", l));
		}
		if (a.equals("favor")) {
			// the category played longest (playingtime) or most often (playingnumber)
			Map<String, Float> per = new HashMap<String, Float>();
			String best = null;
			for (Map.Entry<Integer, Object[]> e : mine.entrySet()) {
				Map<String, Object> g = game(e.getKey());
				if (g == null) {
					continue;
				}
				String t = stringOf(categories, stringOf(g, "typeid"));
				float v = "playingnumber".equals(q.get("type")) ? (Integer) e.getValue()[1] : (Float) e.getValue()[0];
				per.put(t, (per.containsKey(t) ? per.get(t) : 0f) + v);
				if (best == null || per.get(t) > per.get(best)) {
					best = t;
				}
			}
			return json(obj("status", best == null ? 0 : 1, "typename", best == null ? "暂无" : best));
		}
		return null;
	}

	private Reply comment(String a, Map<String, String> q) {
		String aid = q.containsKey("aid") ? q.get("aid") : "";
		List<Map<String, Object>> l = comments.get(aid);
		if (l == null) {
			l = new ArrayList<Map<String, Object>>();
			comments.put(aid, l);
		}
		if (a.equals("list")) {
			return json(obj("next", false, "list", l));
		}
		if (a.equals("add")) {
			String msg = q.get("msg");
			if (msg == null || msg.trim().length() == 0) {
				return json(obj("status", 0, "msg", "评论不能为空"));
			}
			l.add(0, obj("id", l.size() + 1, "score", num(q.containsKey("score") ? q.get("score") : "", 0), "nickname", "手机用户",
					"time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()), "content", msg));
			return json(obj("status", 1));
		}
		// the topic page handed to the comment service
		Map<String, Object> g = game(num(aid, 0));
		return g == null ? null : html(stringOf(g, "name") + "评论", "<p>" + stringOf(g, "remark") + "</p>");
	}

	/** The zone JSON that AppDetailFragmentTwo reads, or the text null for a game without a zone. */
	private Reply zone(Map<String, Object> g) {
		if (g == null || !isTrue(g, "zone")) {
			return text("null", "application/json; charset=utf-8");
		}
		List<Object> all = new ArrayList<Object>();
		Map<String, List<Object>> kinds = new LinkedHashMap<String, List<Object>>();
		for (Map<String, Object> ar : articles) {
			if (intOf(ar, "gameid") == intOf(g, "id")) {
				Map<String, Object> n = obj("id", intOf(ar, "id"), "title", stringOf(ar, "title"), "arcurl", articleUrl(ar),
						"litpic", "http://www.boxsite.example/uploads/article/" + intOf(ar, "id") + ".jpg", "pubdate", stringOf(ar, "pubdate"));
				all.add(n);
				String k = stringOf(ar, "kind");
				if (!kinds.containsKey(k)) {
					kinds.put(k, new ArrayList<Object>());
				}
				kinds.get(k).add(n);
			}
		}
		int id = intOf(g, "id");
		Map<String, Object> zoneJson = obj("hot", all, "gfnews", all,
				"news", obj("id", id * 10 + 1, "typename", "新闻资讯", "typelink", "", "lists", all),
				"jingyan", obj("id", id * 10 + 2, "typename", "游戏经验", "typelink", "", "lists", all));
		List<Object> types = new ArrayList<Object>();
		Map<String, Object> lists = new LinkedHashMap<String, Object>();
		int t = 0;
		for (Map.Entry<String, List<Object>> e : kinds.entrySet()) {
			String tid = "t" + (++t);
			types.add(obj("id", tid, "title", e.getKey()));
			lists.put(tid, e.getValue());
		}
		zoneJson.put("ziliao", obj("type", types, "list", lists));
		int gk = 0;
		for (Map.Entry<String, List<Object>> e : kinds.entrySet()) {
			if (e.getKey().equals("综合") || e.getKey().equals("常见问题") || e.getKey().equals("关卡")) {
				zoneJson.put("guanka" + (++gk), obj("typename", e.getKey(), "typelink", "", "lists", e.getValue()));
			}
		}
		if (kinds.containsKey("视频")) {
			zoneJson.put("shipin", obj("id", id * 10 + 3, "typename", "游戏视频", "typelink", "", "lists", kinds.get("视频")));
		} else {
			// no video list: the videos come as children, one a kind
			Map<String, Object> children = new LinkedHashMap<String, Object>();
			int c = 0;
			for (Map.Entry<String, List<Object>> e : kinds.entrySet()) {
				children.put("c" + (++c), obj("typename", e.getKey(), "typelink", "", "lists", e.getValue()));
			}
			zoneJson.put("shipin", obj("id", id * 10 + 3, "typename", "游戏视频", "typelink", "", "lists", null, "children", children));
		}
		return json(zoneJson);
	}
}
