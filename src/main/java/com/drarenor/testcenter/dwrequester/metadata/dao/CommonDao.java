/*
 * Static JDBC helpers that share one set of connection settings stored by setConnection, which
 * must run before any other method can connect. Every method opens a new DriverManager connection
 * and closes it before returning. The metadata readers list tables and columns, select runs a
 * parameterized query into row maps with lowercase keys, and execute runs a statement script as
 * one transaction. getTableComment reads a table comment from information_schema and returns an
 * empty string instead of failing.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.JdbcHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;

public class CommonDao {

    /**
     * These static settings are shared by every caller in the process; a later setConnection call
     * replaces them for all callers.
     */
    private static String dbConnectionUrl = null;
    private static String schema = null;
    private static String id = null;
    private static String password = null;

    public static void setConnection(String dbConnectionUrl, String schema, String id, String password) {
        CommonDao.dbConnectionUrl = dbConnectionUrl;
        CommonDao.schema = schema;
        CommonDao.id = id;
        CommonDao.password = password;
    }

    /**
     * The "%" pattern matches every name, and a null type list applies no type filter, so every
     * object the driver reports for the schema is returned.
     */
    public static List<String> getTableNames() throws SQLException {
        List<String> tableNames = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();
            ResultSet rs = databaseMetadata.getTables(null, schema, "%", null);
            while (rs.next()) {
                tableNames.add(rs.getString("TABLE_NAME"));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }

        return tableNames;
    }

    /**
     * Parameters bind by position, params[0] to the first placeholder, and params must not be
     * null. Each row becomes a map of raw JDBC values keyed by lowercased column name. Two columns
     * whose names differ only in case therefore share one key, and the later column wins.
     */
    public static List<Map<String, Object>> select(String sql, Object[] params) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Map<String, Object> rsWithMap = new HashMap<>();
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int count = resultSetMetaData.getColumnCount();
                for (int i = 1; i <= count; i++) {
                    String fieldName = resultSetMetaData.getColumnName(i);
                    Object value = rs.getObject(i);
                    // Lowercasing lets callers such as the DWRdbms DAOs read keys like "seq"
                    // whatever case the driver reports.
                    rsWithMap.put(fieldName.toLowerCase(), value);
                }
                result.add(rsWithMap);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }

        return result;
    }

    /**
     * Primary key names are collected first so that each column read afterwards can be flagged by
     * a simple contains check.
     */
    public static List<ColumnsDO> getColumns(String tableName) throws SQLException {
        List<ColumnsDO> columns = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();

            ResultSet rsPk = databaseMetadata.getPrimaryKeys(null, schema, tableName);
            List<String> pkColumns = new ArrayList<>();
            while (rsPk.next()) {
                pkColumns.add(rsPk.getString("COLUMN_NAME"));
            }

            ResultSet rs = databaseMetadata.getColumns(null, schema, tableName, null);
            while (rs.next()) {
                ColumnsDO column = new ColumnsDO();

                String columnName = rs.getString("COLUMN_NAME");
                column.setColumnName(columnName);

                column.setOrdinalPosition(rs.getInt("ORDINAL_POSITION"));

                String columnDef = rs.getString("COLUMN_DEF");

                String typeName = rs.getString("TYPE_NAME");
                // 类型 INT UNSIGNED 转为 INT
                if (typeName.toLowerCase().startsWith("int") && typeName.toLowerCase().equals("int unsigned")) {
                    typeName = typeName.substring(0, 3);
                }
                column.setTypeName(typeName);

                // A bit default such as b'1' loses its b' prefix and trailing quote and becomes 1.
                // The next check then finds no quotes and leaves it alone.
                if (typeName.toLowerCase().equals("bit") && columnDef != null && columnDef.startsWith("b'") && columnDef.endsWith("'")) {
                    columnDef = columnDef.substring(2, columnDef.length() -1);
                }
                // Quoted text defaults lose their outer quotes, e.g. 'abc' becomes abc; a null
                // default stays null.
                if (columnDef != null && columnDef.startsWith("'") && columnDef.endsWith("'")) {
                    columnDef = columnDef.substring(1, columnDef.length() -1);
                }
                column.setColumnDefault(columnDef);

                // A null is_autoincrement value would throw here; otherwise any case of "yes" sets
                // the flag.
                String isAutoincrement = rs.getString("is_autoincrement");
                if (isAutoincrement.equalsIgnoreCase("yes"))
                    column.setAutoIncrement(true);
                else
                    column.setAutoIncrement(false);

                // Nullable
                String isNullable = rs.getString("IS_NULLABLE");
                // A value other than yes or no, such as an empty string, leaves nullable at
                // whatever ColumnsDO holds by default.
                if (isNullable.toLowerCase().equals("yes")) column.setNullable(true);
                if (isNullable.toLowerCase().equals("no")) column.setNullable(false);

                // Size
                if (typeName.toLowerCase().equals("bigint")) {
                    // The size stored for bigint is one more than the driver's COLUMN_SIZE, e.g.
                    // 19 becomes 20.
                    column.setColumnSize(rs.getInt("COLUMN_SIZE") + 1);
                }
                else {
                    column.setColumnSize(rs.getInt("COLUMN_SIZE"));
                }

                // getInt returns 0 when DECIMAL_DIGITS is SQL NULL, as it is for non-numeric
                // types.
                column.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));

                if (pkColumns.contains(columnName))
                    column.setPrimaryKey(true);
                else
                    column.setPrimaryKey(false);

                column.setRemarks(rs.getString("REMARKS"));

                columns.add(column);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }

        return columns;
    }

    /**
     * Names come in the driver's metadata order, and an unknown table yields an empty list rather
     * than an error.
     */
    public static List<String> getColumnNames(String tableName) throws SQLException {
        List<String> columnNames = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();

            ResultSet rs = databaseMetadata.getColumns(null, schema, tableName, null);
            while (rs.next()) {
                columnNames.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }

        return columnNames;
    }

    /**
     * The script is split by JSqlParser, and each parsed statement is rendered back to text and
     * added to one batch. With autocommit off, the batch is committed together. Any failure,
     * including a parse error before anything runs, rolls back, restores autocommit and rethrows.
     * The try-with-resources blocks close the statement and the connection.
     */
    public static void execute(String sqls) throws Exception {
        try (Connection con = DriverManager.getConnection(dbConnectionUrl, id, password)) {
            con.setAutoCommit(false);

            try (Statement st = con.createStatement()) {
                List<net.sf.jsqlparser.statement.Statement> sqlStatements = CCJSqlParserUtil.parseStatements(sqls).getStatements();
                for (net.sf.jsqlparser.statement.Statement sqlStatement : sqlStatements) {
                    st.addBatch(sqlStatement.toString());
                }

                st.executeBatch();
                con.commit();
            }
            catch (Exception e) {
                con.rollback();
                con.setAutoCommit(true);
                throw e;
            }
        }
    }

    /**
     * The query uses information_schema.TABLES, filtered by the configured schema and the table
     * name. The loop keeps the last row read, so no matching row returns "".
     */
    public static String getTableComment(String tableName) throws SQLException {
        String result = "";
        Connection connection = null;

        String sql = " SELECT TABLE_COMMENT FROM information_schema.TABLES  WHERE table_schema = ? AND TABLE_NAME = ? ";

        List<String> params = new ArrayList<>();
        params.add(schema);
        params.add(tableName);

        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            ResultSet rs = JdbcHelper.executeQuery(connection, sql, params, false);

            while (rs.next()) {
                result = rs.getString("TABLE_COMMENT");
            }
        } catch (SQLException e) {
            // A SQLException is swallowed and the value read so far, normally "", is returned; the
            // finally block still closes the connection.
            return result;
        } finally {
            if (connection != null)
                connection.close();
        }

        return result;
    }
}
