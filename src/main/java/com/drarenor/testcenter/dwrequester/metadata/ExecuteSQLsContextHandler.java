/*
 * Runs SQL text posted as a JSON string through CommonDao.execute, on whatever connection
 * CommonDao currently holds. It answers with a JSON success flag and message. Any exception raised
 * while executing is caught and its stack trace returned in the message, still with status 200.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;
import com.drarenor.testcenter.dwrequester.util.ExceptionUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

/**
 * 執行SQL
 */

public class ExecuteSQLsContextHandler extends DWBaseContextHandler {
    Gson gson = new Gson();

    @Override
    protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
        String requestBody = super.getBodyAsString(request);
        // The body is read as a JSON string value, for example "\"update t set a = 1\"".
        String sqls = gson.fromJson(requestBody, String.class);
        Map<String, Object> result = new HashMap<>();
        try {
            // When StringUtil.isEmpty reports the text empty, nothing runs, yet success is still
            // reported.
            if (!StringUtil.isEmpty(sqls))
                CommonDao.execute(sqls);
            result.put("success", true);
            result.put("message", "成功!");
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", "失敗!\n錯誤訊息:\n" + ExceptionUtil.getStackTrace(e));
        }
        response.send(200, gson.toJson(result));
        return 0;
    }
}
