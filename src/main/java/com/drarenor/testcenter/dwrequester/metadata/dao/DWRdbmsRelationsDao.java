/*
 * Reads and writes rows of dw_rdbms_relations. get fetches the relations whose primary_table_no
 * matches any of the given names. generateSQL builds an INSERT, or an UPDATE matched on a row's
 * old four-column key, with values quoted as literals and an empty type stored as SQL null.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRdbmsRelationsDao {

    /**
     * One placeholder is added per name, joined by OR, e.g. ["a", "b"] gives (primary_table_no = ?
     * OR primary_table_no = ? ). An empty list leaves empty parentheses in the WHERE clause.
     */
    public static List<Map<String, Object>> get(List<String> tableNames) throws SQLException {
        List<String> params = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append("select primary_table_no, primary_table_pk, reference_table_no, reference_table_pk, `type`" +
                " from dw_rdbms_relations" +
                " where 1=1" +
                " and (");

        boolean firstLoop = true;
        for (String tableName : tableNames) {
            if (firstLoop) {
                sql.append("primary_table_no = ? ");
                firstLoop = false;
            }
            else {
                sql.append("OR primary_table_no = ? ");
            }
            params.add(tableName);
        }

        sql.append(")");

        return CommonDao.select(sql.toString(), params.toArray());
    }

    public static String generateSQL(Map<String, Object> dwRdbmsRelations) {
        return generateSQL(dwRdbmsRelations, null);
    }

    /**
     * A non-null oldPk selects an UPDATE that sets all five columns. A null oldPk selects an
     * INSERT. oldPk must hold four entries in the order primary_table_no, primary_table_pk,
     * reference_table_no, reference_table_pk.
     */
    public static String generateSQL(Map<String, Object> dwRdbmsRelations, List<String> oldPk) {
        StringBuilder result = new StringBuilder();

        if (oldPk != null) {
            result.append("update dw_rdbms_relations set");
            result.append(" primary_table_no = " + quote(dwRdbmsRelations.get("primary_table_no")));
            result.append(", primary_table_pk = " + quote(dwRdbmsRelations.get("primary_table_pk")));
            result.append(", reference_table_no = " + quote(dwRdbmsRelations.get("reference_table_no")));
            result.append(", reference_table_pk = " + quote(dwRdbmsRelations.get("reference_table_pk")));

            if (StringUtil.isEmpty(dwRdbmsRelations.get("type"))) {
                result.append(", type = null");
            } else {
                result.append(", type = " + quote(dwRdbmsRelations.get("type")));
            }
            // The WHERE uses the old key because the SET may change those very columns; matching
            // on the new values would miss the row being edited.
            result.append(" where primary_table_no = " + quote(oldPk.get(0)));
            result.append(" and primary_table_pk = " + quote(oldPk.get(1)));
            result.append(" and reference_table_no = " + quote(oldPk.get(2)));
            result.append(" and reference_table_pk = " + quote(oldPk.get(3)));
            result.append(";");
        }
        else {
            result.append("insert into dw_rdbms_relations (primary_table_no, primary_table_pk, reference_table_no, reference_table_pk, type) values(");

            result.append(quote(dwRdbmsRelations.get("primary_table_no")));
            result.append(", " + quote(dwRdbmsRelations.get("primary_table_pk")));
            result.append(", " + quote(dwRdbmsRelations.get("reference_table_no")));
            result.append(", " + quote(dwRdbmsRelations.get("reference_table_pk")));
            if (StringUtil.isEmpty(dwRdbmsRelations.get("type"))) {
                result.append(",  null");
            } else {
                result.append(", " + quote(dwRdbmsRelations.get("type")));
            }
            result.append(");");
        }

        return result.toString();
    }

    /**
     * Same escaping as in DWRdbmsFieldsDao: null becomes 'null', and backslashes and single quotes
     * are doubled inside single quotes.
     */
    private static String quote(Object value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
