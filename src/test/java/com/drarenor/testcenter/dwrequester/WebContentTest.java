/*
 * Checks the web content served under /testcenter: the homepage, which /testcenter, the index view
 * and index.html all answer with the same page; the client service script, which comes with the
 * running port and the server type 'local' written in; and a plain directory listing.
 */
package com.drarenor.testcenter.dwrequester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebContentTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void homepageAndIndexViewAnswerThePage() throws Exception {
		HttpResponse<String> home = TestServer.send("GET", "/testcenter", null);
		assertEquals(200, home.statusCode());
		assertTrue(home.body().contains("<script src=\"/testcenter/views/dwrequester/js/service/testcenter-client-service.js\">"));
		// The index view must answer exactly the homepage body.
		assertEquals(home.body(), TestServer.send("GET", "/testcenter/dwrequester/view/index", null).body());
	}

	@Test
	void clientServiceScriptComesWithThePortAndLocalServerType() throws Exception {
		String script = TestServer.send("GET", "/testcenter/views/dwrequester/js/service/testcenter-client-service.js", null).body();
		// The port is the live one from getPort, written into the script as it is served.
		assertTrue(script.contains("this.serverPort = '" + DWRequesterServer.getPort() + "';"), script);
		assertTrue(script.contains("this.serverType = 'local';"), script);
	}

	@Test
	void otherFilesAndDirectoryListingsAreServedAsTheyAre() throws Exception {
		HttpResponse<String> listing = TestServer.send("GET", "/testcenter/views/dwrequester/js/service/", null);
		assertEquals(200, listing.statusCode());
		// A directory path answers 200 with a listing that names its files.
		assertTrue(listing.body().contains("testcenter-client-service.js"), listing.body());
		String page = TestServer.send("GET", "/testcenter/views/dwrequester/html/index/index.html", null).body();
		assertEquals(TestServer.send("GET", "/testcenter", null).body(), page);
	}
}
