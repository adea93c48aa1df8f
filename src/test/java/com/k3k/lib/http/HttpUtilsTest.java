/*
 * Tests the HTTP helpers against local servers that echo each request back as five lines: method
 * and URI, Cookie, X-Token, Content-Type and body. Because the helpers return the answer as a list
 * of lines, each assertion picks a line by index. The servers start once for the class on free
 * ports, and the registrar server answers the domain checks.
 */
package com.k3k.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.k3k.stubs.PlatformServer;
import com.k3k.stubs.RegistrarServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpUtilsTest {
	/**
	 * Shared by all tests; set once in startServers.
	 */
	private static HttpServer server;
	private static HttpsServer secure;
	private static String url;

	/** Answers each request with its method and URI, the headers the helpers send and the body. */
	private static void echo(HttpExchange exchange) throws IOException {
		// String.valueOf turns a missing header into "null", so the endsWith check below cannot
		// fail on null.
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		// JSON posts are sent in GBK, so decoding by the declared charset lets Chinese text
		// round-trip.
		String body = new String(exchange.getRequestBody().readAllBytes(), type.endsWith("GBK") ? "GBK" : "UTF-8");
		byte[] answer = String.join("\n", exchange.getRequestMethod() + " " + exchange.getRequestURI(),
				"cookie " + exchange.getRequestHeaders().getFirst("Cookie"), "token " + exchange.getRequestHeaders().getFirst("X-Token"),
				"type " + type, "body " + body).getBytes("UTF-8");
		// Any request to /fail gets status 500, which the failure test uses.
		exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system pick a free port; url is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpUtilsTest::echo);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The HTTPS server presents the sdk.example certificate from the trust store named in the
		// system properties, the same store the client's default trust reads.
		secure.setHttpsConfigurator(new HttpsConfigurator(PlatformServer.sslContext()));
		secure.createContext("/", HttpUtilsTest::echo);
		secure.start();
		RegistrarServer.start();
	}

	@AfterClass
	public static void stopServers() {
		server.stop(0);
		secure.stop(0);
	}

	/**
	 * Takes alternating keys and values; LinkedHashMap keeps their order, so encoded queries come
	 * out as a=…&b=… in the order given.
	 */
	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void getsSendTheEncodedParameters() throws Exception {
		Map<String, String> params = map("a", "x y", "b", "中");
		// Form encoding turns the space into + and encodes 中 as its three UTF-8 bytes.
		assertEquals("a=x+y&b=%E4%B8%AD", HttpUtils.getUrl(params));
		assertEquals("", HttpUtils.getUrl(null));
		assertEquals("", HttpUtils.getUrl(map()));
		assertEquals("GET /get?a=x+y&b=%E4%B8%AD", HttpUtils.URLGet(url + "/get", params).get(0));
		// Parameters are joined with & onto a URL that already has a query.
		assertEquals("GET /get?k=1&a=x+y&b=%E4%B8%AD", HttpUtils.URLGetByEncode(url + "/get?k=1", params, "utf-8").get(0));
		assertEquals("cookie sid=7", HttpUtils.URLGet(url + "/get", params, "sid=7").get(1));
		List<String> header = HttpUtils.URLGetHeader(url + "/get", null, map("X-Token", "t1"));
		// Null parameters still leave a trailing "?" and send no Cookie header.
		assertEquals(Arrays.asList("GET /get?", "cookie null", "token t1"), header.subList(0, 3));
	}

	@Test
	public void postsSendTheirBodies() throws Exception {
		List<String> form = HttpUtils.URLPost(url + "/post", map("a", "1", "b", "x y"));
		assertEquals(Arrays.asList("POST /post", "cookie null", "token null",
				"type application/x-www-form-urlencoded;charset=utf-8", "body a=1&b=x+y"), form);
		assertEquals("body raw=1", HttpUtils.URLPost(url + "/post", "raw=1").get(4));
		List<String> content = HttpUtils.URLStringPostContent(url + "/post", "p=2");
		assertEquals("POST /post", content.get(0));
		assertEquals("body p=2", content.get(4));
		assertEquals("token t2", HttpUtils.URLPostHeader(url + "/post", map("X-Token", "t2")).get(2));
		List<String> json = HttpUtils.URLStringPost(url + "/post", "{\"name\":\"游戏\"}");
		// JSON bodies are declared and encoded as GBK, unlike form posts.
		assertEquals("type application/json;charset=GBK", json.get(3));
		assertEquals("body {\"name\":\"游戏\"}", json.get(4));
	}

	@Test
	public void failedPostsAnswerEmptyLists() throws Exception {
		int closed;
		// Binding and closing a socket yields a port with nothing listening, so the post is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(Collections.emptyList(), HttpUtils.URLPost("http://127.0.0.1:" + closed + "/post", map("a", "1")));
		assertEquals(Collections.emptyList(), HttpUtils.URLStringPost(url + "/fail", "{}"));
	}

	@Test
	public void stringGetUsesThePlatformsTrust() throws Exception {
		String secureUrl = "https://sdk.example:" + secure.getAddress().getPort() + "/get";
		// The query string is appended to the URL unchanged; sdk.example has to reach this machine
		// for the call to succeed.
		assertEquals("GET /get?q=1&r=2", HttpUtils.URLStringGet(secureUrl, "?q=1&r=2").get(0));
		try {
			// the certificate names sdk.example, not this address
			HttpUtils.URLStringGet("https://127.0.0.1:" + secure.getAddress().getPort() + "/get", "");
			// Reached only if the hostname check let the mismatched address through.
			throw new AssertionError("no exception");
		} catch (IOException expected) {
		}
	}

	@Test
	public void domains() {
		// createDomain is random, so the pattern is checked over many draws; an empty name also
		// matches.
		for (int i = 0; i < 50; i++) {
			assertTrue(HttpUtils.createDomain().matches("[a-z]{0,7}"));
		}
		// Expects k3k.com to be listed as taken, so the registrar answers 211.
		assertFalse(HttpUtils.checkDomain("k3k.com"));
		assertTrue(HttpUtils.checkDomain("free-name.com"));
		// the answer "check|my name.com|210|free" has no code in its third field
		assertFalse(HttpUtils.checkDomain("my%20name.com"));
	}
}
