/*
 * Reads one save document, or several grouped files, from ./data/username/group and returns the
 * result as plain text. The data-folder check runs before any file access. The extensionQuery
 * parameter then chooses which SaveService reader builds the response body.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.LocalSaveService;
import com.drarenor.testcenter.dwrequester.service.SaveService;

import java.io.File;
import java.net.URLDecoder;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class SaveGetContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
		String requestUri=URLDecoder.decode(request.getURI().toString(),"UTF-8");		
		String username = requestUri.split("/")[5];
		String group = requestUri.split("/")[6];
		// The segment is cut at its first '?', so "doc1?extensionQuery=1" gives "doc1". Because
		// decoding runs first, an encoded %3F also cuts the segment here.
		String documentId = requestUri.split("/")[7].split("\\?")[0];
		
		if("undefined".equals(username))
		{
			username = "user";
		}
		
		if(!SaveService.isInDataFolder("./data/" + username + "/" + group + "/" + documentId))
		{
			super.send404NotFoundResponse(response);
			return 0;
		}
		
		String value = null;
		
		Map<String, String> queryStringMap = LocalSaveService.queryStringToMap(request);
		String extensionQuery = queryStringMap.get("extensionQuery");
		// Only the exact value "1" picks the grouped reader. This branch checks no file for
		// existence; it passes the group folder, built with the platform separator, together with
		// group and documentId to getSubGroupFilesContext.
		if ("1".equals(extensionQuery))
		{
			StringBuffer path = new StringBuffer();
			path.append(".").append(File.separator).append("data").append(File.separator).append(username).append(File.separator).append(group).append(File.separator);
			value = SaveService.getSubGroupFilesContext(path.toString(),group,documentId);
		}
		else
		{
			File file = new File("./data/" + username + "/" + group + "/" + documentId);
			// A missing document in the plain branch ends here as a 404 before
			// getSingleFileContext is called.
			if(!file.exists())
			{
				super.send404NotFoundResponse(response);
				return 0;
			}
			value = SaveService.getSingleFileContext("./data/"+username+"/"+group+"/"+documentId);
		}
		
		response.getHeaders().add("Content-Type", "text/plain");
		response.send(200, value);
		
		return 0;
	}

}
