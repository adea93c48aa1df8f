package com.k3k.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the domain registrar's check service, which can't be had here: answers
 * http://pandavip.www.net.cn/check/check_ac1.cgi?domain=NAME on this machine (port 80) with one
 * line "check|NAME|CODE|TEXT", CODE 210 for a free name and 211 for one in stubs/registrar-taken.txt.
 */
public class RegistrarServer {
	private static HttpServer sServer;

	public static synchronized void start() throws Exception {
		if (sServer != null) {
			return;
		}
		final List<String> taken = Files.readAllLines(Paths.get("stubs/registrar-taken.txt"));
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sServer.createContext("/check/check_ac1.cgi", exchange -> {
			String domain = "";
			for (String parameter : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
				if (parameter.startsWith("domain=")) {
					domain = parameter.substring(7).toLowerCase();
				}
			}
			String answer = taken.contains(domain) ? "check|" + domain + "|211|taken" : "check|" + domain + "|210|free";
			byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		sServer.start();
	}
}
