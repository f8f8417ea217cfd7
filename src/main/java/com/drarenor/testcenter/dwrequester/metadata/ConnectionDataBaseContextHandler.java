/*
 * Tests a MySQL connection from a JSON body carrying url, schema, id and password, and on success
 * returns the schema's table names. The values are joined into a JDBC URL and handed to
 * CommonDao.setConnection, which must succeed before CommonDao.getTableNames is asked for the
 * list. An SQLException from either step is reported in the JSON body with status 200, carrying
 * success false and the stack trace.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.drarenor.testcenter.dwrequester.util.ExceptionUtil;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

/**
 * 測試DB連線
 */
public class ConnectionDataBaseContextHandler extends DWBaseContextHandler {
    Gson gson = new Gson();

    @Override
    protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
        String requestBody = super.getBodyAsString(request);
        Map<String, String> connectionDatabaseInfo = gson.fromJson(requestBody, Map.class);
        Map<String, Object> result = new HashMap<>();
        String url = connectionDatabaseInfo.get("url");
        String schema = connectionDatabaseInfo.get("schema");
        String id = connectionDatabaseInfo.get("id");
        String password = connectionDatabaseInfo.get("password");
        String dbConnectionUrl = "jdbc:mysql://" + url + "/" + schema + "?connectTimeout=5000";
        try {
            CommonDao.setConnection(dbConnectionUrl, schema, id, password);

            List<String> tableNames = CommonDao.getTableNames();
            result.put("success", true);
            result.put("message", "連線成功");
            result.put("tableNames", tableNames);
        }catch (SQLException e) {
            result.put("success", false);
            result.put("message", "連線失敗!\n錯誤訊息:\n"+ ExceptionUtil.getStackTrace(e));
        }
        response.send(200, gson.toJson(result));
        return 0;
    }
}
