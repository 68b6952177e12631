package com.talnoria.expertsystem.mobile.host;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talnoria.expertsystem.mobile.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the app's web server, written for this app's tests and start command: a
 * small HTTP server on loopback at the address of R.string.web_url (and web_url_2 beneath it)
 * that answers the *.action endpoints the app calls. It keeps in memory what is posted (device
 * registrations, accounts, the captchas it "sends", usage counts, crash reports) and answers
 * from that. Sign-in is a plain stand-in; the licence and activation services always refuse.
 * Each endpoint is one entry of {@link #actions}, keyed by its path under the host.
 */
public final class WebServer {

	/** One endpoint: the request's form fields in; a JSON-able map, raw bytes, or null (404) out. */
	public interface Action {
		Object answer(Map<String, String> form) throws IOException;
	}

	/** The V2 endpoints' "code": done, refused (with "msg"), login expired. */
	static final int OK = 200, REFUSED = 1001, EXPIRED = 1002;

	/** Where the running server is kept: System properties, shared by all Robolectric sandboxes. */
	private static final String RUNNING = WebServer.class.getName();

	public final Map<String, Action> actions = new HashMap<>();
	/** Device id -> the regInfo fields it registered with. */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	/** Phone or e-mail -> the last code sent to it (the user's SMS / mail inbox). */
	public final Map<String, String> captchas = new ConcurrentHashMap<>();
	/** Phone or e-mail -> the device that asked for its code. */
	private final Map<String, String> captchaDevices = new ConcurrentHashMap<>();
	/** V2 accounts, by id: phone, email, password, name, company, id, token, expireTime. */
	public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
	/** Device id -> summed usageLog launch count, launch time, Bluetooth-connected time. */
	public final Map<String, long[]> usage = new ConcurrentHashMap<>();
	/** Crash file name -> uploaded crashRecord fields. */
	public final Map<String, Map<String, String>> crashes = new ConcurrentHashMap<>();
	/** Debugging experiences (id, question, answer, keywords, updatetime), newest first. */
	public final List<Map<String, Object>> experiences = new CopyOnWriteArrayList<>();
	/** Posted questions: type (0 text, 1 voice), deviceId, content or the voice file's bytes. */
	public final List<Map<String, Object>> questions = new CopyOnWriteArrayList<>();
	/** The published release (versionCode, fileName, remark) and its file; none at start. */
	private Map<String, Object> release;
	private byte[] releaseApk;

	private final HttpServer http;
	/** The chat server in front of this one: websockets, messages, contacts (see ChatServer). */
	public final ChatServer chat;
	private final String base;
	private final Random random = new Random();

	/** Stops any running stand-in and starts a fresh, empty one at web_url's port. */
	public static WebServer start() throws IOException {
		synchronized (System.getProperties()) {
			Runnable old = (Runnable) System.getProperties().get(RUNNING);
			if (old != null) {
				old.run();
			}
			Context app = RuntimeEnvironment.getApplication();
			WebServer server = new WebServer(app.getString(R.string.web_url), app.getString(R.string.web_url_2));
			System.getProperties().put(RUNNING, (Runnable) () -> {
				server.chat.close();
				server.http.stop(0);
			});
			return server;
		}
	}

	private WebServer(String webUrl, String webUrl2) throws IOException {
		URI uri = URI.create(webUrl);
		base = webUrl;
		String one = key(uri.getPath()), two = key(URI.create(webUrl2).getPath());
		on(one + "registCheck!captcha.action", f -> msg(sendCaptcha(f.get("regInfo.phone"), f) ? "success" : "fail"));
		on(one + "registCheck!captchaCheck.action", f -> msg(f.containsKey("regInfo.captcha")
				&& f.get("regInfo.captcha").equals(captchas.get(f.getOrDefault("regInfo.phone", ""))) ? "success" : "fail"));
		on(one + "registCheck.action", f -> msg(registrations.containsKey(device(f)) ? "have regist" : "success"));
		on(one + "regist.action", this::regist);
		on(one + "registCheck!checkTest.action", this::userInfo);
		on(one + "regist!cancel.action", f -> msg(registrations.remove(device(f)) != null ? "success" : "no exist"));
		on(one + "enableQuery.action", f -> msg(registrations.containsKey(device(f)) ? "success" : "no exist"));
		on(one + "activeIntegrated.action", f -> msg("nopermission"));
		on(one + "active.action", f -> msg("nopermission"));
		on(one + "usageLog.action", this::usageLog);
		on(one + "versionQuery.action", this::versionQuery);
		on(one + "fileDownload.action", f -> releaseApk);
		on(two + "mobilecrash.action", this::mobileCrash);
		on(two + "experience!listMobile.action", this::listExperiences);
		on(two + "question!add.action", this::addQuestion);

		on(one + "v2/captcha.action", f -> account(f) == null ? v2(REFUSED, "no account given", null)
				: userBy(account(f)) != null ? v2(REFUSED, "already registered", null) : captcha(f));
		on(one + "v2/captcha!login.action", f -> userBy(f.get("regInfo.phone")) == null
				? v2(REFUSED, "not registered", null) : captcha(f));
		on(one + "v2/captcha!password.action", f -> userBy(account(f)) == null
				? v2(REFUSED, "not registered", null) : captcha(f));
		on(one + "v2/register.action", this::register);
		on(one + "v2/login.action", this::login);
		on(one + "v2/user!forgetPassword.action", f -> setPassword(userBy(account(f)), f));
		on(one + "v2/user!versionMsg.action", f -> release != null
				&& String.valueOf(release.get("versionCode")).equals(f.get("regInfo.currentVersion"))
				? v2(OK, "success", release) : v2(REFUSED, "no notes for this version", null));
		on(one + "v2/user.action", this::updateUser);
		on(one + "v2/user!changePassword.action", f -> setPassword(signedIn(f), f));
		on(one + "v2/user!change.action", this::changeAccount);
		on(one + "v2/user!cancel.action", f -> {
			if (signedIn(f) == null) {
				return v2(EXPIRED, "login expired", null);
			}
			users.remove(f.get("regInfo.id"));
			return v2(OK, "success", null);
		});

		// behind the chat server, which listens at web_url's port and passes plain HTTP on
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::serve);
		http.start();
		try {
			chat = new ChatServer(this, http, uri.getPort());
		} catch (IOException e) {
			http.stop(0);
			throw e;
		}
	}

	/** Idles the main looper until done holds, so the app handles the replies; 10 s at most. */
	public static void awaitReply(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private void on(String path, Action action) {
		actions.put(path, action);
	}

	/** The operator publishes a release: versionQuery offers it, fileDownload serves its file. */
	public void publish(int versionCode, String fileName, String remark, byte[] apk) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("versionCode", versionCode);
		r.put("fileName", fileName);
		r.put("remark", remark);
		release = r;
		releaseApk = apk;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), form);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			multipart(readAll(exchange.getRequestBody()), type.replaceFirst(".*boundary=", ""), form);
		} else {
			parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
		}
		Action action = actions.get(key(exchange.getRequestURI().getPath()));
		Object reply;
		try {
			reply = action == null ? null : action.answer(form);
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		byte[] body = reply instanceof byte[] ? (byte[]) reply
				: reply == null ? new byte[0] : JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[]
				? "application/vnd.android.package-archive" : "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** "/v2web//x.action" -> "v2web/x.action": callers sometimes add a slash of their own. */
	private static String key(String path) {
		return path.replaceAll("/+", "/").replaceFirst("^/", "");
	}

	static void parse(String encoded, Map<String, String> form) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Multipart fields into form; a file part's bytes as an ISO-8859-1 string. */
	private static void multipart(byte[] body, String boundary, Map<String, String> form) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int blank = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (blank < 0 || !name.find() || name.start() > blank) {
				continue;
			}
			String value = part.substring(blank + 4, Math.max(blank + 4, part.length() - 2));
			boolean file = part.substring(0, blank).contains("filename=");
			form.put(name.group(1), file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static Map<String, Object> msg(String msg) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("msg", msg);
		return reply;
	}

	static Map<String, Object> v2(int code, String msg, Object data) {
		Map<String, Object> reply = msg(msg);
		reply.put("code", code);
		if (data != null) {
			reply.put("data", data);
		}
		return reply;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String device(Map<String, String> f) {
		return String.valueOf(f.get("regInfo.deviceId"));
	}

	/** The phone, else the e-mail of a V2 form; null when neither is given. */
	private static String account(Map<String, String> f) {
		return !empty(f.get("regInfo.phone")) ? f.get("regInfo.phone")
				: !empty(f.get("regInfo.email")) ? f.get("regInfo.email") : null;
	}

	// --- old registration -------------------------------------------------------------------

	private Object regist(Map<String, String> f) {
		if (empty(f.get("regInfo.deviceId")) || empty(f.get("regInfo.name"))) {
			return msg("fail");
		}
		if (registrations.containsKey(device(f))) {
			return msg("have regist");
		}
		registrations.put(device(f), fields(f, "regInfo."));
		return msg("success");
	}

	private Object userInfo(Map<String, String> f) {
		Map<String, String> reg = registrations.get(device(f));
		Map<String, Object> reply = msg(reg == null ? "no exist" : "success");
		reply.put("phone", "");
		if (reg != null) {
			reply.putAll(reg);
		}
		return reply;
	}

	private static Map<String, String> fields(Map<String, String> f, String prefix) {
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				out.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return out;
	}

	// --- captchas and V2 accounts -----------------------------------------------------------

	private boolean sendCaptcha(String account, Map<String, String> f) {
		if (empty(account)) {
			return false;
		}
		captchas.put(account, String.format("%06d", random.nextInt(1000000)));
		if (!empty(f.get("regInfo.deviceId"))) {
			captchaDevices.put(account, f.get("regInfo.deviceId"));
		}
		return true;
	}

	private Object captcha(Map<String, String> f) {
		sendCaptcha(account(f), f);
		return v2(OK, "success", null);
	}

	/** True, and the code used up, when code is the last one sent to account. */
	private boolean takeCaptcha(String account, String code) {
		return account != null && code != null && captchas.remove(account, code);
	}

	private Map<String, Object> userBy(String account) {
		for (Map<String, Object> user : users.values()) {
			if (account != null && (account.equals(user.get("phone")) || account.equals(user.get("email")))) {
				return user;
			}
		}
		return null;
	}

	/** The account whose id and unexpired token the form carries, else null. */
	Map<String, Object> signedIn(Map<String, String> f) {
		Map<String, Object> user = users.get(String.valueOf(f.get("regInfo.id")));
		return user != null && user.get("token") != null && user.get("token").equals(f.get("regInfo.token"))
				&& (Long) user.get("expireTime") > System.currentTimeMillis() ? user : null;
	}

	private static Map<String, Object> profile(Map<String, Object> user) {
		Map<String, Object> data = new LinkedHashMap<>(user);
		data.remove("password");
		return data;
	}

	private Object register(Map<String, String> f) {
		String account = account(f);
		if (account == null || empty(f.get("regInfo.password"))) {
			return v2(REFUSED, "account and password are required", null);
		}
		if (userBy(account) != null) {
			return v2(REFUSED, "already registered", null);
		}
		String device = captchaDevices.get(account);
		if (!takeCaptcha(account, f.get("regInfo.code"))) {
			return v2(REFUSED, "wrong verification code", null);
		}
		Map<String, Object> user = new LinkedHashMap<>(fields(f, "regInfo."));
		user.remove("code");
		user.put("id", UUID.randomUUID().toString());
		users.put((String) user.get("id"), user);
		if (device != null) {
			Map<String, String> reg = fields(f, "regInfo.");
			reg.remove("password");
			reg.remove("code");
			reg.put("deviceId", device);
			registrations.put(device, reg);
		}
		return v2(OK, "success", null);
	}

	private Object login(Map<String, String> f) {
		Map<String, Object> user;
		if ("0".equals(f.get("regInfo.type"))) {
			user = userBy(f.get("regInfo.phone"));
			user = user != null && takeCaptcha(f.get("regInfo.phone"), f.get("regInfo.code")) ? user : null;
		} else {
			user = userBy(f.get("regInfo.account"));
			user = user != null && user.get("password").equals(f.get("regInfo.password")) ? user : null;
		}
		if (user == null) {
			return v2(REFUSED, "wrong account or password", null);
		}
		user.put("token", UUID.randomUUID().toString());
		user.put("expireTime", System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
		return v2(OK, "success", profile(user));
	}

	/** forgetPassword (user by account) and changePassword (signed-in user): code sent to the account. */
	private Object setPassword(Map<String, Object> user, Map<String, String> f) {
		if (user == null) {
			return f.containsKey("regInfo.token") ? v2(EXPIRED, "login expired", null) : v2(REFUSED, "not registered", null);
		}
		String account = account(f);
		if (userBy(account) != user || !takeCaptcha(account, f.get("regInfo.code"))) {
			return v2(REFUSED, "wrong verification code", null);
		}
		if (empty(f.get("newPassword"))) {
			return v2(REFUSED, "password is required", null);
		}
		user.put("password", f.get("newPassword"));
		return v2(OK, "success", null);
	}

	private Object updateUser(Map<String, String> f) {
		Map<String, Object> user = signedIn(f);
		if (user == null) {
			return v2(EXPIRED, "login expired", null);
		}
		user.put("name", f.get("regInfo.name"));
		user.put("company", String.valueOf(f.get("regInfo.company")));
		return v2(OK, "success", profile(user));
	}

	/** New phone or e-mail for the signed-in account, proven by the code sent to it. */
	private Object changeAccount(Map<String, String> f) {
		Map<String, Object> user = signedIn(f);
		if (user == null) {
			return v2(EXPIRED, "login expired", null);
		}
		String account = account(f);
		if (userBy(account) != null) {
			return v2(REFUSED, "already registered", null);
		}
		if (!takeCaptcha(account, f.get("regInfo.code"))) {
			return v2(REFUSED, "wrong verification code", null);
		}
		user.put(account.equals(f.get("regInfo.phone")) ? "phone" : "email", account);
		return v2(OK, "success", profile(user));
	}

	// --- usage, crashes, updates ------------------------------------------------------------

	/** Adds the counts to the device's totals; the app sends -1 for a zero. */
	private Object usageLog(Map<String, String> f) {
		if (empty(f.get("usageLog.deviceId"))) {
			return msg("fail");
		}
		long[] sent = new long[3];
		String[] names = {"usageLog.lauchCount", "usageLog.lauchTime", "usageLog.bluetoothConnectedTime"};
		try {
			for (int i = 0; i < 3; i++) {
				sent[i] = Math.max(0, Long.parseLong(f.get(names[i])));
			}
		} catch (NumberFormatException e) {
			return msg("fail");
		}
		long[] total = usage.computeIfAbsent(f.get("usageLog.deviceId"), k -> new long[3]);
		for (int i = 0; i < 3; i++) {
			total[i] += sent[i];
		}
		return msg("success");
	}

	private Object mobileCrash(Map<String, String> f) {
		if (empty(f.get("crashRecord.name"))) {
			return msg("fail");
		}
		Map<String, String> record = fields(f, "crashRecord.");
		crashes.put(record.get("name"), record);
		Map<String, Object> reply = msg("success");
		reply.put("crashRecord", record);
		return reply;
	}

	// --- debugging experiences and questions -------------------------------------------------

	/** Up to 10 entries matching "search" from offset "itemnum"; itemnum of the reply is the next offset. */
	private Object listExperiences(Map<String, String> f) {
		String search = f.getOrDefault("search", "").toLowerCase();
		int from = Integer.parseInt(f.getOrDefault("itemnum", "0"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> e : experiences) {
			if ((e.get("question") + " " + e.get("answer") + " " + e.get("keywords")).toLowerCase().contains(search)) {
				found.add(e);
			}
		}
		List<Map<String, Object>> page = found.subList(Math.min(from, found.size()), Math.min(from + 10, found.size()));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("itemnum", from + page.size());
		reply.put("list", new ArrayList<>(page));
		return reply;
	}

	/** Adds an experience entry (question, answer, keywords); it is listed first. */
	public void addExperience(String question, String answer, String keywords) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", String.valueOf(experiences.size() + 1));
		e.put("question", question);
		e.put("answer", answer);
		e.put("keywords", keywords);
		e.put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		experiences.add(0, e);
	}

	/** A text question (type 0, content) is also listed, unanswered; a voice one (type 1) sends a file. */
	private Object addQuestion(Map<String, String> f) {
		boolean voice = "1".equals(f.get("type"));
		String content = voice ? f.get("file") : f.get("content");
		if (content == null || !voice && content.trim().isEmpty()) {
			return msg("fail");
		}
		Map<String, Object> q = new LinkedHashMap<>();
		q.put("type", voice ? 1 : 0);
		q.put("deviceId", f.get("deviceId"));
		q.put(voice ? "voice" : "content", voice ? content.getBytes(StandardCharsets.ISO_8859_1) : content);
		questions.add(q);
		if (!voice) {
			addExperience(content, "", "");
		}
		return msg("success");
	}

	/** The published release when it is newer than the caller's version. */
	private Object versionQuery(Map<String, String> f) {
		boolean newer;
		try {
			newer = release != null && (Integer) release.get("versionCode") > Integer.parseInt(f.get("autoUpdateApk.version"));
		} catch (NumberFormatException e) {
			newer = false;
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("isUpdate", newer ? "have update" : "no update");
		reply.put("url", newer ? base + "fileDownload.action" : "");
		reply.put("fileName", newer ? release.get("fileName") : "");
		reply.put("remark", newer ? release.get("remark") : "");
		reply.put("versionCode", newer ? String.valueOf(release.get("versionCode")) : "");
		return reply;
	}
}
