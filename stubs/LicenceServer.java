/*
 * A stand-in for the product-activation licence server, which can't be had here. It ALWAYS
 * REFUSES: it reads each activation request (a POST to /activate whose body holds the product
 * number on its first line and the code on its second), prints it, and answers "REFUSED".
 * GET /buy answers a plain page in place of the shop's buy page.
 *
 * Run with the JDK (11 or later): java stubs/LicenceServer.java <port>
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenceServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/activate", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String[] lines = body.split("\n", -1);
			System.out.println("activation request: product=" + lines[0]
					+ " code=" + (lines.length > 1 ? lines[1] : "") + " -> REFUSED");
			answer(exchange, "REFUSED\n");
		});
		server.createContext("/buy", exchange -> answer(exchange,
				"This is the licence server stand-in; there is no shop behind it.\n"));
		server.start();
		System.out.println("Licence server stand-in (always refuses) listening on port " + port);
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
