/*
 * Reads the listening port from a properties file, binds each handler to a URL path and HTTP
 * method on one virtual host, and then starts the console. The server is not started in main. It
 * is held in static state, and serverStart and serverStop act on it, so they are meant to run only
 * after main has registered every context. getPort returns the same configured value.
 */
package com.drarenor.testcenter.dwrequester;

import com.drarenor.testcenter.dwrequester.context.DWHttpProxyContextHandler;
import com.drarenor.testcenter.dwrequester.context.DWRequsterIndexContextHandler;
import com.drarenor.testcenter.dwrequester.context.DWRequsterViewContextHandler;
import com.drarenor.testcenter.dwrequester.context.DWRequsterWebResourceFileContextHandler;
import com.drarenor.testcenter.dwrequester.context.DWResourceServiceContextHandler;
import com.drarenor.testcenter.dwrequester.context.config.ConfigGetContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.ListSaveDataGetContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SaveDeleteContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SaveGetContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SavePostContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SavePutContextHandler;
import com.drarenor.testcenter.dwrequester.gui.DWRequesterConsole;
import com.drarenor.testcenter.dwrequester.metadata.ConnectionDataBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.ExecuteSQLsContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.GenerateMetadataContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.GenerateSQLsContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.GetColumnNamesContextHandler;

import java.io.FileInputStream;
import java.util.Properties;

import net.freeutils.httpserver.HTTPServer;

public class DWRequesterServer {
	/**
	 * Kept as a string. It stays "1234" until main has read the config, so getPort returns that
	 * default if it is called earlier.
	 */
	private static String port = "1234";
	/**
	 * One shared instance, created when the class loads. main configures it and the static start
	 * and stop methods act on it.
	 */
	private static HTTPServer server = new HTTPServer();
	public static final String PATH_CONFIG_PROPERTIES = "./config/config.properties"; 

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		// Try-with-resources closes the stream. A missing or unreadable file throws out of main
		// before any context is registered.
		try (FileInputStream in = new FileInputStream(PATH_CONFIG_PROPERTIES)) {
			properties.load(in);
		}
		// Falls back to "1234" when the key is absent. A value that is not an integer makes
		// Integer.valueOf below throw NumberFormatException.
		port = properties.getProperty("port", "1234");

		// create an HTTP server listening on the given port
		server.setPort(Integer.valueOf(port));

		// get the virtual host
		HTTPServer.VirtualHost host = server.getVirtualHost(null);

		// create context for POST Save
		host.addContext("/testcenter/dwrequester/service/save", new SavePostContextHandler(), "POST");

		// create context for GET Save
		host.addContext("/testcenter/dwrequester/service/save", new SaveGetContextHandler(), "GET");

		// create context for DELETE Save
		host.addContext("/testcenter/dwrequester/service/save", new SaveDeleteContextHandler(), "DELETE");

		// create context for PUT Save
		host.addContext("/testcenter/dwrequester/service/save", new SavePutContextHandler(), "PUT");

		// create context for LIST Save
		host.addContext("/testcenter/dwrequester/service/save/list", new ListSaveDataGetContextHandler(), "GET");

		// create context for Config
		host.addContext("/testcenter/dwrequester/service/config", new ConfigGetContextHandler(), "GET");

		// create view context for dwrequestor
		host.addContext("/testcenter/views/dwrequester", new DWRequsterWebResourceFileContextHandler());

		host.addContext("/testcenter/dwrequester/view", new DWRequsterViewContextHandler(), "GET");

		host.addContext("/testcenter", new DWRequsterIndexContextHandler(), "GET");

		host.addContext("/testcenter/rs", new DWResourceServiceContextHandler(), "POST");

		host.addContext("/testcenter/proxy", new DWHttpProxyContextHandler(), "POST");
		
		// All five metadata endpoints below accept only POST.
		host.addContext("/testcenter/dwrequester/service/metadata/connectDatabase",
				new ConnectionDataBaseContextHandler(), "POST");
		
		host.addContext("/testcenter/dwrequester/service/metadata/generateMetadata",
				new GenerateMetadataContextHandler(), "POST");
		
		host.addContext("/testcenter/dwrequester/service/metadata/getColumnNames",
				new GetColumnNamesContextHandler(), "POST");
		
		host.addContext("/testcenter/dwrequester/service/metadata/generateSQLs",
				new GenerateSQLsContextHandler(), "POST");
		
		host.addContext("/testcenter/dwrequester/service/metadata/executeSQLs",
				new ExecuteSQLsContextHandler(), "POST");

		// allow generation of directory listings, if requested
		host.setAllowGeneratedIndex(true);

		// add the virtual host to the server
		server.addVirtualHost(host);

		// Runs only after every context is registered and the host is added. The server itself is
		// still not listening at this point.
		new DWRequesterConsole().initial();
	}

	public static String getPort() {
		return port;
	}

	public static void serverStart() throws Exception {
		server.start();
	}

	public static void serverStop() throws Exception {
		server.stop();
	}
}
