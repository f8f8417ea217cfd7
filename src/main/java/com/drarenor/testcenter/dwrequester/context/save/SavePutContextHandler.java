/*
 * Writes a save document at ./data/username/group/documentId, replacing any file already there,
 * and answers "OK". After the data-folder check, it deletes an existing file or creates the
 * missing parent folders. The body is formatted by SaveService.getFormatValue unless the format
 * query parameter turns that off.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.LocalSaveService;
import com.drarenor.testcenter.dwrequester.service.SaveService;
import com.drarenor.testcenter.dwrequester.util.FileUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class SavePutContextHandler extends DWBaseContextHandler {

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
			
			

            File file = new File(path);
			if(!SaveService.isInDataFolder(path)){
				super.send404NotFoundResponse(response);
				return 0;
			}
			// The old file is removed before the new content is written, so until
			// FileUtil.writeFile finishes, no file exists at this path. The result of delete is
			// not checked.
			if(file.exists()){
				file.delete();
			}		
			else{
			    //mkdirs
				file.getParentFile().mkdirs();
			    
			}
			
			Map<String, String> queryStringMap = LocalSaveService.queryStringToMap(request);
			
			String format = queryStringMap.get("format");
			// Formatting is the default: a missing format or "1" formats the body, while any other
			// value, such as "0", stores it exactly as sent.
			if (format == null || "1".equals(format))
			{
				value=SaveService.getFormatValue(value);
			}
			
		    //write
			FileUtil.writeFile(path, value);
			
			
			response.getHeaders().add("Content-Type", "text/plain");
			response.send(200, "OK");
			
			return 0;
		}

	}
