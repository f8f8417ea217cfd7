/*
 * Serves static files from the dwrequester web directory, except for one client script, which is
 * read and rewritten before it is sent. In that script the {{serverPort}} placeholder is filled
 * with DWRequesterServer's port, and the server type is switched from web to local. Every other
 * path returns DW_CONTEXT_HANDLER_PASSED, so the base class falls back to plain file serving.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;
import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

public class DWRequsterWebResourceFileContextHandler extends DWBaseFileContextHandler {
	private static final String TESTCENTER_CLIENT_SERVICE_PATH = "./WebContent/views/dwrequester/js/service/testcenter-client-service.js";
	private static final String TESTCENTER_CLIENT_SERVICE_SRC = "/testcenter/views/dwrequester/js/service/testcenter-client-service.js";
	
	private static final File WEB_RESOURCE_DIR = new File("./WebContent/views/dwrequester");
	private static final String WEB_RESOURCE_CONTEXT = "/testcenter/views/dwrequester";

	public DWRequsterWebResourceFileContextHandler() throws IOException {
		super(WEB_RESOURCE_DIR, WEB_RESOURCE_CONTEXT);
	}

	@Override
	protected int DWFileContextHandler(Request req, Response resp) throws Exception {
		// The decoded full URI must equal the script path exactly, so a query string such as ?v=1
		// makes the request fall through to the unmodified file.
		String requestUri = URLDecoder.decode(req.getURI().toString(), "UTF-8");
		if(TESTCENTER_CLIENT_SERVICE_SRC.equals(requestUri)) {
			String content = LocalResourceUtil.getOuterFileAsString(TESTCENTER_CLIENT_SERVICE_PATH);
			content = content.replace("{{serverPort}}", DWRequesterServer.getPort());
			content = content.replace("this.serverType = 'web';", "this.serverType = 'local';");
			
			resp.getHeaders().add("Content-Type", "application/javascript");
			resp.send(200, content);
			
			// A nonzero return tells the base serve that the reply has already been sent.
			return DW_CONTEXT_HANDLER_SUCCESS;
		}
		else {
			return DW_CONTEXT_HANDLER_PASSED;
		}
	}
	
}
