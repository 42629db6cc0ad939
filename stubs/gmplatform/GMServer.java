/*
 * Stand-in for the GM online platform, which can't be had here: in memory, on loopback. APIHelper posts a
 * form to /<action>, it answers one form-encoded line. Start: java stubs/gmplatform/GMServer.java [port]
 */
package gmplatform;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GMServer {
	private final Map<String, String> passwords = new HashMap<>(); // account -> password
	private final Map<String, String> facebook = new HashMap<>(); // Facebook id -> account
	private final Map<String, String> ckeys = new HashMap<>(); // Ckey -> account
	private final Map<String, String[]> orders = new HashMap<>(); // OrderSN -> {account, item, token once delivered}
	public final List<String> logs = new CopyOnWriteArrayList<>();
	private HttpServer server;

	public static GMServer start(int port) throws IOException {
		GMServer gm = new GMServer();
		gm.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gm.server.createContext("/", gm::handle);
		gm.server.start();
		return gm;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("GM platform stand-in on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8231).port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
		}
		String[] reply = answer(exchange.getRequestURI().getPath().substring(1), params);
		byte[] body = ("isSuccess=" + reply[0] + "&" + reply[1] + "=" + URLEncoder.encode(reply[2], UTF_8) + "\n").getBytes(UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String[] answer(String action, Map<String, String> p) {
		String account = ckeys.get(p.getOrDefault("Ckey", ""));
		String name = p.get("UName");
		switch (action) {
		case "GMRegister":
			if (passwords.putIfAbsent(name, p.get("Pwd")) != null) return error("UCS_此帳號已被註冊");
			return signIn(name);
		case "GMLogin":
			if (!p.get("Pwd").equals(passwords.get(name))) return error("UL_帳號或密碼錯誤");
			return signIn(name);
		case "FacebookLoginGM": // "facebook:" can't begin a GM account's name
			return signIn(facebook.computeIfAbsent(p.get("FacebookId"), id -> "facebook:" + id));
		case "GooglePay_Step1":
			if (account == null) return error("請先登入");
			String sn = "GM" + (orders.size() + 1);
			orders.put(sn, new String[] { account, p.get("ItemCode"), null });
			return new String[] { "true", "OrderSN", sn };
		case "GooglePay_Step2":
			String[] order = orders.get(p.get("OrderSN"));
			if (order == null || !order[0].equals(account) || !order[1].equals(p.get("ItemCode")) || order[2] != null
					|| p.get("PurchaseToken").isEmpty()) return error("查無此訂單或已領取");
			order[2] = p.get("PurchaseToken");
			return new String[] { "true", "OrderSN", p.get("OrderSN") };
		case "LogWeb":
			logs.add(account + " " + p.get("Title") + ": " + p.get("Message"));
			return new String[] { "true", "Title", p.get("Title") };
		default:
			return error("未知的請求：" + action);
		}
	}

	private String[] signIn(String account) {
		String ckey = UUID.randomUUID().toString();
		ckeys.put(ckey, account);
		return new String[] { "true", "Ckey", ckey };
	}

	private static String[] error(String message) {
		return new String[] { "false", "Error", message };
	}
}
