package com.drarenor.testcenter.dwrequester;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Starts DWRequesterServer.main once for all tests and sends requests to it.
 */
public final class TestServer {
	/**
	 * Several test classes call start; main must run only once per JVM.
	 */
	private static boolean started = false;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * synchronized, so test classes starting at the same time still call main only once.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		try {
			DWRequesterServer.main(new String[0]);
		} catch (UnsupportedOperationException | IOException e) {
			// main asks the desktop to browse the homepage last; no browser is registered here
		}
		// Set even after the browser step threw, because main's earlier steps have already run.
		started = true;
	}

	public static String url(String path) {
		return "http://localhost:" + DWRequesterServer.getPort() + path;
	}

	public static HttpResponse<String> send(String method, String path, String body) throws Exception {
		// A null body sends no body at all, as GET and DELETE need.
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url(path))).method(method, publisher).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the value as JSON and answers the JSON reply as a map. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> postJson(String path, Object value) throws Exception {
		HttpResponse<String> response = send("POST", path, new Gson().toJson(value));
		// Any status other than 200 fails the calling test with the status and body.
		if (response.statusCode() != 200) {
			throw new IllegalStateException(response.statusCode() + " " + response.body());
		}
		// Gson reads JSON numbers as Double, which is why callers compare with 4.0, 1.0 and the
		// like.
		return new Gson().fromJson(response.body(), Map.class);
	}
}
