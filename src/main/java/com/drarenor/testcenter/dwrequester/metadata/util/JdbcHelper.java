/*
 * Runs a parameterized SQL query and returns either the live driver ResultSet or an in-memory copy
 * made before the connection closes.
 */
package com.drarenor.testcenter.dwrequester.metadata.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class JdbcHelper {

    /**
     * 執行查詢, params 依序帶入 sql 的 ? 參數.
     * closeConnection 為 true 時, 結果先緩存後關閉連線; 為 false 時由呼叫端關閉連線.
     */
    public static ResultSet executeQuery(Connection connection, String sql, List<String> params, boolean closeConnection) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            // JDBC indexes start at 1, so params.get(0) fills the first ?, and every value is
            // bound as a string.
            statement.setString(i + 1, params.get(i));
        }

        ResultSet rs = statement.executeQuery();
        if (!closeConnection)
            return rs;

        CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
        // Copying the rows first keeps them readable after close() below.
        cached.populate(rs);
        connection.close();
        return cached;
    }
}
