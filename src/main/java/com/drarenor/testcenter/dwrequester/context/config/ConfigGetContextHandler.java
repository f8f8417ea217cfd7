/*
 * Serves single values from the private-config.properties resource as plain text, looked up by a
 * key taken from the request path. The properties are loaded again on every request, and a key
 * with no value gets a 404 from the base handler.
 */
package com.drarenor.testcenter.dwrequester.context.config;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

import java.io.InputStream;
import java.util.Properties;

import net.freeutils.httpserver.HTTPServer;

public class ConfigGetContextHandler extends DWBaseContextHandler {

		@Override
		protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
			/********************* Return the value of the requested key from private-config.properties *****************/
			String requestUri=request.getURI().toString();
			// For a URI string starting with '/', the split puts an empty string at index 0, so
			// index 5 is the fifth segment, e.g. "/a/b/c/d/timeout" gives "timeout". Fewer
			// segments throw ArrayIndexOutOfBoundsException.
			String key = requestUri.split("/")[5];
			Properties properties= new Properties();
			try (InputStream in = LocalResourceUtil.getInnerFileAsInputStream("properties/private-config.properties")) {
				properties.load(in);
			}
			String result=properties.getProperty(key);		
			if (result == null) {
				super.send404NotFoundResponse(response);
				return 0;
			}
			response.getHeaders().add("Content-Type", "text/plain");
			response.send(200, result);
			return 0;
		}

	}
