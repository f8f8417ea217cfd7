/*
 * Reads and writes rows of dw_rdbms_fields. get loads one table's field rows through
 * CommonDao.select, and the generateSQL overloads build UPDATE, INSERT or DELETE text from a row
 * map with every value inlined as a literal. Text goes through quote, and five optional columns
 * become SQL null when StringUtil.isEmpty reports them empty. The statements are only returned,
 * never run here.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRdbmsFieldsDao {

    /**
     * Rows come back ordered by seq ascending, keyed by lowercase column names as CommonDao.select
     * produces them.
     */
    public static List<Map<String, Object>> get(String tableName) throws SQLException {
        List<String> params = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append("select table_name, seq, field_name, is_key, field_type, status_code, field_display_name, scale, default_value, nullable, is_version, size, is_auto_increment" +
                " from dw_rdbms_fields" +
                " where table_name = ?" +
                " order by seq asc");

        params.add(tableName);

        return CommonDao.select(sql.toString(), params.toArray());
    }

    /**
     * This overload always takes the INSERT branch, because both names are null.
     */
    public static String generateSQL(Map<String, Object> dwRdbmsFields) {
        return generateSQL(dwRdbmsFields, null, null);
    }

    /**
     * Only when tableName and fieldName are both non-null does this build an UPDATE of the row
     * matching them; otherwise it builds an INSERT that takes table_name and field_name from the
     * map. Each statement ends with a semicolon, so the results can be concatenated into a script
     * for CommonDao.execute.
     */
    public static String generateSQL(Map<String, Object> dwRdbmsFields, String tableName, String fieldName) {

        StringBuilder result = new StringBuilder();

        if (tableName != null && fieldName != null) {
            result.append("update dw_rdbms_fields set");
            // seq is appended unquoted, so it must print as a number. A Double prints as e.g. 3.0,
            // and a null prints as the bare SQL null.
            result.append(" seq = " + dwRdbmsFields.get("seq"));
            // Columns without an isEmpty check, such as is_key, status_code, nullable, is_version
            // and is_auto_increment, are always quoted. A missing value among them therefore
            // becomes the text 'null'.
            result.append(", is_key = " + quote(dwRdbmsFields.get("is_key")));

            if (StringUtil.isEmpty(dwRdbmsFields.get("field_type"))) {
                result.append(", field_type = null");
            } else {
                result.append(", field_type = " + quote(dwRdbmsFields.get("field_type")));
            }

            result.append(", status_code = " + quote(dwRdbmsFields.get("status_code")));

            if (StringUtil.isEmpty(dwRdbmsFields.get("field_display_name"))) {
                result.append(", field_display_name = null");
            } else {
                result.append(", field_display_name = " + quote(dwRdbmsFields.get("field_display_name")));
            }

            // Numeric values such as scale and size are still written as quoted string literals,
            // e.g. 2 becomes '2'.
            if (StringUtil.isEmpty(dwRdbmsFields.get("scale"))) {
                result.append(", scale = null");
            } else {
                result.append(", scale = " + quote(dwRdbmsFields.get("scale")));
            }

            if (StringUtil.isEmpty(dwRdbmsFields.get("default_value"))) {
                result.append(", default_value = null");
            } else {
                result.append(", default_value = " + quote(dwRdbmsFields.get("default_value")));
            }

            result.append(", nullable = " + quote(dwRdbmsFields.get("nullable")));
            result.append(", is_version = " + quote(dwRdbmsFields.get("is_version")));

            if (StringUtil.isEmpty(dwRdbmsFields.get("size"))) {
                result.append(", size = null");
            } else {
                result.append(", size = " + quote(dwRdbmsFields.get("size")));
            }

            result.append(", is_auto_increment = " + quote(dwRdbmsFields.get("is_auto_increment")));
            result.append(" where table_name = " + quote(tableName));
            result.append(" and field_name = " + quote(fieldName));
            result.append(";");
        }
        else {
            // The column list and the appended values follow the same order, so adding or moving a
            // column means changing both.
            result.append("insert into dw_rdbms_fields (table_name, seq, field_name, is_key, field_type, status_code, field_display_name, scale, default_value, nullable, is_version, size, is_auto_increment)" +
                    " values(");

            result.append(quote(dwRdbmsFields.get("table_name")));
            result.append(", " + dwRdbmsFields.get("seq"));
            result.append(", " + quote(dwRdbmsFields.get("field_name")));
            result.append(", " + quote(dwRdbmsFields.get("is_key")));

            if (StringUtil.isEmpty(dwRdbmsFields.get("field_type"))) {
                result.append(", null");
            } else {
                result.append(", " + quote(dwRdbmsFields.get("field_type")));
            }

            result.append(", " + quote(dwRdbmsFields.get("status_code")));

            if (StringUtil.isEmpty(dwRdbmsFields.get("field_display_name"))) {
                result.append(", null");
            } else {
                result.append(", " + quote(dwRdbmsFields.get("field_display_name")));
            }

            if (StringUtil.isEmpty(dwRdbmsFields.get("scale"))) {
                result.append(", null");
            } else {
                result.append(", " + quote(dwRdbmsFields.get("scale")));
            }

            if (StringUtil.isEmpty(dwRdbmsFields.get("default_value"))) {
                result.append(", null");
            } else {
                result.append(", " + quote(dwRdbmsFields.get("default_value")));
            }

            result.append(", " + quote(dwRdbmsFields.get("nullable")));
            result.append(", " + quote(dwRdbmsFields.get("is_version")));

            if (StringUtil.isEmpty(dwRdbmsFields.get("size"))) {
                result.append(", null");
            } else {
                result.append(", " + quote(dwRdbmsFields.get("size")));
            }

            result.append(", " + quote(dwRdbmsFields.get("is_auto_increment")));
            result.append(");");
        }

        return result.toString();
    }

    /**
     * String.valueOf turns null into "null". Backslashes and single quotes are each doubled inside
     * single quotes, e.g. it's becomes 'it''s' and a\b becomes 'a\\b'.
     */
    private static String quote(Object value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Builds a DELETE of the one row matching both names, with each name passed through quote.
     */
    public static String generateSQL(String tableName, String fieldName) {

        StringBuilder result = new StringBuilder();

        result.append("delete from dw_rdbms_fields");
        result.append(" where table_name = " + quote(tableName));
        result.append(" and field_name = " + quote(fieldName));
        result.append(";");

        return result.toString();
    }
}
