package com.k3k.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the standalone platform's server, which is not rebuilt: serves
 * https://sdk.example/standalone/gameWhiteList and gameVersionUpdate on this machine (port 443)
 * from the catalogue stubs/platform-catalogue.json, with the certificate that the build makes.
 */
public class PlatformServer {
	/** The path of every request, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static HttpsServer sServer;

	public static synchronized void start() throws Exception {
		if (sServer != null) {
			return;
		}
		final JSONArray catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/platform-catalogue.json")),
				StandardCharsets.UTF_8)).getJSONArray("apps");
		sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		sServer.createContext("/standalone/", exchange -> answer(exchange, catalogue));
		sServer.start();
	}

	/** TLS with the certificate for sdk.example that the build makes. */
	public static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		return ssl;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void answer(HttpExchange exchange, JSONArray catalogue) {
		try {
			String path = exchange.getRequestURI().getPath();
			// the client sends its JSON in GBK
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "GBK"));
			System.out.println("platform server: " + path + " " + request);
			requests.add(path);
			JSONArray apps = new JSONArray();
			if (path.endsWith("/gameWhiteList")) {
				// the games the config list names, or all of them when it names none
				JSONArray config = request.optJSONArray("configList");
				for (int i = 0; i < catalogue.length(); i++) {
					JSONObject game = catalogue.getJSONObject(i);
					boolean named = config == null || config.length() == 0;
					for (int k = 0; !named && k < config.length(); k++) {
						named = config.getString(k).equals(game.getString("pkgname"));
					}
					if (named) {
						apps.put(new JSONObject().put("pkgname", game.getString("pkgname")).put("label", game.getString("label"))
								.put("downloadKey", game.getString("downloadKey")));
					}
				}
			} else if (path.endsWith("/gameVersionUpdate")) {
				// the games sent without a version, or whose catalogue version is above the one sent
				JSONArray sent = request.getJSONArray("apps");
				for (int i = 0; i < sent.length(); i++) {
					JSONObject app = sent.getJSONObject(i);
					for (int j = 0; j < catalogue.length(); j++) {
						JSONObject game = catalogue.getJSONObject(j);
						if (game.getString("pkgname").equals(app.optString("pkgname"))
								&& (app.optString("version").isEmpty() || compare(game.getString("version"), app.getString("version")) > 0)) {
							apps.put(game);
						}
					}
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = new JSONObject().put("apps", apps).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/** Compares dotted version numbers part by part: 1.10.0 is above 1.9.2. */
	private static int compare(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int l = i < left.length ? Integer.parseInt(left[i]) : 0;
			int r = i < right.length ? Integer.parseInt(right[i]) : 0;
			if (l != r) {
				return Integer.compare(l, r);
			}
		}
		return 0;
	}
}
