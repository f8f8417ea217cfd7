package com.drarenor.testcenter.dwrequester.service;

import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class LocalSaveService {

  /**
   * the query-string parameters of the request, such as ?format=0 or ?extensionQuery=1.
   */
  public static Map<String, String> queryStringToMap(HTTPServer.Request request) {
    return HTTPServer.toMap(HTTPServer.parseParamsList(request.getURI().getRawQuery()));
  }
}
