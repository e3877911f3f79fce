// Stand-in for the two web services LinjalaskentaToVihko calls, which can't be had here: the taxon and
// named-place API (under /v0/) and the observer register (under /register/, HTTP basic auth). It serves
// both on one loopback port from the data files of one folder, stubs/data.

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	/**
	 * Starts the server on a free loopback port. The data folder holds access.properties (token,
	 * username, password), named-places.json, taxa.json, observer-synonyms.xml and ringers.xml.
	 */
	public static HttpServer start(File data) throws IOException {
		Properties access = new Properties();
		access.load(new StringReader(read(data, "access.properties")));
		String token = access.getProperty("token");
		JSONArray namedPlaces = new JSONArray(read(data, "named-places.json"));
		JSONArray taxa = new JSONArray(read(data, "taxa.json"));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v0/named-places", exchange -> {
			Map<String, String> query = query(exchange);
			if (!token.equals(query.get("access_token"))) { send(exchange, 401, "Unauthorized"); return; }
			int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "20"));
			JSONArray results = new JSONArray();
			for (Object place : namedPlaces) {
				JSONObject p = (JSONObject) place;
				if (results.length() < pageSize && p.getString("collectionID").equals(query.get("collectionID"))) results.put(p);
			}
			send(exchange, 200, new JSONObject().put("results", results).toString());
		});
		server.createContext("/v0/taxa/search", exchange -> {
			Map<String, String> query = query(exchange);
			if (!token.equals(query.get("access_token"))) { send(exchange, 401, "Unauthorized"); return; }
			String search = query.getOrDefault("query", "");
			String group = query.get("informalTaxonGroup");
			JSONArray hits = new JSONArray();
			for (Object taxon : taxa) {
				JSONObject t = (JSONObject) taxon;
				if (!search.equalsIgnoreCase(t.getString("code")) && !search.equalsIgnoreCase(t.getString("scientificName"))) continue;
				if (group != null && !t.getJSONArray("informalTaxonGroups").toList().contains(group)) continue;
				if ("true".equals(query.get("onlySpecies")) && !"MX.species".equals(t.getString("taxonRank"))) continue;
				if ("true".equals(query.get("onlyFinnish")) && !t.getBoolean("finnish")) continue;
				hits.put(new JSONObject().put("id", t.getString("id")).put("scientificName", t.getString("scientificName")));
			}
			send(exchange, 200, hits.toString());
		});
		BasicAuthenticator register = new BasicAuthenticator("register") {
			@Override
			public boolean checkCredentials(String username, String password) {
				return username.equals(access.getProperty("username")) && password.equals(access.getProperty("password"));
			}
		};
		for (String list : new String[] {"observer-synonyms", "ringers"}) {
			server.createContext("/register/" + list, exchange -> send(exchange, 200, read(data, list + ".xml"))).setAuthenticator(register);
		}
		server.start();
		return server;
	}

	private static String read(File data, String file) throws IOException {
		return Files.readString(new File(data, file).toPath(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null) return parameters;
		for (String parameter : query.split("&")) {
			String[] nameValue = parameter.split("=", 2);
			parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Starts the server with the data folder given as the argument and prints its port.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println(start(new File(args[0])).getAddress().getPort());
	}

}
