// Stand-in for the servers the app talks to, which can't be had here: the call and SMS
// service's HTTP API (gateway.example), the billing service (www.billing.example, payment
// references only: it answers unpaid, nothing adds credit) and the recommendation mailer
// (api.example). One small server on JDK classes, on 127.0.0.1 port 80, serving all three by
// path; stubs/hosts points their names here. It keeps accounts, numbers, captchas, sent SMS and
// sent recommendations, and computes every answer from that state and the request.
// Accounts to start with: accounts.txt, the tariff: pricelist.txt, both beside this file.
// Start it on its own from the project root: java stubs/service/Service.java
package cz.elvenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Runs as a single instance. start loads the account and tariff files once, binds the HTTP server
 * and sends every request to handle. handle takes the instance lock, serves captcha images,
 * payment references and mailer posts itself, and passes all other paths to api. In api, the
 * account paths (info, numbers, SMS, report, call, bonus) first match the login and password query
 * parameters against accounts, answering ERR;01 on a mismatch, and only then read or change that
 * account's shared state.
 */
public class Service {
	static final String DIR = "stubs/service/";
	/** The shared secret of the bonus check, as the app holds it. */
	static final String SECRET = "YOUR_SECRET";
	static final double SMS_PRICE = 1.5;
	static final double BONUS = 20;
	static final int MAX_NUMBERS = 3;

	public static class Account {
		public String login, password, firstName, lastName, email;
		public double credit;
		public boolean bonus;
		/** msisdn to {may call, may send SMS}; a number waiting for its authorisation has neither. */
		public Map<String, boolean[]> numbers = new LinkedHashMap<>();
		/** SMS id to the time it was sent. */
		public Map<String, Long> sms = new LinkedHashMap<>();
	}

