/*
 * Abstract base whose subclasses each supply their message text through getMessage.
 */
package net.freeutils.httpserver;

public abstract class DWException {

	protected abstract String getMessage();
}
