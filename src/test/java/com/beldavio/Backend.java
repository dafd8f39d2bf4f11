package com.beldavio;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The backend at the address that url_index and url_updata name, serving what a test puts in. */
public class Backend {
	public static final String URL = "http://localhost:8765/";
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final HttpServer server;

	public Backend() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		server.createContext("/", exchange -> {
			// The path minus its leading slash is the key, so /updata.json serves
			// files.get("updata.json").
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// Length -1 sends no body; 0 would mean chunked, so an empty entry must use -1.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null && body.length > 0)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper until the condition holds, for the app's own threads to answer. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Gives up after about ten seconds without failing; callers assert afterwards.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}
}
