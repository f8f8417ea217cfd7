/*
 * Lets a subclass hook answer a request first, or pass it on to the server's directory-serving
 * handler. If the hook returns DW_CONTEXT_HANDLER_PASSED, the request falls through to plain file
 * serving from the given directory. Any other code, including 500 when the hook throws, is
 * returned as it is.
 */
package com.drarenor.testcenter.dwrequester.context;

import java.io.File;
import java.io.IOException;

import net.freeutils.httpserver.HTTPServer.FileContextHandler;
import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

public abstract class DWBaseFileContextHandler extends FileContextHandler {
	protected static final int DW_CONTEXT_HANDLER_PASSED = 0;
	protected static final int DW_CONTEXT_HANDLER_SUCCESS = 200;
	protected static final int DW_CONTEXT_HANDLER_FAILED = 500;
	
	protected abstract int DWFileContextHandler(Request req, Response resp) throws Exception;
	
	public DWBaseFileContextHandler(File dir, String context) throws IOException {
		super(dir);
	}

	public int serve(Request req, Response resp) throws IOException {
		int result = 0;
		
		try {
			result = DWFileContextHandler(req, resp);
		}
		catch(Exception ex) {
			result = DW_CONTEXT_HANDLER_FAILED;
			ex.printStackTrace();
		}
		
		// A hook that has already sent a reply must return a nonzero code, or the file handler
		// would respond to the same request again.
		if(result == DW_CONTEXT_HANDLER_PASSED) {
			return super.serve(req, resp);
		}
		else {
			return result;
		}
	}

}
