/*
 * JoyrideServer: a stand-in for the Joyride app's API server, which can't be had. JDK only.
 *
 *   java stubs/server/JoyrideServer.java [port] [--maintenance] [--catalog FILE]
 *
 * Listens on 127.0.0.1, port 8089 unless given (the url of src/main/assets/server.properties).
 * Shows, tracks and client tests come from catalog.json beside this file; users, sessions,
 * subscriptions, listens, reviews, posts, follows and push tokens live in memory, and every answer
 * is computed from the catalog and that state. /images/... are solid-colour PNGs and /media/...
 * silent WAVs as long as the track, both made here. Requests are what the app's RequestBuilder
 * sends: JSON object bodies (string values) for POST/PUT, URL-encoded query values for GET, ids in
 * the path. The auth calls set a session cookie; /api/*, /follows and /auth/push_token without a
 * valid one answer 401. In maintenance (--maintenance, setMaintenance) POST /auth/mobile answers 503.
 *
 * In-process (tests): JoyrideServer s = JoyrideServer.start(8089, new File("stubs/server/catalog.json"));
 * ... s.stop();  Port 0 picks a free port (getPort(), getBaseUrl()).
 */
package com.pelderix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves a fake API, generated images and silent audio from a JSON catalog plus per-user state
 * held in memory, over the JDK HTTP server bound to the loopback address. The constructor loads
 * shows and tracks once, gives each track its show id and an absolute publish time, and starts the
 * server. Each request goes through handle, which answers image and media paths directly and
 * passes everything else to api under the instance lock, with query values and the JSON body
 * merged into one Obj. api reduces the path to a route, requires a session cookie on all but the
 * sign-in routes, and builds answers from helpers that recompute scores from the catalog and every
 * user's state on each call. A Fail carries its own status; any other runtime exception is
 * answered as 400.
 */
public class JoyrideServer {
	public static final int DEFAULT_PORT = 8089;
	/**
	 * Seconds in a day; now() gives epoch seconds, so publish and subscription times are in
	 * seconds too.
	 */
	static final long DAY = 86400;
	/**
	 * Also fixes each track's size: 44 header bytes plus duration × 8000, so a 60-second track is
	 * 480044 bytes.
	 */
	static final int RATE = 8000; // media: 8-bit mono PCM, one byte per sample
	static final int PAGE = 3; // tracks in GET /api/shows/:id without all=true
	static final String COOKIE = "joyride_session";

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final Obj catalog;
	/**
	 * Shows keep catalog order, which search results and ties in ranked follow; tracks are keyed
	 * by id across all shows, so a repeated track id keeps only the last one loaded.
	 */
	private final Map<Integer, Obj> shows = new LinkedHashMap<>(), tracks = new HashMap<>();
	private final Map<Integer, List<Obj>> showTracks = new HashMap<>(); // newest first
	/**
	 * Users are never removed, so newUser's size() + 1 gives ids 1, 2, 3, ...
	 */
	private final Map<Integer, User> users = new LinkedHashMap<>();
	/**
	 * devices maps a device key to the user last signed in on it; sessions maps each issued cookie
	 * token to its user, and tokens stay valid until the server stops.
	 */
	private final Map<String, User> devices = new HashMap<>(), sessions = new HashMap<>();
	/**
	 * Written by setMaintenance without the lock, so volatile makes the change visible to the
	 * handler threads.
	 */
	private volatile boolean maintenance;
	private boolean log;
	/**
	 * Only incremented under the lock in api; the first post gets id 1.
	 */
	private int postIds;

	/**
	 * All of a user's mutable state; it is changed only inside api, so it is guarded by the
	 * server's lock.
	 */
	static class User {
		final int id;
		final long createdAt = now();
		/**
		 * login, google and fbid stay null until an account is linked; account() reuses a device's
		 * user only while all three are null.
		 */
		String firstName = "", lastName = "", login, password, google, fbid, pushToken;
		/**
		 * Seconds of playback summed from listen reports.
		 */
		long listenTime;
		final Obj fields = new Obj(); // other own fields PUT /api/users/:id was sent
		final Map<Integer, Long> subs = new LinkedHashMap<>(); // show id -> subscribed at
		final Map<Integer, Double> progress = new HashMap<>(); // played track id -> max progress
		/**
		 * time is stored boxed as an Integer, which the casts in the listen route rely on.
		 */
		final Map<Integer, Object[]> last = new HashMap<>(); // track id -> {time, action} last reported
		/**
		 * One review per track id; a new review of the same track replaces the old one.
		 */
		final Map<Integer, Obj> reviews = new HashMap<>();
		final List<Obj> posts = new ArrayList<>();
		final Set<Integer> follows = new LinkedHashSet<>();
		User(int id) { this.id = id; }
	}

