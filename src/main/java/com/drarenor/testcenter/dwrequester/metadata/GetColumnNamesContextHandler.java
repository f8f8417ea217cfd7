/*
 * Returns the column names of one table as JSON. The body names the table, CommonDao reads its
 * columns from database metadata, and the reply lists them with an empty entry first.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class GetColumnNamesContextHandler extends DWBaseContextHandler {

    Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    protected int DWContextHandler(HTTPServer.Request req, HTTPServer.Response resp) throws Exception {

        String requestBody = super.getBodyAsString(req);
        // The body must be a quoted JSON string, not an object; a body such as {"table": ...}
        // fails to parse.
        String tableName = gson.fromJson(requestBody, String.class);

        Map<String, Object> result = new HashMap<String, Object>();

        List<String> columnNames = CommonDao.getColumnNames(tableName);
        // An empty name is inserted at index 0, so the list always has at least one entry, e.g.
        // [id, name] becomes ["", id, name].
        columnNames.add(0, "");

        //contain column names in response body
        result.put("success", true);
        result.put("message", "成功");
        result.put("column_names", columnNames);

        resp.send(200, gson.toJson(result));

        return 0;
    }
}
