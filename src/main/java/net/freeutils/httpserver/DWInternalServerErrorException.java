/*
 * Supplies a fixed internal-server-error text through the inherited getMessage hook.
 */
package net.freeutils.httpserver;

public class DWInternalServerErrorException extends DWException {

	public DWInternalServerErrorException() {
	}

	@Override
	protected String getMessage() {
		return "Internal server error";
	}
}
