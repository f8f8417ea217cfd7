/*
 * Serves an HTML page whose name is taken from the request path, and sends 404 when that page's
 * content comes back null or empty.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

public class DWRequsterViewContextHandler extends DWBaseContextHandler {
	private static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8;";
	private static final String BASE_PAGE_PATH = "./WebContent/views/dwrequester/html/";
	
	@Override
	protected int DWContextHandler(Request req, Response resp) throws Exception {
		try {
			String requestUri = URLDecoder.decode(req.getURI().toString(), "UTF-8");
			System.out.println("DWContextHandler -> requestUri = " + requestUri);
			// The fifth slash-separated piece of the decoded URI is the page name. For example,
			// /a/b/c/login yields login and reads login/login.html under the base path. A URI with
			// fewer segments throws ArrayIndexOutOfBoundsException.
			String pageName = requestUri.split("/")[4];
			String content = LocalResourceUtil.getOuterFileAsString(BASE_PAGE_PATH + pageName + "/" +  pageName + ".html");
			
			if(content == null || content.isEmpty()) {
				super.send404NotFoundResponse(resp);
				return 0;
			}

			resp.getHeaders().add("Content-Type", HTML_CONTENT_TYPE);
			resp.send(200, content);
			
			return 0;
		}
		catch(Exception ex) {
			System.out.println("DWContextHandler failed!");
			ex.printStackTrace();
			
			// Rethrown so that the base serve wraps it in an IOException.
			throw ex;
		}
	}

}
