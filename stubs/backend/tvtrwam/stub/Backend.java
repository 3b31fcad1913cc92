/*
 * Backend stand-in: a small server that answers the app's web calls on this machine, in place of
 * the broadcaster's services, which can't be reached here. It reads its items from the files in
 * stubs/backend/data and computes every answer from the request's parameters (topic, page,
 * fromtime, day, url, q, tag), one line of JSON as the app reads only the first line. It serves
 * http on port 80 for radio.example, tvapp.example, app-backend.example, ytimg.example and
 * stream.example, and https on port 443 for app.example with a certificate from the key store
 * named by the property stub.store. stubs/hosts points those names at 127.0.0.1.
 */
package tvtrwam.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	static final int PAGE = 12;
	static final String DATA = System.getProperty("stub.data", "stubs/backend/data");

	private static boolean started;

	/** Starts both servers once per JVM; a second start (another class loader) finds the ports taken. */
	public static synchronized void start() throws Exception {
		if (started) return;
		System.setProperty("java.awt.headless", "true");
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
			http.createContext("/", Backend::handle);
			http.setExecutor(Executors.newFixedThreadPool(8, r -> daemon(r)));
			http.start();

			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", Backend::handle);
			https.setExecutor(Executors.newFixedThreadPool(4, r -> daemon(r)));
			https.start();
		} catch (BindException e) {
			// already serving in this JVM
		}
		started = true;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "backend-stub");
		t.setDaemon(true);
		return t;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		char[] pass = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.store", "target/stub.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body;
			String type = "application/json; charset=utf-8";
			if (path.endsWith("/info.php")) body = utf8(info(q));
			else if (path.equals("/audio.php")) body = utf8(audio(q));
			else if (path.equals("/mediadetails.php")) body = utf8(mediaDetails(q));
			else if (path.equals("/program.php")) body = utf8(program(q, false));
			else if (path.endsWith("/programtv.php")) body = utf8(program(q, true));
			else if (path.endsWith("/yt.php")) body = utf8(videos(q));
			else if (path.endsWith(".mp3") || host.startsWith("stream") && !path.endsWith(".m3u8")) {
				body = mp3();
				type = "audio/mpeg";
			} else if (path.endsWith(".m3u8")) {
				body = utf8("#EXTM3U\n#EXTINF:-1,TV\nhttp://" + host + "/live.mp3\n");
				type = "application/vnd.apple.mpegurl";
			} else if (path.matches(".*\\.(jpg|jpeg|png|gif)$")) {
				body = image(path);
				type = "image/png";
			} else {
				send(ex, 404, "text/plain", utf8("not found"));
				return;
			}
			send(ex, 200, type, body);
		} catch (Exception e) {
			send(ex, 500, "text/plain", utf8(String.valueOf(e)));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static int num(Map<String, String> q, String key) {
		try {
			return (int) Long.parseLong(q.getOrDefault(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long unix(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The rows of a tab separated data file. */
	static List<String[]> rows(String file) throws IOException {
		return Files.readAllLines(Paths.get(DATA, file), StandardCharsets.UTF_8).stream()
				.filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\t", -1)).collect(Collectors.toList());
	}

	/** Newest first; page 0 and 1 are the first page; the first page holds only what is newer than fromtime. */
	static List<String[]> page(List<String[]> items, int timeCol, Map<String, String> q) {
		int page = num(q, "page");
		long from = num(q, "fromtime");
		List<String[]> sorted = items.stream().filter(r -> page > 1 || unix(r[timeCol]) > from)
				.sorted(Comparator.comparing((String[] r) -> r[timeCol]).reversed()).collect(Collectors.toList());
		int start = Math.max(page - 1, 0) * PAGE;
		return start >= sorted.size() ? new ArrayList<>() : sorted.subList(start, Math.min(start + PAGE, sorted.size()));
	}

	// news.tsv: topic, time, link, title, image, description, tags (;), html, related links (;)
	static String info(Map<String, String> q) throws IOException {
		List<String[]> news = rows("news.tsv");
		Map<String, Object> json = new LinkedHashMap<>();
		List<String[]> items = new ArrayList<>();
		String tag = "", tagName = "";
		List<String[]> tags = new ArrayList<>();
		if (q.containsKey("q")) {
			String word = q.get("q").toLowerCase();
			for (String[] t : rows("tags.tsv"))
				if (!word.isEmpty() && (t[1].toLowerCase().contains(word) || t[0].contains(word))) tags.add(t);
		} else if (q.containsKey("tag")) {
			for (String[] t : rows("tags.tsv"))
				if (t[0].equals(q.get("tag"))) {
					tag = t[0];
					tagName = t[1];
				}
			final String link = tag;
			items = page(news.stream().filter(r -> List.of(r[6].split(";")).contains(link)).collect(Collectors.toList()), 1, q);
		} else {
			int topic = num(q, "topic");
			items = page(news.stream().filter(r -> r[0].equals(String.valueOf(topic))).collect(Collectors.toList()), 1, q);
		}
		json.put("count", String.valueOf(items.size()));
		json.put("tag_count", String.valueOf(tags.size()));
		json.put("q", q.getOrDefault("q", ""));
		json.put("tag_link", column(tags, 0));
		json.put("tag_name", column(tags, 1));
		json.put("tag", tag);
		json.put("tagname", tagName);
		json.put("link", column(items, 2));
		json.put("time", column(items, 1));
		json.put("title", column(items, 3));
		json.put("image", column(items, 4));
		json.put("description", column(items, 5));
		return json(json);
	}

	// audio.tsv: topic, time, link, title, description, mp3 path
	static String audio(Map<String, String> q) throws IOException {
		int topic = num(q, "topic");
		List<String[]> items = page(rows("audio.tsv").stream().filter(r -> r[0].equals(String.valueOf(topic))).collect(Collectors.toList()), 1, q);
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("count", String.valueOf(items.size()));
		json.put("topic", String.valueOf(topic));
		json.put("link", column(items, 2));
		json.put("time", column(items, 1));
		json.put("title", column(items, 3));
		json.put("description", column(items, 4));
		return json(json);
	}

	static String mediaDetails(Map<String, String> q) throws IOException {
		String url = q.getOrDefault("url", "");
		if ("getaudio".equals(q.get("f"))) {
			for (String[] r : rows("audio.tsv"))
				if (r[2].equals(url)) return r[5];
			return "";
		}
		List<String[]> news = rows("news.tsv");
		String html = "";
		List<String[]> related = new ArrayList<>();
		for (String[] r : news)
			if (r[2].equals(url)) {
				html = r[7];
				for (String link : r[8].split(";"))
					for (String[] other : news)
						if (other[2].equals(link)) related.add(other);
			}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("content", html);
		json.put("count", String.valueOf(related.size()));
		json.put("link", column(related, 2));
		json.put("title", column(related, 3));
		json.put("image", column(related, 4));
		return json(json);
	}

	// program.tsv: time, title; programtv.tsv: time, title, description. The same day plan for every date.
	static String program(Map<String, String> q, boolean tv) throws IOException {
		int day = num(q, "day");
		List<String[]> items = day >= 0 && day <= 2 ? rows(tv ? "programtv.tsv" : "program.tsv") : new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, day);
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("count", String.valueOf(items.size()));
		json.put("date", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		json.put("time", column(items, 0));
		json.put("title", column(items, 1));
		if (tv) json.put("description", column(items, 2));
		return json(json);
	}

	// videos.tsv: time, code, title, description
	static String videos(Map<String, String> q) throws IOException {
		long from = num(q, "fromtime");
		List<String[]> items = rows("videos.tsv").stream().filter(r -> unix(r[0]) > from)
				.sorted(Comparator.comparing((String[] r) -> r[0]).reversed()).collect(Collectors.toList());
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("count", String.valueOf(items.size()));
		json.put("link", column(items, 1));
		json.put("time", column(items, 0));
		json.put("title", column(items, 2));
		json.put("description", column(items, 3));
		return json(json);
	}

	static List<String> column(List<String[]> rows, int col) {
		return rows.stream().map(r -> r[col]).collect(Collectors.toList());
	}

	static String json(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			sb.append(string(e.getKey())).append(':');
			if (e.getValue() instanceof List)
				sb.append(((List<?>) e.getValue()).stream().map(v -> string((String) v)).collect(Collectors.joining(",", "[", "]")));
			else
				sb.append(string((String) e.getValue()));
		}
		return sb.append("}\n").toString();
	}

	static String string(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] mp3;

	/** About a second of silence: 40 MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono. */
	static synchronized byte[] mp3() {
		if (mp3 == null) {
			int frame = 144 * 128000 / 44100;
			mp3 = new byte[frame * 40];
			for (int i = 0; i < 40; i++) {
				mp3[i * frame] = (byte) 0xFF;
				mp3[i * frame + 1] = (byte) 0xFB;
				mp3[i * frame + 2] = (byte) 0x90;
				mp3[i * frame + 3] = (byte) 0xC4;
			}
		}
		return mp3;
	}

	/** A small picture in a colour drawn from its path, so that different pictures differ. */
	static byte[] image(String path) throws IOException {
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, 80, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
