/*
 * Answers each request with the index page, read through LocalResourceUtil from a fixed path
 * relative to the working directory, and sends it as UTF-8 HTML with status 200.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

public class DWRequsterIndexContextHandler extends DWBaseContextHandler {
	
	public static final String PATH_INDEX_HTML = "./WebContent/views/dwrequester/html/index/index.html";

	@Override
	protected int DWContextHandler(Request req, Response resp) throws Exception {
		String content = LocalResourceUtil.getOuterFileAsString(PATH_INDEX_HTML);

		resp.getHeaders().add("Content-Type", "text/html; charset=utf-8;");
		resp.send(200, content);
		
		return 0;
	}

}
