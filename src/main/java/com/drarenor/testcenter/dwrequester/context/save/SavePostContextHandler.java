/*
 * Creates a new save document at ./data/username/group/documentId from the request body and
 * answers "OK". The body is first passed through SaveService.getFormatValue. The path is then
 * checked against the data folder (404) and against an existing file (409), so this handler never
 * overwrites.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.SaveService;
import com.drarenor.testcenter.dwrequester.util.FileUtil;

import java.io.File;
import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer;

public class SavePostContextHandler extends DWBaseContextHandler {

		@Override
		protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
			/*****get value*****/
			String value = super.getBodyAsString(request);
			String requestUri=URLDecoder.decode(request.getURI().toString(),"UTF-8");
			String username = requestUri.split("/")[5];
			String group = requestUri.split("/")[6];
			String documentId = requestUri.split("/")[7].split("\\?")[0];
		
			if ("undefined".equals(username)) {
				username = "user";
			}
			String path="./data/" + username + "/" + group + "/" + documentId;
			// Formatting runs even when the request is later refused with 404 or 409.
			value=SaveService.getFormatValue(value);

            File file = new File(path);
			if(!SaveService.isInDataFolder(path)){
				super.send404NotFoundResponse(response);
				return 0;
			}
			// An existing file gives 409 Conflict. Otherwise the missing user and group folders
			// are created before FileUtil.writeFile stores the formatted body.
			if(file.exists()){
				super.send409ConflictResponse(response);
				return 0;
			}		
			else{
			    //mkdirs
				file.getParentFile().mkdirs();
			    //write
				FileUtil.writeFile(path, value);
			}
			
			
			response.getHeaders().add("Content-Type", "text/plain");
			response.send(200, "OK");
			
		
			return 0;
		}

	}
