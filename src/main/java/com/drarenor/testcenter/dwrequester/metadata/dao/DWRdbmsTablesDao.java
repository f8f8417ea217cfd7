/*
 * Reads rows of the dw_rdbms_tables metadata table for a set of table names, and renders one row
 * map as a literal SQL insert or update statement. get builds a parameterized select and hands it
 * with its values to CommonDao.select. The generateSQL pair instead writes the values into the
 * text through quote, so its output is a script line and not a prepared statement. The choice
 * between insert and update rests only on whether a target table name is passed.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRdbmsTablesDao {

  /**
   * Each name adds one "table_name = ?" term inside a single parenthesized group, and its value
   * goes into param in the same order, so placeholder i binds to the i-th name; for ["a","b"] the
   * tail reads " and (table_name = ? OR table_name = ? )" with params {"a","b"}.
   */
  public static List<Map<String, Object>> get(List<String> tableNames) throws SQLException {
    List<String> param = new ArrayList();
    StringBuilder sql = new StringBuilder();
    sql.append("select table_name"
        + ", table_display_name"
        + ", table_description"
        + ", delete_constraint"
        + ", hint_field"
        + " from dw_rdbms_tables where 1=1");

    // firstLoop keeps the OR off the first term, so the group never starts with a dangling
    // operator.
    boolean firstLoop = true;
    sql.append(" and (");
    for (String tableName : tableNames) {
      if (firstLoop) {
        sql.append("table_name = ? ");
        firstLoop = false;
      } else {
        sql.append("OR table_name = ? ");
      }
      param.add(tableName);
    }

    sql.append(")");
    return CommonDao.select(sql.toString(), param.toArray());
  }

  /**
   * Passing no target name sends the two-argument form down the insert branch.
   */
  public static String generateSQL(Map<String, Object> dwRdbmsTables) {
    return generateSQL(dwRdbmsTables, null);
  }

  /**
   * A non-null tableName yields an update keyed by that name, which leaves table_name itself
   * unchanged; null yields an insert that takes table_name from the map. Display name, description
   * and hint become SQL null when StringUtil.isEmpty holds for them, but delete_constraint is
   * always quoted, so an absent value is written as the text 'null' through String.valueOf.
   */
  public static String generateSQL(Map<String, Object> dwRdbmsTables, String tableName) {
    StringBuilder result = new StringBuilder();
    if (tableName != null) {
      result.append("update dw_rdbms_tables set");
      if (StringUtil.isEmpty(dwRdbmsTables.get("table_display_name"))) {
        result.append(" table_display_name = null");
      } else {
        result.append(" table_display_name = " + quote(dwRdbmsTables.get("table_display_name")));
      }
      if (StringUtil.isEmpty(dwRdbmsTables.get("table_description"))) {
        result.append(", table_description = null");
      } else {
        result.append(", table_description = " + quote(dwRdbmsTables.get("table_description")));
      }
      result.append(", delete_constraint = " + quote(dwRdbmsTables.get("delete_constraint")));
      if (StringUtil.isEmpty(dwRdbmsTables.get("hint_field"))) {
        result.append(", hint_field = null");
      } else {
        result.append(", hint_field = " + quote(dwRdbmsTables.get("hint_field")));
      }
      result.append(" where table_name = " + quote(tableName));
      result.append(";");
    } else {
      result.append("insert into dw_rdbms_tables"
          + " ("
          + "table_name"
          + ", table_display_name"
          + ", table_description"
          + ", delete_constraint"
          + ", hint_field"
          + ") values(");
      result.append(quote(dwRdbmsTables.get("table_name")));
      if (StringUtil.isEmpty(dwRdbmsTables.get("table_display_name"))) {
        result.append(", null");
      } else {
        result.append(", " + quote(dwRdbmsTables.get("table_display_name")));
      }
      if (StringUtil.isEmpty(dwRdbmsTables.get("table_description"))) {
        result.append(", null");
      } else {
        result.append(", " + quote(dwRdbmsTables.get("table_description")));
      }
      result.append(", " + quote(dwRdbmsTables.get("delete_constraint")));
      if (StringUtil.isEmpty(dwRdbmsTables.get("hint_field"))) {
        result.append(", null");
      } else {
        result.append(", " + quote(dwRdbmsTables.get("hint_field")));
      }
      result.append(");");
    }
    return result.toString();
  }

  /**
   * Doubles each backslash and each single quote, then wraps the text in single quotes, so it's\x
   * becomes 'it''s\\x' and a null value becomes 'null'.
   */
  private static String quote(Object value) {
    return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
  }


}
