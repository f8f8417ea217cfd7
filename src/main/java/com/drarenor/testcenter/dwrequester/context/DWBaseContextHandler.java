/*
 * Lets subclasses handle requests through one abstract hook that may throw any exception. It also
 * gives them helpers to read a request body and to send fixed plain-text 404 and 409 replies.
 * serve prints the stack trace of any failure from the hook and wraps it in an IOException, so the
 * server only ever sees I/O failures.
 */
package com.drarenor.testcenter.dwrequester.context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.freeutils.httpserver.HTTPServer.ContextHandler;
import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

public abstract class DWBaseContextHandler implements ContextHandler {
	
	protected abstract int DWContextHandler(Request req, Response resp) throws Exception;

	public int serve(Request req, Response resp) throws IOException {
		int result = 0;
		
		try {
			result = DWContextHandler(req, resp);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		}
		
		return result;
	}
	
	/**
	 * Copies the body in 1024-byte chunks until read returns -1, then decodes all bytes at once as
	 * UTF-8, so a character split across two chunks stays whole.
	 */
	protected String getBodyAsString(Request req) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		
		int length;
		while((length = req.getBody().read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		
		return result.toString(StandardCharsets.UTF_8.name());
	}
	
	protected void send404NotFoundResponse(Response resp) throws IOException {
		resp.getHeaders().add("Content-Type", "text/plain");
		resp.send(404, "File not found!!");		
	}
	
	protected void send409ConflictResponse(Response resp) throws IOException {
		resp.getHeaders().add("Content-Type", "text/plain");
		resp.send(409, "Conflict");		
	}
}
