// Stand-in for the Piirturi web service (piirturiSoapV2), which cannot be had here: SOAP 1.1 at
// /piirturiSoapV2, namespace http://tempuri.org/, answering every call piirturiSoapV2Class makes
// from an in-memory store of users, drives (with locations and stops), fillups (expenses, with
// receipts) and the PDF reports made from them. Run: java -cp target/classes
// webservice.PiirturiWebService [port] (default 8090); tests use start(0), getPort() and stop().
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class PiirturiWebService {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneOffset.UTC);
	private static final SecureRandom RANDOM = new SecureRandom();

	// JSON key in checkUpdatesWithTimeZone's answer, SOAP argument name
	private static final String[][] DRIVE_KEYS = { { "departure_date", "departuredDate" },
			{ "departure_latitude", "departuredLatitude" }, { "departure_longitude", "departuredLongitude" },
			{ "departure_address", "departuredAddress" }, { "arrival_date", "arrivalDate" },
			{ "arrival_latitude", "arrivalLatitude" }, { "arrival_longitude", "arrivalLongitude" },
			{ "arrival_address", "arrivalAddress" }, { "total_length", "totalLength" }, { "payment", "payment" },
			{ "information", "information" }, { "category", "category" }, { "purpose", "purpose" },
			{ "odometer_start", "odometerStart" }, { "odometer_end", "odometerEnd" } };
	private static final String[][] FILLUP_KEYS = { { "date", "date" }, { "cost", "cost" },
			{ "information", "information" }, { "category", "category" }, { "receipt", "receipt" } };
	// Expense categories 0, 1, 2 as the app numbers them
	private static final String[] FILLUP_CATEGORIES = { "Polttoaine", "Ruoka", "Muu" };

	private static class User {
		int id;
		String email, password, hash, created;
		Map<String, Item> drives = new LinkedHashMap<>();
		Map<String, Item> fillups = new LinkedHashMap<>();
	}

	// A drive or fillup: its fields under the keys checkUpdatesWithTimeZone answers with
	private static class Item {
		Map<String, Object> fields = new LinkedHashMap<>();
		long modified;
		boolean deleted;
	}

	private final HttpServer server;
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> emailUsers = new HashMap<>();
	private final Map<String, User> facebookUsers = new HashMap<>();

	private PiirturiWebService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/piirturiSoapV2", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		PiirturiWebService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Piirturi web service stand-in: http://localhost:" + service.getPort() + "/piirturiSoapV2");
	}

	public static PiirturiWebService start(int port) throws IOException {
		return new PiirturiWebService(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node call = factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
			while (call.getNodeType() != Node.ELEMENT_NODE) {
				call = call.getNextSibling();
			}
			Map<String, String> args = new HashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					args.put(n.getLocalName(), n.getTextContent());
				}
			}
			String method = call.getLocalName();
			body = "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
					+ escape(answer(method, args)) + "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private synchronized String answer(String method, Map<String, String> a) {
		String email = a.get("email");
		switch (method) {
		case "login": {
			User user = emailUsers.get(email);
			return user != null && user.password.equals(a.get("password")) ? user.hash : "cantLogin";
		}
		case "register": {
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return "invalidEmail";
			}
			if (emailUsers.containsKey(email)) {
				return "cantCreateUser";
			}
			User user = newUser(email, a.get("password"));
			emailUsers.put(email, user);
			return user.hash;
		}
		case "loginFacebookV2": {
			User user = facebookUsers.computeIfAbsent(a.get("facebookId"), id -> newUser(email, null));
			return "{\"hash\":\"" + user.hash + "\"}";
		}
		}

		// The other calls work on the store of the session's user
		User user = users.get(a.get("sessionHash"));
		if (user == null) {
			return "";
		}
		boolean drive = method.startsWith("drive");
		Map<String, Item> items = drive ? user.drives : user.fillups;
		switch (method) {
		case "driveAdd":
		case "fillupAdd": {
			String hash;
			do {
				hash = newHash(8);
			} while (items.containsKey(hash));
			Item item = new Item();
			item.fields.put("hash", hash);
			store(item, a, drive);
			items.put(hash, item);
			return hash;
		}
		case "driveUpdate":
		case "fillupUpdate": {
			Item item = items.get(a.get("hashID"));
			if (item == null) {
				return "";
			}
			store(item, a, drive);
			return "YES";
		}
		case "driveDelete":
		case "fillupDelete": {
			Item item = items.get(a.get("hashID"));
			if (item == null) {
				return "";
			}
			item.deleted = true;
			item.modified = System.currentTimeMillis();
			return "YES";
		}
		case "checkUpdatesWithTimeZone": {
			// lastSync is the client's UTC time of its last check, to the second; timeZone is not
			// needed because every date is UTC
			String lastSync = a.get("lastSync");
			long since = "ALL".equals(lastSync) ? -1 : DATE.parse(lastSync, Instant::from).toEpochMilli();
			Map<String, Object> userData = new LinkedHashMap<>();
			userData.put("id", String.valueOf(user.id));
			userData.put("subscriptionEnds", user.created);
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("drives", changed(user.drives, since));
			result.put("fillups", changed(user.fillups, since));
			result.put("user", userData);
			return json(result);
		}
		case "getReports": {
			List<Object> reports = new ArrayList<>();
			report(reports, user.drives, "journal-" + user.id, "journal", "Ajop\u00e4iv\u00e4kirja");
			report(reports, user.fillups, "account-" + user.id, "account", "Kulutili");
			return json(reports);
		}
		case "getReportPdf": {
			List<String> lines = new ArrayList<>();
			String reportId = a.get("reportId");
			if (("journal-" + user.id).equals(reportId)) {
				lines.add("Ajop\u00e4iv\u00e4kirja / Driving journal");
				lines.add("");
				for (Map<String, Object> d : live(user.drives, "departure_date")) {
					lines.add(d.get("departure_date") + "  " + d.get("departure_address") + " - "
							+ d.get("arrival_address") + "  " + d.get("purpose") + "  " + String.format(Locale.ROOT,
									"%.2f km", Double.parseDouble((String) d.get("total_length")) / 1000));
				}
			} else if (("account-" + user.id).equals(reportId)) {
				lines.add("Kulutili / Expense account");
				lines.add("");
				for (Map<String, Object> f : live(user.fillups, "date")) {
					lines.add(f.get("date") + "  " + FILLUP_CATEGORIES[Integer.parseInt((String) f.get("category"))]
							+ "  " + String.format(Locale.ROOT, "%.2f EUR", Double.parseDouble((String) f.get("cost"))));
				}
			} else {
				return "";
			}
			return Base64.getEncoder().encodeToString(pdf(lines));
		}
		}
		throw new IllegalArgumentException("Unknown method " + method);
	}

	private User newUser(String email, String password) {
		User user = new User();
		user.id = users.size() + 1;
		user.email = email;
		user.password = password;
		do {
			user.hash = newHash(32);
		} while (users.containsKey(user.hash));
		// No paid subscription: it ends on the day the account was made
		user.created = DATE.format(Instant.now()).substring(0, 10);
		users.put(user.hash, user);
		return user;
	}

	private static String newHash(int length) {
		StringBuilder hash = new StringBuilder();
		while (hash.length() < length) {
			hash.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(RANDOM.nextInt(36)));
		}
		return hash.toString();
	}

	private static void store(Item item, Map<String, String> a, boolean drive) {
		for (String[] key : drive ? DRIVE_KEYS : FILLUP_KEYS) {
			item.fields.put(key[0], a.getOrDefault(key[1], ""));
		}
		item.modified = System.currentTimeMillis();
		if (drive) {
			item.fields.put("modified", DATE.format(Instant.ofEpochMilli(item.modified)));
			// driveUpdate's last two arguments say whether locations and stops are replaced
			if ("YES".equals(a.getOrDefault("updateLocations", "YES"))) {
				item.fields.put("locations", rows(a.get("locations"), false));
			}
			if ("YES".equals(a.getOrDefault("updateStops", "YES"))) {
				item.fields.put("stops", rows(a.get("stops"), true));
			}
		}
	}

	// The uploaded JSON array of locations or stops, every value as a string; uploaded stops
	// carry startDate/endDate, downloaded ones start_date/end_date
	private static List<Object> rows(String text, boolean stops) {
		List<Object> rows = new ArrayList<>();
		if (text == null || text.trim().isEmpty()) {
			return rows;
		}
		for (Object o : (List<?>) readJson(text, new int[1])) {
			Map<String, Object> row = new LinkedHashMap<>();
			if (stops) {
				row.put("information", "");
			}
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				String key = e.getKey().equals("startDate") ? "start_date"
						: e.getKey().equals("endDate") ? "end_date" : (String) e.getKey();
				row.put(key, e.getValue() == null ? "" : e.getValue());
			}
			rows.add(row);
		}
		return rows;
	}

	// Changed at or after since (-1: everything not deleted), each with its deleted flag
	private static List<Object> changed(Map<String, Item> items, long since) {
		List<Object> changed = new ArrayList<>();
		for (Item item : items.values()) {
			if (item.modified >= since && !(since < 0 && item.deleted)) {
				Map<String, Object> fields = new LinkedHashMap<>(item.fields);
				fields.put("deleted", item.deleted ? "yes" : "no");
				changed.add(fields);
			}
		}
		return changed;
	}

	private static List<Map<String, Object>> live(Map<String, Item> items, String sortKey) {
		List<Map<String, Object>> live = new ArrayList<>();
		for (Item item : items.values()) {
			if (!item.deleted) {
				live.add(item.fields);
			}
		}
		live.sort((x, y) -> ((String) x.get(sortKey)).compareTo((String) y.get(sortKey)));
		return live;
	}

	// A report of a kind exists while a row of it is stored; its date is the last change
	private static void report(List<Object> reports, Map<String, Item> items, String id, String type, String title) {
		long last = 0;
		boolean any = false;
		for (Item item : items.values()) {
			any |= !item.deleted;
			last = Math.max(last, item.modified);
		}
		if (any) {
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("id", id);
			report.put("type", type);
			report.put("title", title);
			report.put("date", DATE.format(Instant.ofEpochMilli(last)));
			reports.add(report);
		}
	}

	// One A4 page of Helvetica text lines, PDF 1.4
	private static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 9 Tf 40 800 Td 13 TL\n");
		for (String line : lines) {
			text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
					.append(") Tj T*\n");
		}
		text.append("ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> "
						+ "/Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text
						+ "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int xrefStart = out.size();
		out.writeBytes((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + xrefStart + "\n%%EOF\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	// Maps and lists of strings as JSON
	private static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (value instanceof List) {
			for (Object o : (List<?>) value) {
				sb.append(sb.length() == 0 ? "[" : ",").append(json(o));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		sb.append('"');
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	// Reads the JSON value at pos[0]: objects as maps, arrays as lists, anything else as its text
	private static Object readJson(String s, int[] pos) {
		char c = skipSpace(s, pos);
		if (c == '[' || c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			pos[0]++;
			while (true) {
				char d = skipSpace(s, pos);
				if (d == ']' || d == '}') {
					pos[0]++;
					return c == '{' ? map : list;
				}
				if (d == ',') {
					pos[0]++;
					continue;
				}
				Object value = readJson(s, pos);
				if (c == '{') {
					skipSpace(s, pos);
					pos[0]++; // ':'
					map.put((String) value, readJson(s, pos));
				} else {
					list.add(value);
				}
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			pos[0]++;
			while ((c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(pos[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
						pos[0] += 4;
					} else {
						c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}
		int start = pos[0];
		while (pos[0] < s.length() && ",]}: \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
			pos[0]++;
		}
		String token = s.substring(start, pos[0]);
		return token.equals("null") ? null : token;
	}

	private static char skipSpace(String s, int[] pos) {
		while (Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
		return s.charAt(pos[0]);
	}
}
