/*
 * Supplies the 404 page HTML, read from a path relative to the working directory, as its message.
 */
package net.freeutils.httpserver;

import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

public class DWNotFoundException extends DWException{

	@Override
	protected String getMessage() {
		// Stays null if reading throws, so the caller then receives null.
		String html = null;
		try {
			html = LocalResourceUtil.getOuterFileAsString("./WebContent/views/dwrequester/html/systempage/404.html");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}
}
