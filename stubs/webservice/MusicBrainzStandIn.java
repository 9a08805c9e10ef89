/*
 * Stand-in for the MusicBrainz release search and the Cover Art Archive, which can't be reached
 * here. A small HTTP server that answers, from the catalogue in catalog.tsv, what the app asks:
 *   GET http://musicbrainz.org/ws/2/release/?fmt=json&query=artist:"X" AND release:"Y"
 *   GET http://coverartarchive.org/release/<id>
 *   GET /img/<id>/<front|back>-<small|large>.png   (the image URLs it hands out, on its own address)
 * The app reaches it through the JVM's proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=<port>.
 * Run: java stubs/webservice/MusicBrainzStandIn.java <port> [catalog.tsv]
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class MusicBrainzStandIn {

	private static final Pattern TERM = Pattern.compile("(artist|release):\"([^\"]*)\"");
	private static final Pattern IMAGE = Pattern.compile("/img/([^/]+)/(front|back)-(small|large)\\.png");

	private final List<String[]> catalog = new ArrayList<>();
	private final HttpServer server;

	public MusicBrainzStandIn(int port, String catalogFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogFile), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank())
				catalog.add(line.split("\t"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		try {
			if (path.startsWith("/ws/2/release")) {
				send(exchange, 200, "application/json", search(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/release/")) {
				String json = coverArt(path.substring("/release/".length()));
				if (json == null)
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			} else {
				Matcher m = IMAGE.matcher(path);
				// Covers are single-colour squares, 50 pixels for small and 250 for large, not the
				// scanned art that the Cover Art Archive serves.
				if (m.matches() && hasImage(find(m.group(1)), m.group(2)))
					send(exchange, 200, "image/png", png(m.group(3).equals("small") ? 50 : 250, color(m.group(1), m.group(2))));
				else
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The releases whose artist and title contain the query's terms, ignoring case. */
	String search(String rawQuery) {
		String query = "";
		for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			if (param.startsWith("query="))
				query = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8);
		}
		// Only artist:"…" and release:"…" terms are read, and any other query syntax is ignored; a
		// query with neither term gets 400, whereas MusicBrainz accepts free-text queries.
		String artist = null, title = null;
		Matcher m = TERM.matcher(query);
		while (m.find()) {
			if (m.group(1).equals("artist"))
				artist = m.group(2).toLowerCase(Locale.ROOT);
			else
				title = m.group(2).toLowerCase(Locale.ROOT);
		}
		if (artist == null && title == null)
			throw new IllegalArgumentException("No artist or release in the query");
		StringBuilder json = new StringBuilder("{\"releases\":[");
		int count = 0;
		for (String[] r : catalog) {
			// Every release whose fields contain the terms, ignoring case, is returned unranked,
			// while MusicBrainz scores each hit and pages the results.
			if ((title == null || r[1].toLowerCase(Locale.ROOT).contains(title))
					&& (artist == null || r[2].toLowerCase(Locale.ROOT).contains(artist))) {
				json.append(count++ > 0 ? "," : "").append("{\"id\":").append(quote(r[0]))
						.append(",\"title\":").append(quote(r[1]))
						.append(",\"artist-credit\":[{\"artist\":{\"name\":").append(quote(r[2])).append("}}]")
						.append(",\"media\":[{\"format\":").append(quote(r[3])).append("}]")
						.append(",\"country\":").append(quote(r[4]))
						.append(",\"date\":").append(quote(r[5])).append('}');
			}
		}
		// Here count is the number of releases listed and no offset is sent; MusicBrainz's count
		// is the total number of hits.
		return json.append("],\"count\":").append(count).append('}').toString();
	}

	/** The cover-art document of a release, or null when it has no art. */
	String coverArt(String id) {
		String[] release = find(id);
		if (release == null || release[6].equals("-"))
			return null;
		String base = "http://127.0.0.1:" + port() + "/img/" + id + "/";
		StringBuilder json = new StringBuilder("{\"images\":[");
		String[] kinds = release[6].split(",");
		for (int i = 0; i < kinds.length; i++) {
			// Each image has only the front, back, image and thumbnail fields, and its URLs point
			// back at this server.
			json.append(i > 0 ? "," : "").append("{\"front\":").append(kinds[i].equals("front"))
					.append(",\"back\":").append(kinds[i].equals("back"))
					.append(",\"image\":").append(quote(base + kinds[i] + "-large.png"))
					.append(",\"thumbnails\":{\"small\":").append(quote(base + kinds[i] + "-small.png"))
					.append(",\"large\":").append(quote(base + kinds[i] + "-large.png")).append("}}");
		}
		return json.append("]}").toString();
	}

	private String[] find(String id) {
		for (String[] r : catalog) {
			if (r[0].equals(id))
				return r;
		}
		return null;
	}

	private static boolean hasImage(String[] release, String kind) {
		return release != null && List.of(release[6].split(",")).contains(kind);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A colour per release and side, so that covers tell apart. */
	private static int color(String id, String kind) {
		int h = (id + kind).hashCode();
		return (h & 0x7f7f7f) + 0x404040;
	}

	/** A square PNG of one colour. */
	static byte[] png(int size, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + size * 3];
			for (int x = 0; x < size; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < size; y++)
				z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, data.length);
		out.write(t, 0, t.length);
		out.write(data, 0, data.length);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v }, 0, 4);
	}

	public static void main(String[] args) throws IOException {
		MusicBrainzStandIn server = new MusicBrainzStandIn(Integer.parseInt(args[0]),
				args.length > 1 ? args[1] : "stubs/webservice/catalog.tsv");
		System.out.println("MusicBrainz and Cover Art Archive stand-in on 127.0.0.1:" + server.port());
	}
}