	private static Service service;
	public final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Every recommendation the mailer would have sent: its form fields. */
	public final List<Map<String, String>> mails = new ArrayList<>();
	/** Captcha id to its code. */
	public final Map<String, String> captchas = new LinkedHashMap<>();
	private final List<String[]> prices = new ArrayList<>();
	private final Random random = new Random();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Listening on 127.0.0.1:80");
	}

	/** Starts the server once and hands it back. */
	public static synchronized Service start() throws IOException {
		if (service != null) return service;
		System.setProperty("java.awt.headless", "true");
		Service s = new Service();
		for (String line : Files.readAllLines(Paths.get(DIR + "accounts.txt"))) {
			String[] p = line.split(";", -1);
			if (line.startsWith("#") || p.length < 8) continue;
			Account a = s.add(p[0], p[1], p[2], p[3], p[4]);
			a.credit = Double.parseDouble(p[5]);
			a.bonus = p[6].equals("1");
			for (String n : p[7].split(",")) {
				if (n.isEmpty()) continue;
				String[] f = n.split("/");
				a.numbers.put(f[0], new boolean[] { f[1].charAt(0) == '1', f[1].charAt(1) == '1' });
			}
		}
		for (String line : Files.readAllLines(Paths.get(DIR + "pricelist.txt")))
			if (!line.startsWith("#")) s.prices.add(line.split(";"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", s::handle);
		server.start();
		return service = s;
	}

	Account add(String login, String password, String firstName, String lastName, String email) {
		Account a = new Account();
		a.login = login;
		a.password = password;
		a.firstName = firstName;
		a.lastName = lastName;
		a.email = email;
		accounts.put(login, a);
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8.name());
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		int code = 200;
		synchronized (this) {
			if (path.equals("captcha.pl") && "image".equals(q.get("action"))) {
				String text = captchas.get(q.get("id"));
				body = text == null ? new byte[0] : image(text);
				code = text == null ? 404 : 200;
				type = "image/png";
			} else if (path.equals("_generate-vs.asp")) {
				body = generateVS(q).getBytes(StandardCharsets.UTF_8);
			} else if (path.isEmpty() && "emails".equals(q.get("action"))) {
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				String charset = ct != null && ct.contains("charset=") ? ct.substring(ct.indexOf("charset=") + 8) : "UTF-8";
				mails.add(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
				body = "OK".getBytes(StandardCharsets.UTF_8);
			} else {
				String answer = api(path, q);
				body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
				code = answer == null ? 404 : 200;
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> parse(String query, String charset) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) map.put(URLDecoder.decode(pair, charset), "");
			else map.put(URLDecoder.decode(pair.substring(0, i), charset), URLDecoder.decode(pair.substring(i + 1), charset));
		}
		return map;
	}

	private static String status(String code) {
		return (code.equals("00") ? "OK;" : "ERR;") + code;
	}

	/** The service's API: line 1 is word;code[;data1], the other lines data. */
	private String api(String path, Map<String, String> q) {
		switch (path) {
			case "pricelist.pl": {
				StringBuilder sb = new StringBuilder(status("00"));
				for (String[] p : prices) sb.append('\n').append(String.join(";", p));
				return sb.toString();
			}
			case "captcha.pl": {
				String id = Integer.toString(100000 + random.nextInt(900000));
				StringBuilder code = new StringBuilder();
				for (int i = 0; i < 5; i++) code.append("ABCDEFGHJKLMNPRSTUVXYZ23456789".charAt(random.nextInt(30)));
				captchas.put(id, code.toString());
				return status("00") + ";" + id;
			}
			case "register.pl":
				return register(q);
			case "info.pl": case "numbers.pl": case "smsgateway.pl": case "smsreport.pl": case "call.pl": case "bonuscredit.pl":
				break;
			default:
				return null;
		}
		Account a = accounts.get(q.get("login"));
		if (a == null || !a.password.equals(q.get("password"))) return status("01");
		switch (path) {
			case "info.pl":
				return info(a, q.get("info"));
			case "numbers.pl":
				return numbers(a, q.get("action"), q.get("number"));
			case "smsgateway.pl":
				return sms(a, q);
			case "smsreport.pl":
				return report(a, q.get("from"));
			case "call.pl":
				return call(a, q.get("src"), q.get("dst"));
			default:
				return bonus(a, q);
		}
	}

	private String info(Account a, String info) {
		StringBuilder sb = new StringBuilder(status("00"));
		if ("INFO2".equals(info)) {
			sb.append("\nallowed=1\ncredit=").append(String.format(Locale.ROOT, "%.2f", a.credit))
				.append("\napp_reference_bonus=").append(a.bonus ? 1 : 0)
				.append("\nfirst_name=").append(a.firstName).append("\nlast_name=").append(a.lastName)
				.append("\nemail=").append(a.email);
		} else if ("SRCNUM1".equals(info)) {
			for (Map.Entry<String, boolean[]> n : a.numbers.entrySet()) {
				boolean[] f = n.getValue();
				if (f[0] || f[1])
					sb.append('\n').append(n.getKey()).append(";;").append(f[0] ? 1 : 0).append(";0;").append(f[1] ? 1 : 0);
			}
		} else {
			return status("02");
		}
		return sb.toString();
	}

	private String numbers(Account a, String action, String number) {
		if ("getnumbers".equals(action)) {
			StringBuilder sb = new StringBuilder(status("00"));
			for (Map.Entry<String, boolean[]> n : a.numbers.entrySet())
				sb.append('\n').append(n.getKey()).append(';').append(n.getValue()[0] || n.getValue()[1] ? 1 : 0).append(";0");
			return sb.toString();
		}
		if (number == null || !number.matches("[0-9]{12}")) return status("03");
		if ("deletenumber".equals(action))
			return status(a.numbers.remove(number) != null ? "00" : "03");
		if (!"addnumber".equals(action)) return status("02");
		if (!number.startsWith("420")) return status("66");
		if (!a.numbers.containsKey(number) && a.numbers.size() >= MAX_NUMBERS) return status("67");
		a.numbers.putIfAbsent(number, new boolean[2]);
		// The number to call from the new number to authorise it.
		return status("00") + ";42091" + String.format("%07d", Math.floorMod((a.login + number).hashCode(), 10000000));
	}

	private String sms(Account a, Map<String, String> q) {
		String number = q.getOrDefault("number", "");
		String text = q.getOrDefault("text", "");
		boolean[] sender = a.numbers.get(q.get("sender"));
		if (!number.matches("[0-9]{9,15}")) return status("03");
		if (text.length() > 160) return status("05");
		if (a.credit < SMS_PRICE) return status("06");
		if (sender == null || !sender[1]) return status("12");
		a.credit -= SMS_PRICE;
		a.sms.put(q.get("id"), System.currentTimeMillis());
		return status("00");
	}

	private String report(Account a, String from) {
		long since = 0;
		try {
			if (from != null) since = new SimpleDateFormat("y-M-d H:m:s").parse(from).getTime();
		} catch (Exception e) {
			return status("02");
		}
		StringBuilder sb = new StringBuilder(status("00"));
		for (Map.Entry<String, Long> s : a.sms.entrySet())
			if (s.getValue() / 1000 * 1000 >= since)
				sb.append("\n0;").append(s.getKey()).append(";5;").append(s.getValue()).append(";0");
		return sb.toString();
	}

	private String call(Account a, String src, String dst) {
		boolean[] source = a.numbers.get(src);
		if (source == null || !source[0]) return status("12");
		// The dearest price of the country whose prefix matches longest.
		String prefix = null;
		for (String[] p : prices)
			if (p[0].equals("2") && dst != null && dst.startsWith(p[1]) && (prefix == null || p[1].length() > prefix.length()))
				prefix = p[1];
		double price = -1;
		for (String[] p : prices)
			if (p[0].equals("2") && p[1].equals(prefix))
				price = Math.max(price, Double.parseDouble(p[5]));
		if (dst == null || !dst.matches("[0-9]{9,15}") || price < 0) return status("03");
		if (a.credit < price) return status("06");
		return status("00");
	}

	private String bonus(Account a, Map<String, String> q) {
		String secret = SECRET.substring(5) + SECRET.substring(0, 5);
		if (!sha1(secret + ":" + q.get("phone") + ":" + a.login).equals(q.get("check"))) return status("02");
		if (!a.bonus) return status("02");
		a.bonus = false;
		a.credit += BONUS;
		return status("00");
	}

	private String register(Map<String, String> q) {
		String code = captchas.remove(q.get("captchaid"));
		if (code == null || !code.equalsIgnoreCase(q.getOrDefault("captchacode", ""))) return status("61");
		String login = q.getOrDefault("login", "");
		if (accounts.containsKey(login)) return status("62");
		if (login.isEmpty() || q.getOrDefault("password", "").isEmpty()) return status("02");
		Account a = add(login, q.get("password"), q.getOrDefault("name", ""), q.getOrDefault("surname", ""), q.getOrDefault("email", ""));
		a.bonus = true;
		return status("00");
	}

	/** The billing service: a payment reference made of the account's place and the amount. */
	private String generateVS(Map<String, String> q) {
		int place = new ArrayList<>(accounts.keySet()).indexOf(q.get("username"));
		int amount;
		try {
			amount = Integer.parseInt(q.getOrDefault("credit-value", ""));
		} catch (NumberFormatException e) {
			return "";
		}
		if (place < 0 || amount <= 0) return "";
		return String.format("%05d%05d", place + 1, amount);
	}

	static String sha1(String key) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] image(String text) throws IOException {
		BufferedImage im = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 40);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString(text, 10, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}
}
