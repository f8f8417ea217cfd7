package net.quamefen.httpserver;

public abstract class DWException {

	protected abstract String getMessage();
}
