package stand_in;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's version, rate-download, zone-chart and registration servers (the
 * *.example hosts in the app). One HTTP server on 127.0.0.1; the JVM's http.proxyHost and
 * http.proxyPort point every http:// URL of the app at it, so it routes by path alone:
 *   /android/Versions/usa.txt      "V<apk version>,<RateVersion of the served database>"
 *   /android/DBDownload/postal_usa.db   the served database file
 *   /documents/zip/NNN.txt         zone chart of origin prefix NNN: "upper prefix,zone" lines
 *   /android/register.php          registration form (POST); refused without an e-mail or
 *                                  for an e-mail that is already registered
 */
public class VendorServer {

	final File database;
	final String apkVersion;
	final String rateVersion;
	HttpServer server;
	/** Registration forms received, field to value. */
	public final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();

	public VendorServer(File database, String apkVersion) {
		this.database = database;
		this.apkVersion = apkVersion;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("Select Description From RateVersion", null);
		cursor.moveToFirst();
		rateVersion = cursor.getString(0);
		cursor.close();
		db.close();
	}

	/** Starts on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
	public VendorServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/android/Versions/usa.txt")) {
			reply(exchange, 200, (apkVersion + "," + rateVersion).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/android/DBDownload/postal_usa.db")) {
			reply(exchange, 200, Files.readAllBytes(database.toPath()));
		} else if (path.matches("/documents/zip/[0-9]{3}\\.txt")) {
			reply(exchange, 200, ZoneChart(Integer.parseInt(path.substring(15, 18))).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/android/register.php") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			boolean accepted = form.getOrDefault("email", "").contains("@");
			for (Map<String, String> earlier : registrations) {
				accepted = accepted && !earlier.get("email").equalsIgnoreCase(form.get("email"));
			}
			if (accepted) {
				registrations.add(form);
			}
			reply(exchange, accepted ? 200 : 400, (accepted ? "OK" : "REFUSED").getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	/** Zone 1 within 99 prefixes of the origin, one zone more for each further hundred, 8 at most. */
	public static int Zone(int origin, int destination) {
		return Math.min(8, 1 + Math.abs(origin - destination) / 100);
	}

	/** Each line closes a run of destination prefixes (5 to 999) that share a zone. */
	static String ZoneChart(int origin) {
		StringBuilder chart = new StringBuilder();
		for (int prefix = 5; prefix <= 999; prefix++) {
			if (prefix == 999 || Zone(origin, prefix) != Zone(origin, prefix + 1)) {
				chart.append(prefix).append(',').append(Zone(origin, prefix)).append('\n');
			}
		}
		return chart.toString();
	}

	static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
