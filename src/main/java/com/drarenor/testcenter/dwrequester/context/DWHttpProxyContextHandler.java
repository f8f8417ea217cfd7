/*
 * Relays an HTTP call, described by a JSON request body, to another server and returns that
 * server's status code and body. DWContextHandler parses the body into a map. invoke reads
 * httpMethod, url, headers and parameters from that map, builds the outgoing request, executes it
 * and copies the answer back. Each call builds and closes its own client from getHttpClient, so no
 * connections or cookies are shared between requests.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer.Request;
import net.freeutils.httpserver.HTTPServer.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class DWHttpProxyContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(Request req, Response resp) throws Exception {
		String value = super.getBodyAsString(req);
		
		Gson gson = new Gson();
		// Gson turns JSON objects into maps and lists, and every number into a Double, so a value
		// written as 5 later prints as 5.0 through toString.
		Map<String, Object> serviceInfo = gson.fromJson(value, Map.class);
		
		invoke(serviceInfo, resp);
		
		return 0;
	}

	private void invoke(Map<String, Object> serviceInfo, Response resp) throws Exception {
		CloseableHttpClient client = getHttpClient();
		
		// A missing httpMethod defaults to post. The lower-casing lets GET and get match, and any
		// unlisted method such as patch also falls back to post.
		String method = (String)serviceInfo.get("httpMethod");
		if(method == null) {
			method = "post";
		}
		method = method.toLowerCase();
		
		RequestBuilder builder;
		switch(method) {
		case "get":
			builder = RequestBuilder.get();
			break;
		case "post":
			builder = RequestBuilder.post();
			break;
		case "put":
			builder = RequestBuilder.put();
			break;
		case "delete":
			builder = RequestBuilder.delete();
			break;
		default:
			builder = RequestBuilder.post();
		}
			
		String url = (String)serviceInfo.get("url");
		// Each header and parameter entry is a map with name and value keys. A null list skips
		// that step.
		List<Map<String, Object>> parameters = (List<Map<String, Object>>)serviceInfo.get("parameters");
		List<Map<String, Object>> headers = (List<Map<String, Object>>)serviceInfo.get("headers");
		
		if(headers != null) {
			for(Map<String, Object> header : headers) {
				String value = (header.get("value") == null ? null : header.get("value").toString());
				builder.addHeader((String)header.get("name"), value);
			}
		}
		
		// For get, the parameters go into the URL's query string. For every other method they
		// become one flat JSON body with string values, e.g. [{name:a,value:1}] is sent as
		// {"a":"1.0"}. A repeated name keeps only its last value in the body.
		if(parameters != null) {
			if("get".equals(method)) {
				for(Map<String, Object> parameter : parameters) {
					String value = (parameter.get("value") == null ? null : parameter.get("value").toString());
					builder.addParameter((String)parameter.get("name"), value);
				}
			}
			else {
				Map<String, String> jsonMap = new HashMap<>();
				
				for(Map<String, Object> parameter : parameters) {
					String value = (parameter.get("value") == null ? null : parameter.get("value").toString());
					jsonMap.put((String)parameter.get("name"), value);
				}
				
				Gson gson = new Gson();
				String bodyJson = gson.toJson(jsonMap);
				builder.setEntity(new StringEntity(bodyJson, ContentType.APPLICATION_JSON));
			}
		}
		
		HttpUriRequest request = builder.setUri(url).build();
		// the client and its pooled connection are closed once the answer is read
		try (client; CloseableHttpResponse httpResponse = client.execute(request)) {
			String body = EntityUtils.toString(httpResponse.getEntity());
			
			resp.getHeaders().add("Content-Type", "text/plain");
			// The remote status code is passed through unchanged, but the reply is always labelled
			// text/plain, whatever content type the remote server sent.
			resp.send(httpResponse.getStatusLine().getStatusCode(), body);
		}
	}
	
	private static CloseableHttpClient getHttpClient() throws Exception {
		// trusts self-signed certificates and skips host name verification
		SSLContextBuilder builder = new SSLContextBuilder();
		builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
		SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(builder.build(), NoopHostnameVerifier.INSTANCE);

		// http client builder
		Registry<ConnectionSocketFactory> registry = RegistryBuilder
				.<ConnectionSocketFactory>create()
					.register("http", new PlainConnectionSocketFactory())
					.register("https", sslConnectionSocketFactory)
					.build();
		
		// The registry picks the socket factory by URL scheme: plain sockets for http, and the SSL
		// factory built above for https.
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
		// Caps the pool at 100 open connections in total.
		cm.setMaxTotal(100);
		
		return HttpClients.custom()
				.setSSLSocketFactory(sslConnectionSocketFactory)
				.setDefaultCookieStore(new BasicCookieStore())
				.setConnectionManager(cm)
				.build();
	}

}
