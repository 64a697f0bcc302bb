/*
 * Stand-in for the retired YQL geo.placefinder and weather feed services: a small HTTP server on
 * this machine that finds the nearest place in its own table for a coordinate, and answers that
 * place's weather feed in Celsius. The table is stubs/places.tsv.
 * Start it by itself with: java stubs/WeatherServer.java [port] [table]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WeatherServer {
	private static final Pattern TEXT = Pattern.compile("text='(-?[\\d.]+),(-?[\\d.]+)'");
	private final List<String[]> places = new ArrayList<>();

	private WeatherServer(String table) throws IOException {
		for (String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isEmpty()) {
				places.add(line.split("\t"));
			}
		}
	}

	public static HttpServer start(int port, String table) throws IOException {
		WeatherServer stub = new WeatherServer(table);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/public/yql", exchange -> stub.placefinder(exchange));
		server.createContext("/forecastrss", exchange -> stub.forecast(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, args.length > 1 ? args[1] : "stubs/places.tsv");
		System.out.println("weather stand-in listening on 127.0.0.1:" + port);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Answers "select * from geo.placefinder where text='LAT,LON' ..." with the nearest place. */
	private void placefinder(HttpExchange exchange) throws IOException {
		String q = query(exchange).get("q");
		// Only the text='LAT,LON' part of q is read; the rest of the statement, gflags included,
		// is ignored, unlike YQL, which ran the whole query.
		Matcher m = TEXT.matcher(q == null ? "" : q);
		if (!m.find()) {
			send(exchange, 400, "<error>expected text='LAT,LON'</error>");
			return;
		}
		double lat = Double.parseDouble(m.group(1));
		double lon = Double.parseDouble(m.group(2));
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] p : places) {
			double distance = distance(lat, lon, Double.parseDouble(p[3]), Double.parseDouble(p[4]));
			if (distance < bestDistance) {
				bestDistance = distance;
				best = p;
			}
		}
		// The Result carries only latitude, longitude, city, country and woeid, fewer fields than
		// geo.placefinder answered.
		send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\" yahoo:count=\"1\">"
				+ "<results><Result><latitude>" + best[3] + "</latitude><longitude>" + best[4]
				+ "</longitude><city>" + best[1] + "</city><country>" + best[2]
				+ "</country><woeid>" + best[0] + "</woeid></Result></results></query>");
	}

	/** Great-circle distance in radians. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dl = Math.toRadians(lon2 - lon1);
		double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
		return Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/** Answers forecastrss?w=WOEID&u=c with the place's feed, or 404 for an unknown woeid. */
	private void forecast(HttpExchange exchange) throws IOException {
		// The u parameter is ignored and the feed is always in Celsius, unlike the Yahoo feed,
		// which gave Fahrenheit for u=f.
		String woeid = query(exchange).get("w");
		for (String[] p : places) {
			if (p[0].equals(woeid)) {
				String now = new SimpleDateFormat("EEE, d MMM yyyy h:mm a z", Locale.US).format(new Date());
				// Only one forecast day is written, where the Yahoo feed listed several.
				send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel>"
						+ "<title>Weather - " + p[1] + ", " + p[2] + "</title>"
						+ "<yweather:location city=\"" + p[1] + "\" country=\"" + p[2] + "\"/>"
						+ "<yweather:units temperature=\"C\" distance=\"km\"/>"
						+ "<yweather:atmosphere humidity=\"" + p[8] + "\" visibility=\"" + p[9] + "\"/>"
						+ "<item><pubDate>" + now + "</pubDate>"
						+ "<yweather:condition text=\"" + p[6] + "\" code=\"" + p[5] + "\" temp=\"" + p[7]
						+ "\" date=\"" + now + "\"/>"
						+ "<yweather:forecast day=\"" + p[10] + "\" date=\"" + p[11] + "\" low=\"" + p[12]
						+ "\" high=\"" + p[13] + "\" text=\"" + p[14] + "\" code=\"" + p[15] + "\"/>"
						+ "</item></channel></rss>");
				return;
			}
		}
		send(exchange, 404, "<error>unknown woeid</error>");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
