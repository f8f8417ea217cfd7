/*
 * Drives the running server end to end: the console window's start lines and its stop, start and
 * clear buttons, the save service that keeps request documents as files under ./data/user, the
 * config lookup, and the proxy that makes a described HTTP call and relays its answer. Every test
 * shares the one server that TestServer starts. Each saved document lives in a group directory
 * named by GROUP, which removeSavedData deletes after the last test. Swing state is read and
 * clicked on the event dispatch thread through onEdt and invokeAndWait, and the socket count reads
 * /proc, so the proxy test needs Linux.
 */
package com.drarenor.testcenter.dwrequester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.Gson;

import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DWRequesterServerTest {
	/**
	 * Unique per run, so a document left by an earlier run can never make the first POST answer
	 * 409.
	 */
	private static final String GROUP = "test-" + System.nanoTime();
	private static final String SAVE = "/testcenter/dwrequester/service/save/";

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@AfterAll
	static void removeSavedData() throws Exception {
		FileUtils.deleteDirectory(new File("./data/user/" + GROUP));
		// The directory that the percent-encoded group GROUP%20b is saved under, with the %20
		// decoded to a space.
		FileUtils.deleteDirectory(new File("./data/user/" + GROUP + " b"));
	}

	@Test
	void consoleShowsStartLinesAndItsButtonsStopStartAndClear() throws Exception {
		Frame frame = null;
		// If several frames carry the console title, the last one wins; find then searches it
		// depth first.
		for (Frame candidate : Frame.getFrames()) {
			if ("Drarenor Test Center Console".equals(candidate.getTitle())) {
				frame = candidate;
			}
		}
		JTextPane text = find(frame, JTextPane.class, null);
		String port = DWRequesterServer.getPort();
		// Read on the event dispatch thread, since Swing components are meant to be touched only
		// there.
		String lines = onEdt(text::getText);
		assertTrue(lines.contains("Server starts at port: " + port), lines);
		assertTrue(lines.contains("Homepage URL: http://localhost:" + port + "/testcenter"), lines);
		assertTrue(lines.contains("file check: ./config/config.properties\n>>>absolute path: "), lines);
		// A '>>>exists: false' line would mean the config file was not there when the server
		// started.
		assertFalse(lines.contains(">>>exists: false"), lines);

		JButton stop = find(frame, JButton.class, "Stop Server");
		JButton startButton = find(frame, JButton.class, "Start Server");
		SwingUtilities.invokeAndWait(stop::doClick);
		// the listening socket goes once JLHTTP's accepting thread has left accept(), a moment after stop
		assertThrows(ConnectException.class, () -> {
			// Up to 100 tries 20 ms apart, about two seconds: assertThrows passes at the first
			// refused connection and fails if every try connects.
			for (int i = 0; i < 100; i++) {
				new Socket("localhost", Integer.parseInt(port)).close();
				Thread.sleep(20);
			}
		});
		assertTrue(startButton.isEnabled());

		// After the restart the server must answer again and the buttons must flip back, stop
		// enabled and start disabled.
		SwingUtilities.invokeAndWait(startButton::doClick);
		assertEquals(200, TestServer.send("GET", "/testcenter", null).statusCode());
		assertTrue(stop.isEnabled() && !startButton.isEnabled());

		// Clear must empty the pane completely, leaving not even a newline.
		SwingUtilities.invokeAndWait(find(frame, JButton.class, "Clear")::doClick);
		assertEquals("", onEdt(text::getText));
	}

	@Test
	void savedDocumentsArePostedReadListedPutAndDeleted() throws Exception {
		// Posted under 'undefined' but read below from ./data/user, so that path segment lands in
		// the same directory as 'user'.
		String doc = SAVE + "undefined/" + GROUP + "/first.req";
		assertEquals(200, TestServer.send("POST", doc, "{\"name\":\"a\",\"id\":\"1\"}").statusCode());
		// A POST to a document that already exists is refused with 409 and leaves the first
		// content, as the read below shows.
		assertEquals(409, TestServer.send("POST", doc, "{\"name\":\"b\"}").statusCode());
		String stored = read("first.req");
		// POST stores the JSON pretty-printed with CRLF line ends and a five-space indent, so
		// {"name":"a",...} becomes '{', then '     "name": "a",' on its own line.
		assertTrue(stored.startsWith("{\r\n     \"") && stored.contains("\"name\": \"a\",\r\n"), stored);
		// GET answers the stored text with each CRLF turned into LF and one newline added at the
		// end.
		assertEquals(stored.replace("\r\n", "\n") + "\n", TestServer.send("GET", SAVE + "user/" + GROUP + "/first.req", null).body());

		// format=0 stores the body exactly as sent; the PUT after it, without format, reformats.
		// PUT also creates a document that does not exist yet.
		assertEquals(200, TestServer.send("PUT", SAVE + "user/" + GROUP + "/second.req?format=0", "{\"name\":\"c\"}").statusCode());
		assertEquals("{\"name\":\"c\"}", read("second.req"));
		TestServer.send("PUT", SAVE + "user/" + GROUP + "/first.req", "{\"name\":\"d\",\"id\":\"1\"}");
		assertTrue(read("first.req").contains("\"name\": \"d\""));

		// extensionQuery=1 reads the last segment as an extension and answers every .req document
		// of the group in a "datas" array, each in its stored form.
		String all = TestServer.send("GET", SAVE + "user/" + GROUP + "/req?extensionQuery=1", null).body();
		assertTrue(all.contains("\"datas\" : [") && all.contains("\"name\": \"d\"") && all.contains("{\"name\":\"c\"}"), all);
		// The list answers one {"documentId": ...} entry per file, named without its extension.
		String list = TestServer.send("GET", SAVE + "list/undefined/" + GROUP, null).body();
		assertTrue(list.contains("{\"documentId\":\"first\"}") && list.contains("{\"documentId\":\"second\"}"), list);
		// a percent-encoded group name is listed under the name it was saved with
		TestServer.send("POST", SAVE + "user/" + GROUP + "%20b/third.req", "{}");
		assertEquals("[{\"documentId\":\"third\"}]", TestServer.send("GET", SAVE + "list/user/" + GROUP + "%20b", null).body());

		// After the first DELETE, both a second DELETE and a GET of the same document answer 404.
		assertEquals(200, TestServer.send("DELETE", doc, null).statusCode());
		assertEquals(404, TestServer.send("DELETE", doc, null).statusCode());
		assertEquals(404, TestServer.send("GET", doc, null).statusCode());
	}

	@Test
	void configAnswersTheValueOfTheKey() throws Exception {
		// The last path segment is the key that is looked up; version answers 1.0.0.
		HttpResponse<String> response = TestServer.send("GET", "/testcenter/dwrequester/service/config/version", null);
		assertEquals(200, response.statusCode());
		assertEquals("1.0.0", response.body());
	}

	@Test
	void proxyCallsTheTargetAndAnswersItsStatusAndBody() throws Exception {
		// The proxy body names the target url, the httpMethod and the headers as name/value pairs;
		// for GET, the target's status and body come back unchanged.
		Map<String, Object> get = Map.of("url", TestServer.url("/testcenter/dwrequester/service/config/version"),
				"httpMethod", "GET", "headers", List.of(Map.of("name", "Accept", "value", "text/plain")));
		HttpResponse<String> response = TestServer.send("POST", "/testcenter/proxy", new Gson().toJson(get));
		assertEquals(200, response.statusCode());
		assertEquals("1.0.0", response.body());

		// other methods send the parameters as a JSON body
		Map<String, Object> post = Map.of("url", TestServer.url(SAVE + "user/" + GROUP + "/proxied.req"),
				"httpMethod", "POST", "parameters", List.of(Map.of("name", "p", "value", "v")));
		response = TestServer.send("POST", "/testcenter/proxy", new Gson().toJson(post));
		assertEquals("OK", response.body());
		assertEquals("{\"p\": \"v\"}", read("proxied.req"));
		// The target's 409 for the document that now exists comes back as the proxy's own status.
		assertEquals(409, TestServer.send("POST", "/testcenter/proxy", new Gson().toJson(post)).statusCode());

		// each call's connection is closed once its answer is read: both ends are sockets of this JVM
		int before = openSockets();
		for (int i = 0; i < 5; i++) {
			TestServer.send("POST", "/testcenter/proxy", new Gson().toJson(get));
		}
		// Waits up to 60 × 50 ms = 3 s for the count to drop; five calls whose connections stayed
		// open would leave at least five more sockets.
		for (int i = 0; i < 60 && openSockets() >= before + 5; i++) {
			Thread.sleep(50);
		}
		assertTrue(openSockets() < before + 5);
	}

	/** the sockets this JVM holds open (Linux) */
	private static int openSockets() {
		int sockets = 0;
		// Each entry of /proc/self/fd is a symbolic link, and a socket descriptor links to a
		// target that starts with 'socket:'.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				sockets += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (IOException e) {
				// closed while listed
			}
		}
		return sockets;
	}

	private static String read(String documentId) throws Exception {
		// Reads a stored document straight from disk as UTF-8, bypassing the service.
		return new String(Files.readAllBytes(new File("./data/user/" + GROUP + "/" + documentId).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs the supplier on the event dispatch thread and waits for it; the AtomicReference carries
	 * the value out of the lambda, which cannot assign a local variable.
	 */
	private static <T> T onEdt(java.util.function.Supplier<T> supplier) throws Exception {
		AtomicReference<T> value = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> value.set(supplier.get()));
		return value.get();
	}

	/**
	 * Depth-first search in component order that returns the first match, or null. A non-null text
	 * is compared with the component's label after a cast to JButton, so it must come with type
	 * JButton; with null text the first component of the type wins.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
