/*
 * Returns a plain-text list of the save data in one user's group folder under ./data. The user and
 * group come from the decoded request path, and a path that SaveService.isInDataFolder rejects
 * gets a 404.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.SaveService;

import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer;

public class ListSaveDataGetContextHandler extends DWBaseContextHandler {

		@Override
		protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
			/*****get value*****/
			String requestUri=URLDecoder.decode(request.getURI().toString(),"UTF-8");				
			// Decoding runs before the split, so an encoded slash inside a name becomes a
			// separator and shifts these indexes.
			String username = requestUri.split("/")[6];
			String group = requestUri.split("/")[7];
			// A literal "undefined" user segment is read from the "user" folder instead.
			if ("undefined".equals(username)) {
				username = "user";
			}
			String path="./data/" + username + "/" + group;
			if (!SaveService.isInDataFolder(path)) {
				super.send404NotFoundResponse(response);
				return 0;
			}
			String result=SaveService.getSaveDataList(path);
			response.getHeaders().add("Content-Type", "text/plain");
			response.send(200, result);
			return 0;
		}

	}
