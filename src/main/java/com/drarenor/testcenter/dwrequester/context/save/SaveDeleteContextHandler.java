package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.SaveService;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer;

/**
 * <pre>
 * The SaveDeleteContextHandler class is used to handle save data deletion.
 * </pre>
 *
 *@see DWBaseContextHandler
 */
public class SaveDeleteContextHandler extends DWBaseContextHandler {

	/**
	 * Handle Save Delete Request.
	 * <br>
	 * <b>URI path segments used:</b> username, group, documentId
	 * <br>
	 * 
	 * <br><b>Specifications:</b><br>
	 * Removes the save data.<br>
	 * <br>
	 * 
	 * Response: OK
	 * <br>Otherwise send 404 error response, also for a path outside the data folder.
	 * 
	 */ 
	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {

		String requestUri=URLDecoder.decode(request.getURI().toString(),"UTF-8");		
		String username = requestUri.split("/")[5];
		String group = requestUri.split("/")[6];
		// Anything after '?' is dropped, so "doc1?t=5" yields "doc1".
		String documentId = requestUri.split("/")[7].split("\\?")[0];
		
		if ("undefined".equals(username))
		{
			username = "user";
		}
		
		String path = "./data/" + username + "/" + group + "/" + documentId;
		File file = new File(path);
		// A path outside the data folder and a missing file both get 404. The folder check runs
		// first.
		if (!SaveService.isInDataFolder(path) || !file.exists())
		{
			super.send404NotFoundResponse(response);
			return 0;
		}
		// A failed delete is raised as an exception rather than answered with 404, because the
		// file did exist.
		if (!file.delete())
		{
			throw new IOException("can't delete " + path);
		}
		
		response.getHeaders().add("Content-Type", "text/plain");
		response.send(200, "OK");
		
		return 0;

	}

}