	/** An error answer: {"error": message} with that status. */
	static class Fail extends RuntimeException {
		/**
		 * The HTTP status handle sends.
		 */
		final int code;
		Fail(int code, String message) { super(message); this.code = code; }
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		boolean down = false;
		File file = new File("stubs/server/catalog.json");
		if (!file.exists()) file = new File("catalog.json");
		// --catalog takes the next argument as its file; any other argument is parsed as the port,
		// so a non-number ends main with NumberFormatException.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--maintenance")) down = true;
			else if (args[i].equals("--catalog")) file = new File(args[++i]);
			else port = Integer.parseInt(args[i]);
		}
		JoyrideServer s = start(port, file);
		s.setMaintenance(down);
		// Only main turns on logging, so servers started through start() print nothing.
		s.log = true;
		System.out.println("JoyrideServer at " + s.getBaseUrl() + " (catalog " + file + (down ? ", maintenance" : "") + ")");
	}

	/**
	 * Returns once the catalog is loaded and the socket is bound; port 0 binds a free port, read
	 * back through getPort().
	 */
	public static JoyrideServer start(int port, File catalog) throws IOException {
		return new JoyrideServer(port, catalog);
	}

	private JoyrideServer(int port, File file) throws IOException {
		// The catalog must be a JSON object, otherwise Fail(400) escapes the constructor.
		catalog = obj(Json.parse(new String(Files.readAllBytes(file.toPath()), UTF_8)));
		// One load time for all tracks: published_days_ago 1.5 gives published_at = loaded −
		// 129600.
		long loaded = now();
		// A missing or non-array "shows" reads as empty, leaving a server with no shows.
		for (Object o : list(catalog.get("shows"))) {
			Obj s = obj(o);
			List<Obj> ts = new ArrayList<>();
			for (Object x : list(s.get("tracks"))) {
				Obj t = obj(x);
				// Copying the show id into each track lets tracksJson and the share route reach
				// the show from the track alone.
				t.put("show_id", s.num("id"));
				t.put("published_at", loaded - Math.round(t.dbl("published_days_ago") * DAY));
				tracks.put(t.num("id"), t);
				ts.add(t);
			}
			// Index 0 is the newest track, so the PAGE slices and sync counts take the newest
			// ones.
			sortNewest(ts);
			shows.put(s.num("id"), s);
			showTracks.put(s.num("id"), ts);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Daemon threads, so pool threads never keep the JVM running by themselves.
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "joyride-server"); t.setDaemon(true); return t; });
		http.setExecutor(pool);
		// One context catches every path; handle does all routing.
		http.createContext("/", this::handle);
		http.start();
		// Built from the bound port, so with port 0 every generated image and media URL carries
		// the port actually chosen.
		base = "http://127.0.0.1:" + getPort();
	}

	/**
	 * stop(0) does not wait for open exchanges, and shutdownNow interrupts the pool's threads.
	 */
	public void stop() { http.stop(0); pool.shutdownNow(); }
	public int getPort() { return http.getAddress().getPort(); }
	public String getBaseUrl() { return base; }
	public void setMaintenance(boolean on) { maintenance = on; }

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		// The raw path keeps percent-escapes, so a segment is treated as an id only if it is
		// literally digits.
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
		int code = 200;
		try {
			// Images and media need no session and skip the lock, since they read only catalog
			// data.
			if (path.startsWith("/images/")) image(ex, path);
			else if (path.startsWith("/media/")) media(ex, path);
			else if (path.equals("/announcement")) {
				// The catalog's announcement is put into the page unescaped; a missing one prints
				// as "null".
				send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Joyride</title></head><body>"
						+ catalog.get("announcement") + "</body></html>");
			} else {
				// Query values go in first and the body's keys are added after, so a body key
				// overrides the same query key.
				Obj p = query(ex.getRequestURI().getRawQuery());
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
				// A non-empty body must be a JSON object, otherwise Fail(400).
				if (body.size() > 0) p.putAll(obj(Json.parse(body.toString("UTF-8"))));
				Object answer;
				// Every read and write of users, sessions and devices happens in api, so this lock
				// serialises them; the response is written after the lock is released.
				synchronized (this) { answer = api(ex, method, path, p); }
				send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
			}
		} catch (RuntimeException e) {
			// Any other runtime exception, such as NumberFormatException from num or an
			// out-of-range subList, becomes 400 with the exception's text.
			code = e instanceof Fail ? ((Fail) e).code : 400;
			send(ex, code, "application/json; charset=utf-8", Json.write(map("error", e instanceof Fail ? e.getMessage() : "bad request: " + e)));
		} finally {
			// Closed on every path, including errors, so no exchange is left open.
			ex.close();
			if (log) System.out.println(method + " " + ex.getRequestURI() + " " + code);
		}
	}

	private Object api(HttpExchange ex, String method, String path, Obj p) {
		// The route with ids as "#"
		List<String> ids = new ArrayList<>();
		StringBuilder route = new StringBuilder(method).append(' ');
		// Empty segments are skipped, so "PUT /api/tracks/17/listen" gives route "PUT
		// /api/tracks/#/listen" with ids ["17"], and a trailing slash changes nothing.
		for (String seg : path.split("/")) {
			if (seg.isEmpty()) continue;
			if (seg.matches("\\d+")) {
				ids.add(seg);
				seg = "#";
			}
			route.append('/').append(seg);
		}
		String r = route.toString();
		// The only route maintenance blocks; a known device key returns that device's user, an
		// unknown one creates a user.
		if (r.equals("POST /auth/mobile")) {
			if (maintenance) throw new Fail(503, "down for maintenance");
			User u = devices.get(p.str("key"));
			Obj answer = signIn(ex, u == null ? newUser() : u, p.str("key"));
			answer.put("client_tests", catalog.get("client_tests"));
			return answer;
		}
		if (r.equals("POST /auth/email.json")) {
			String email = p.str("email").trim().toLowerCase(), password = p.str("password");
			// A user already holding this email wins; otherwise the device's anonymous user is
			// upgraded, keeping its subscriptions, or a new user is made.
			User u = account(p.str("device_key"), x -> email.equals(x.login));
			if (u.login == null) {
				u.login = email;
				u.password = password;
				// The name splits at its first whitespace run: "Ann Lee Smith" gives first "Ann",
				// last "Lee Smith".
				String[] name = p.str("name").trim().split("\\s+", 2);
				u.firstName = name[0];
				u.lastName = name.length > 1 ? name[1] : "";
			} else if (!u.password.equals(password)) {
				throw new Fail(401, "wrong password");
			}
			return signIn(ex, u, p.str("device_key"));
		}
		if (r.equals("POST /auth/google.json")) {
			String email = p.str("email").trim().toLowerCase();
			// Called only so that a missing token is answered with 400; its value is not used.
			p.str("token");
			User u = account(p.str("device_key"), x -> email.equals(x.google));
			if (u.firstName.isEmpty()) u.firstName = email.replaceAll("@.*", "");
			u.google = email;
			return signIn(ex, u, p.str("device_key"));
		}
		if (r.equals("POST /auth/facebook.json")) {
			String fbid = p.str("fbid");
			p.str("token");
			User u = account(p.str("device_key"), x -> fbid.equals(x.fbid));
			u.fbid = fbid;
			return signIn(ex, u, p.str("device_key"));
		}

		// Every route below needs a cookie mapped in sessions; no cookie or an unknown token gives
		// 401.
		User u = sessions.get(cookie(ex));
		if (u == null) throw new Fail(401, "no session");
		if (r.equals("POST /auth/push_token")) {
			u.pushToken = p.str("push_token");
			return map();
		}
		if (r.equals("PUT /api/users/sync")) {
			List<Obj> sync = new ArrayList<>();
			// sync maps show ids to counts: {"5": 2} takes the two newest tracks of show 5;
			// unknown shows and counts of 0 or less are skipped.
			for (Map.Entry<String, Object> e : obj(p.get("sync")).entrySet()) {
				List<Obj> ts = showTracks.get(num(e.getKey()));
				int n = num(e.getValue());
				if (ts != null && n > 0) sync.addAll(ts.subList(0, Math.min(n, ts.size())));
			}
			// Merges the picked tracks of all shows into one list, newest first.
			sortNewest(sync);
			return map("shows", map("list", myShows(u)), "sync", map("total", sync.size(), "list", tracksJson(sync, u)));
		}
		if (r.equals("PUT /api/users/#")) {
			// Only the signed-in user's own id may be edited; other ids get 403.
			if (num(ids.get(0)) != u.id) throw new Fail(403, "not your user");
			// The two name keys are stored on the user, id is ignored, and every other key goes
			// into fields and is echoed by userJson.
			for (Map.Entry<String, Object> e : p.entrySet()) {
				if (e.getKey().equals("first_name")) u.firstName = String.valueOf(e.getValue());
				else if (e.getKey().equals("last_name")) u.lastName = String.valueOf(e.getValue());
				else if (!e.getKey().equals("id")) u.fields.put(e.getKey(), e.getValue());
			}
			return map("user", userJson(u));
		}
		if (r.equals("GET /api/users/feed")) {
			List<Obj> feed = new ArrayList<>();
			// Subscriptions are only added for ids that find accepted, so each id has a track
			// list.
			for (int id : u.subs.keySet()) feed.addAll(showTracks.get(id));
			sortNewest(feed);
			return map("total", feed.size(), "list", tracksJson(feed, u));
		}
		if (r.equals("POST /api/shows/#/subscription") || r.equals("DELETE /api/shows/#/subscription")) {
			Obj s = find(shows, ids.get(0));
			// A repeated POST keeps the first subscription time, so new_track_at does not move.
			if (method.equals("DELETE")) u.subs.remove(s.num("id"));
			else if (!u.subs.containsKey(s.num("id"))) u.subs.put(s.num("id"), now());
			Obj answer = entry(s, u);
			answer.put("user", userJson(u));
			return answer;
		}
		if (r.equals("GET /api/shows")) {
			List<Obj> ranked = ranked(p.containsKey("tag") ? p.str("tag") : null, u);
			// limit caps the ranked list; a negative limit makes subList throw, which is answered
			// as 400.
			int limit = p.containsKey("limit") ? p.num("limit") : ranked.size();
			return map("list", new ArrayList<>(ranked.subList(0, Math.min(limit, ranked.size()))));
		}
		if (r.equals("GET /api/shows/#")) {
			Obj s = find(shows, ids.get(0));
			List<Obj> ts = showTracks.get(s.num("id"));
			Obj answer = entry(s, u);
			// all is compared with the string "true", as sent in a query; a JSON body's boolean
			// true is not equal to it, so only the first page is sent.
			answer.put("tracks", tracksJson("true".equals(p.get("all")) ? ts : ts.subList(0, Math.min(PAGE, ts.size())), u));
			// The full track count, whether or not only a page is sent.
			answer.put("total", ts.size());
			return answer;
		}
		if (r.equals("GET /api/search") || r.equals("GET /api/search/suggest")) {
			boolean suggest = r.endsWith("suggest");
			// Suggestions read "partial" and full search reads "query"; an empty query matches
			// nothing.
			String q = p.str(suggest ? "partial" : "query").trim().toLowerCase();
			List<Object> found = new ArrayList<>();
			for (Obj s : shows.values()) {
				// Suggestions match titles only; full search also matches creator and description.
				String text = suggest ? s.str("title") : s.str("title") + "\n" + s.str("creator_name") + "\n" + s.str("description");
				if (q.isEmpty() || !text.toLowerCase().contains(q)) continue;
				Obj e = entry(s, u);
				// 1-based rank of each match in catalog order.
				e.put("sort_key", found.size() + 1);
				found.add(suggest ? s.str("title") : e);
			}
			return map(suggest ? "suggest" : "list", found);
		}
		if (r.equals("PUT /api/tracks/#/listen")) {
			int id = find(tracks, ids.get(0)).num("id"), time = p.num("time");
			Double max = u.progress.get(id);
			// Keeps the highest progress reported, capped at 1: with 0.4 stored, a report of 0.3
			// leaves 0.4 and 1.2 stores 1.
			u.progress.put(id, Math.min(1, Math.max(max == null ? 0 : max, p.containsKey("progress") ? p.dbl("progress") : 0)));
			// the time since the last report counts as listening if the player was playing then
			Object[] prev = u.last.get(id);
			// The gap counts only if the last reported player action was not a pause, stop or
			// error and time went forward: {100, "action_play"} then time 130 adds 30. A track's
			// first report adds nothing, and a missing player value counts as playing.
			if (prev != null && !Arrays.asList("action_pause", "action_stop", "action_errored").contains(prev[1]) && time > (Integer) prev[0]) {
				u.listenTime += time - (Integer) prev[0];
			}
			// Stored on every report, so the next report measures from this one.
			u.last.put(id, new Object[] {time, p.get("player")});
			return map();
		}
		if (r.equals("PUT /api/tracks/#/review")) {
			int id = find(tracks, ids.get(0)).num("id");
			// Scores are clamped to 0..5: 7 is stored as 5.
			u.reviews.put(id, map("score", Math.max(0, Math.min(5, p.num("score"))), "review", p.get("review"), "at", now()));
			return map();
		}
		if (r.equals("POST /api/tracks/#/share")) {
			Obj t = find(tracks, ids.get(0));
			String url = base + "/media/" + t.get("id") + ".wav";
			return map("url", url, "title", t.get("title"),
					"text", "Listening to \"" + t.get("title") + "\" from " + shows.get(t.num("show_id")).get("title") + " on Joyride: " + url);
		}
		if (r.equals("POST /api/posts")) {
			// track_id must name a catalog track, otherwise 404; the stored id is the catalog's.
			u.posts.add(map("id", ++postIds, "track_id", find(tracks, p.str("track_id")).get("id"), "created_at", now()));
			return map();
		}
		if (r.equals("POST /follows") || r.equals("DELETE /follows/#")) {
			// POST takes the id from the body, DELETE from the path.
			int other = num(method.equals("POST") ? p.str("followee_id") : ids.get(0));
			// Unknown users and the caller's own id get 404; following twice changes nothing
			// because follows is a set.
			if (!users.containsKey(other) || other == u.id) throw new Fail(404, "no user " + other + " to follow");
			if (method.equals("POST")) u.follows.add(other);
			else u.follows.remove(other);
			return map();
		}
		throw new Fail(404, "no route " + r);
	}

	// ---- users ----

	private User newUser() {
		User u = new User(users.size() + 1);
		users.put(u.id, u);
		return u;
	}

	/** The account's user; else the device's user while it has no account; else a new user. */
	private User account(String deviceKey, Predicate<User> owns) {
		// The first user in creation order whose credential matches wins.
		for (User u : users.values()) if (owns.test(u)) return u;
		User d = devices.get(deviceKey);
		// A device already linked to an account is not reused, so signing in there with a
		// different account creates a new user.
		return d != null && d.login == null && d.google == null && d.fbid == null ? d : newUser();
	}

	private Obj signIn(HttpExchange ex, User u, String deviceKey) {
		// The device key now points at this user, so a later /auth/mobile with that key returns
		// the account.
		devices.put(deviceKey, u);
		// Each sign-in issues a new token; older tokens for the user stay valid.
		String token = UUID.randomUUID().toString();
		sessions.put(token, u);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
		return map("user", userJson(u));
	}

	private static String cookie(HttpExchange ex) {
		// Reads every Cookie header; the first joyride_session value found wins.
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String c : header.split(";")) {
				// Splitting at the first "=" keeps any "=" inside the value.
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
			}
		}
		return null;
	}

	private Obj userJson(User u) {
		int favorites = 0; // tracks reviewed with 4 or 5
		for (Obj r : u.reviews.values()) if (r.num("score") >= 4) favorites++;
		Obj m = new Obj();
		// Stored fields go in first, so the fixed keys below overwrite any field of the same name.
		m.putAll(u.fields);
		m.putAll(map("id", u.id, "first_name", u.firstName, "last_name", u.lastName,
				"image_thumb", base + "/images/user" + u.id + "_thumb.png", "image_large", base + "/images/user" + u.id + "_large.png",
				"show_count", u.subs.size(), "favorite_count", favorites, "created_at", u.createdAt, "listen_time", u.listenTime));
		return m;
	}

	// ---- shows and tracks ----

	private static Obj find(Map<Integer, Obj> from, String id) {
		// A non-numeric id throws NumberFormatException, answered as 400; an unknown id gives 404.
		Obj o = from.get(num(id));
		if (o == null) throw new Fail(404, "no such id " + id);
		return o;
	}

	/** Catalog listens plus one per user who played it; "yesterday" leaves the users out. */
	private long listens(Obj t, boolean yesterday) {
		long n = t.lng("listens");
		// Each user with any progress on the track adds one listen, however many times they played
		// it.
		if (!yesterday) for (User u : users.values()) if (u.progress.containsKey(t.num("id"))) n++;
		return n;
	}

	/** The inner show object; "yesterday" gives its figures as of a day ago. */
	private Obj showInfo(Obj s, boolean yesterday) {
		// The catalog's subscriber and review counts are the baseline that users' own
		// subscriptions and reviews add to.
		int id = s.num("id"), count = 0, subs = s.num("subscribers"), reviews = s.num("reviews");
		long listens = 0, lastAt = 0;
		// Rebuilds the catalog's review total from average × count: 4.0 over 10 reviews is 40; one
		// user review of 5 then gives 45 / 11 = 4.09.
		double reviewSum = s.dbl("review_score") * reviews;
		for (Obj t : showTracks.get(id)) {
			// The day-old view drops tracks published within the last day and all user
			// contributions.
			if (yesterday && t.lng("published_at") > now() - DAY) continue;
			listens += listens(t, yesterday);
			lastAt = Math.max(lastAt, t.lng("published_at"));
			count++;
		}
		for (User u : yesterday ? Collections.<User>emptyList() : users.values()) {
			if (u.subs.containsKey(id)) subs++;
			for (Map.Entry<Integer, Obj> r : u.reviews.entrySet()) {
				if (tracks.get(r.getKey()).num("show_id") == id) { reviews++; reviewSum += r.getValue().num("score"); }
			}
		}
		// total = listens/1000 + review average + subscribers/100: 2500 listens, 4.09 and 150
		// subscribers give 2.5 + 4.09 + 1.5 = 8.09.
		double reviewScore = reviews == 0 ? 0 : round(reviewSum / reviews), listenScore = round(listens / 1000.0);
		return map("id", id, "title", s.get("title"), "description", s.get("description"), "creator_name", s.get("creator_name"),
				"image_thumb", base + "/images/show" + id + "_thumb.png", "image_large", base + "/images/show" + id + "_large.png",
				"last_published_at", lastAt, "total_score", round(listenScore + reviewScore + subs / 100.0),
				"listen_score", listenScore, "review_score", reviewScore, "track_count", count,
				"subscriber_count", subs, "review_count", reviews, "listen_count", listens);
	}

	/** A show entry; tracks from new_track_at on are new (3 days before the user subscribed, or before now). */
	private Obj entry(Obj s, User u) {
		Long since = u.subs.get(s.num("id"));
		// Subscribed at T gives T − 259200; unsubscribed gives now − 259200.
		return map("show", showInfo(s, false), "new_track_at", (since == null ? now() : since) - 3 * DAY, "tag", s.get("tag"));
	}

	private List<Obj> myShows(User u) {
		List<Obj> list = new ArrayList<>();
		for (int id : u.subs.keySet()) {
			Obj e = entry(shows.get(id), u);
			// Adding each entry at the front reverses the subscription order.
			list.add(0, e); // newest subscription first
		}
		// sort_key is 1-based, counted after the reversal.
		for (int i = 0; i < list.size(); i++) list.get(i).put("sort_key", i + 1);
		return list;
	}

	/** Shows of the tag ranked by total score; movement is the rise since yesterday's ranking. */
	private List<Obj> ranked(String tag, User u) {
		List<Obj> today = new ArrayList<>(), before = new ArrayList<>();
		// Keyed by identity, since Obj's equals and hashCode compare contents.
		Map<Obj, Double> score = new IdentityHashMap<>(), old = new IdentityHashMap<>();
		for (Obj s : shows.values()) {
			if (tag != null && !tag.equals(s.get("tag"))) continue;
			today.add(s);
			before.add(s);
			score.put(s, showInfo(s, false).dbl("total_score"));
			old.put(s, showInfo(s, true).dbl("total_score"));
		}
		// Highest score first; the sort is stable, so equal scores keep catalog order.
		today.sort((a, b) -> Double.compare(score.get(b), score.get(a)));
		before.sort((a, b) -> Double.compare(old.get(b), old.get(a)));
		List<Obj> list = new ArrayList<>();
		for (Obj s : today) {
			Obj e = entry(s, u);
			e.put("sort_key", list.size() + 1);
			// Yesterday's index minus today's, so positive means the show rose: 4th yesterday (3)
			// and 2nd today (1) give 2.
			e.put("movement", before.indexOf(s) - list.size());
			List<Obj> ts = showTracks.get(s.num("id")); // the first page, as GET /api/shows/:id sends
			e.put("tracks", tracksJson(ts.subList(0, Math.min(PAGE, ts.size())), u));
			list.add(e);
		}
		return list;
	}

	private List<Obj> tracksJson(List<Obj> list, User u) {
		List<Obj> out = new ArrayList<>();
		for (Obj t : list) {
			int id = t.num("id"), sid = t.num("show_id");
			// Listens over all of the show's tracks, the divisor of each track's score.
			long sum = 0;
			for (Obj x : showTracks.get(sid)) sum += listens(x, false);
			Double progress = u.progress.get(id);
			// total_score is the track's listens × track count / show total: listens 300, 100 and
			// 200 give the first 300 × 3 / 600 = 1.5; Math.max(1, sum) keeps a show with no
			// listens from dividing by zero. size matches the WAV that media sends.
			out.add(map("id", id, "show_id", sid, "title", t.get("title"), "description", t.get("description"),
					"creator_name", shows.get(sid).get("creator_name"),
					"image_thumb", base + "/images/show" + sid + "_thumb.png", "image_large", base + "/images/show" + sid + "_large.png",
					"media_url", base + "/media/" + id + ".wav", "published_at", t.get("published_at"),
					"duration", t.get("duration"), "size", 44 + t.lng("duration") * RATE,
					// 1 is the show's average; the app marks tracks from 1 on as popular
					"total_score", round(listens(t, false) * showTracks.get(sid).size() / (double) Math.max(1, sum)),
					"played", progress != null, "max_progress", progress == null ? 0 : progress, "show", entry(shows.get(sid), u)));
		}
		return out;
	}

	private static void sortNewest(List<Obj> list) {
		// Newest first; the stable sort keeps equal times in their previous order.
		list.sort((a, b) -> Long.compare(b.lng("published_at"), a.lng("published_at")));
	}

	// ---- images and media ----

	private void image(HttpExchange ex, String path) throws IOException {
		// The whole path must match; a show image needs an existing show with a hex "color", while
		// a user image accepts any number.
		Matcher m = Pattern.compile("/images/(show|user)(\\d+)_(thumb|large)\\.png").matcher(path);
		if (!m.matches()) throw new Fail(404, "no image");
		// a show's catalog colour, a grey-ish one per user
		int rgb = m.group(1).equals("user") ? 0x606060 + (num(m.group(2)) * 0x1f3d5b & 0x3f3f3f) : Integer.parseInt(find(shows, m.group(2)).str("color"), 16);
		int size = m.group(3).equals("thumb") ? 120 : 480;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				// Every PNG scanline starts with a filter-type byte.
				z.write(0); // filter: none
				// write(int) keeps only the low 8 bits, so the shifts give red, green and blue in
				// turn.
				for (int x = 0; x < size; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		// Width, height, bit depth 8, colour type 2; the compression, filter and interlace bytes
		// stay 0 from allocate.
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array()); // 8-bit RGB
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream out = ex.getResponseBody()) { png.writeTo(out); }
	}

	/**
	 * Writes one PNG chunk: big-endian length, type, data, then a CRC over type and data.
	 */
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(US_ASCII));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private void media(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("/media/(\\d+)\\.wav").matcher(path);
		if (!m.matches()) throw new Fail(404, "no media");
		// Bytes of audio: duration in seconds × 8000 one-byte samples.
		int data = (int) (find(tracks, m.group(1)).lng("duration") * RATE);
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header: RIFF size 36 + data, 16-byte fmt chunk, PCM (1), mono (1), 8000
		// samples and bytes per second, 1-byte blocks of 8 bits, then the data size.
		h.put("RIFF".getBytes(US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(US_ASCII)).putInt(data);
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.sendResponseHeaders(200, 44 + data);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(h.array());
			byte[] silence = new byte[8192];
			// 8-bit PCM is unsigned, so 0x80 is the silent midpoint.
			Arrays.fill(silence, (byte) 0x80);
			// 480000 bytes go out as 58 full buffers and a last write of 5664.
			for (int left = data; left > 0; left -= silence.length) out.write(silence, 0, Math.min(left, silence.length));
		} catch (IOException e) {
			// the client stopped reading
		}
	}

	// ---- plumbing ----

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is known before sending, so a fixed Content-Length is sent.
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	private static Obj query(String raw) throws UnsupportedEncodingException {
		Obj p = new Obj();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			// A pair with no "=" gets ""; URLDecoder turns "+" into a space; a repeated key keeps
			// its last value.
			p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return p;
	}

	static long now() { return System.currentTimeMillis() / 1000; }
	/**
	 * Two decimals: 4.0909 becomes 4.09.
	 */
	static double round(double d) { return Math.round(d * 100) / 100.0; }
	/**
	 * Takes numbers or numeric strings, so 12 and "12" read alike; longs are cut to int.
	 */
	static int num(Object o) { return (int) (o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim())); }
	static List<?> list(Object o) { return o instanceof List ? (List<?>) o : Collections.emptyList(); }

	static Obj obj(Object o) {
		if (!(o instanceof Obj)) throw new Fail(400, "expected a JSON object");
		return (Obj) o;
	}

	/**
	 * Keys and values alternate; the keys must be Strings.
	 */
	static Obj map(Object... kv) {
		Obj m = new Obj();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A JSON object; values given as numbers or as strings of numbers read alike. */
	@SuppressWarnings("serial")
	static final class Obj extends LinkedHashMap<String, Object> {
		/**
		 * A missing or null value gives 400 "missing key"; other values are turned into text, so 5
		 * gives "5".
		 */
		String str(String key) {
			if (get(key) == null) throw new Fail(400, "missing " + key);
			return String.valueOf(get(key));
		}
		/**
		 * A Double such as 2.7 reads as 2.
		 */
		long lng(String key) { return get(key) instanceof Number ? ((Number) get(key)).longValue() : Long.parseLong(str(key).trim()); }
		int num(String key) { return (int) lng(key); }
		double dbl(String key) { return get(key) instanceof Number ? ((Number) get(key)).doubleValue() : Double.parseDouble(str(key).trim()); }
	}

	/** Just enough JSON: Obj, List, String, Long, Double, Boolean, null. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) { this.s = s; }

		/**
		 * The whole text must be one value plus trailing whitespace.
		 */
		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw new Fail(400, "trailing characters in JSON");
			return v;
		}

		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		/**
		 * Skips whitespace first, so value() and string() always start on a non-space.
		 */
		private boolean eat(char c) {
			ws();
			if (i < s.length() && s.charAt(i) == c) { i++; return true; }
			return false;
		}

		private void expect(char c) { if (!eat(c)) throw new Fail(400, "expected '" + c + "' at " + i + " in JSON"); }

		private Object value() {
			if (eat('{')) {
				Obj m = new Obj();
				if (eat('}')) return m;
				// A trailing comma fails in string(), which expects a quote.
				do { String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
				expect('}');
				return m;
			}
			if (eat('[')) {
				List<Object> l = new ArrayList<>();
				if (eat(']')) return l;
				do l.add(value()); while (eat(','));
				expect(']');
				return l;
			}
			if (i < s.length() && s.charAt(i) == '"') return string();
			// Literals match by prefix: "nullx" reads null and leaves x, which parse rejects as
			// trailing characters.
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
			}
			// The scan accepts any run of sign, digit, point and exponent characters; a malformed
			// one like "1-2" fails in Double.valueOf and is answered as 400.
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.isEmpty()) throw new Fail(400, "bad JSON at " + start);
			// Plain integers become Long and anything else Double: "-12" is a Long, "1.5" and
			// "1e3" are Doubles.
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			// Reading past the end of an unclosed string throws StringIndexOutOfBoundsException,
			// answered as 400.
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
					else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
				b.append(c);
			}
			return b.toString();
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(b, o);
			return b.toString();
		}

		private static void write(StringBuilder b, Object o) {
			if (o instanceof Map || o instanceof Collection) {
				boolean isMap = o instanceof Map;
				b.append(isMap ? '{' : '[');
				String sep = "";
				for (Object x : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
					b.append(sep);
					sep = ",";
					// Map keys are written as quoted text whatever their type.
					if (isMap) { quote(b, String.valueOf(((Map.Entry<?, ?>) x).getKey())); b.append(':'); x = ((Map.Entry<?, ?>) x).getValue(); }
					write(b, x);
				}
				b.append(isMap ? '}' : ']');
			} else if (o instanceof String) {
				quote(b, (String) o);
			} else {
				b.append(o); // numbers (finite here), booleans, null
			}
		}

		private static void quote(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
