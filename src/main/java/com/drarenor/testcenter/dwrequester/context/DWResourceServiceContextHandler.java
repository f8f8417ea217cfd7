/*
 * Dispatches JSON requests under /testcenter/rs/ to the log analyzer or the Redis query, according
 * to the rest of the path. Whatever they return is wrapped as {"response": result} in a status 200
 * plain-text reply. The path is lower-cased before matching, so DWLog/Analyze also matches. Any
 * other path still answers 200, and because Gson drops null map values, the reply is {}.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.drarenor.testcenter.dwrequester.analyzer.DWLogAnalyzer;
import com.drarenor.testcenter.dwrequester.util.DWRedisUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

public class DWResourceServiceContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(Request req, Response resp) throws Exception {
		try {
			String requestUri = req.getURI().toString().toLowerCase();
			
			// Removes the prefix wherever it appears, leaving e.g. dwredis/query for
			// /testcenter/rs/dwredis/query. A query string would remain attached and prevent a
			// match.
			String resourceUri = requestUri.replace("/testcenter/rs/", "");
			
			String value = super.getBodyAsString(req);
			
			Gson gson = new Gson();
			Map<String, Object> parameters = gson.fromJson(value, Map.class);
	
			Object result = null;
			
			if(resourceUri.equals("dwlog/analyze")) {
				result = this.analyze(parameters);
			}
			else if(resourceUri.equals("dwredis/query")) {
				result = this.redisQuery(parameters);
			}
	
			Map<String, Object> standardResult = new HashMap<>();
			standardResult.put("response", result);
			
			value = gson.toJson(standardResult);
			
			resp.getHeaders().add("Content-Type", "text/plain");
			resp.send(200, value);
	
			System.out.println("...處理完成, 回應結果...");
			
			return 0;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		}
	}
	
	private Object analyze(Map<String, Object> parameters) throws Exception {
		return DWLogAnalyzer.analyze(parameters);
	}
	
	private Object redisQuery(Map<String, Object> parameters) throws Exception {
		return DWRedisUtil.query(parameters);
	}
	
}
