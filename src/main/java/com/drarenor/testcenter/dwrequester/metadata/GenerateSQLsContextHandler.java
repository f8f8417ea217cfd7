/*
 * Turns a JSON request holding three lists of edited metadata rows (relations, tables and fields)
 * into one block of SQL text and sends it back without running it. The body is parsed into a map,
 * and each list goes to its own generator. Each generator walks the rows, keeps only the selected
 * ones, and picks an update, insert or (for fields only) delete statement from the row's
 * data_row_state. The handler joins the three results in the order relations, tables, fields and
 * replies with a JSON object holding success, message and sqls.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsFieldsDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsRelationsDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsTablesDao;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class GenerateSQLsContextHandler extends DWBaseContextHandler {

    /**
     * serializeNulls makes null values in the reply map appear as JSON null instead of being
     * dropped.
     */
    Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    protected int DWContextHandler(HTTPServer.Request req, HTTPServer.Response resp) throws Exception {

        String requestBody = super.getBodyAsString(req);
        // Parsing into a raw Map gives nested Maps for objects, Lists for arrays, Boolean for
        // booleans and Double for every number, which is what the casts below depend on. A missing
        // list key yields null, and the generator's loop then throws NullPointerException.
        Map<String, Object> data = gson.fromJson(requestBody, Map.class);
        StringBuilder sqls = new StringBuilder();

        // dw_rdbms_relations
        List<Map<String, Object>> dwRdbmsRelations = (List<Map<String, Object>>) data.get("dw_rdbms_relations");
        String sqlsInDwRdbmsRelations = generateDWRdbmsRelationsSQL(dwRdbmsRelations);

        // dw_rdbms_tables
        List<Map<String, Object>> dwRdbmsTables = (List<Map<String, Object>>) data.get("dw_rdbms_tables");
        String sqlsInDwRdbmsTables = generateDWRdbmsTablesSQL(dwRdbmsTables);

        // dw_rdbms_fields
        List<Map<String, Object>> dwRdbmsFields = (List<Map<String, Object>>) data.get("dw_rdbms_fields");
        String sqlsInDwRdbmsFields = generateDWRdbmsFieldsSQL(dwRdbmsFields);

        // merge all sql
        sqls.append(sqlsInDwRdbmsRelations);
        sqls.append(sqlsInDwRdbmsTables);
        sqls.append(sqlsInDwRdbmsFields);

        //contain generated sqls in response body
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);
        result.put("message", "成功");
        result.put("sqls", sqls.toString());

        // The reply is 200 only when every generator finished; an exception thrown earlier
        // propagates out of this method and no reply is sent here.
        resp.send(200, gson.toJson(result));

        return 0;
    }

    /**
     * Modified rows produce an UPDATE keyed on the row's four old_* values, and new rows produce
     * an INSERT. Any other state leaves sql empty, so nothing is appended. Each kept statement is
     * followed by CRLF.
     */
    private String generateDWRdbmsRelationsSQL(List<Map<String, Object>> dwRdbmsRelations) throws Exception {
        StringBuilder sqls = new StringBuilder();

        for (Map<String, Object> dwRdbmsRelation : dwRdbmsRelations) {
            // The unboxing cast throws if selected is missing or is not a JSON boolean.
            boolean selected = (boolean) dwRdbmsRelation.get("selected");
            if (selected) {
                String sql = "";
                String dataRowState = dwRdbmsRelation.get("data_row_state").toString();
                // States are compared with the lowercased enum names, so the client must send them
                // in lowercase, e.g. "modified" rather than "MODIFIED".
                if (dataRowState.equals(DataRowState.MODIFIED.toString().toLowerCase())) {
                    // The order matters: DWRdbmsRelationsDao reads index 0 to 3 as
                    // primary_table_no, primary_table_pk, reference_table_no and
                    // reference_table_pk for its WHERE clause.
                    List<String> oldPk = new ArrayList<>();
                    oldPk.add(dwRdbmsRelation.get("old_primary_table_no").toString());
                    oldPk.add(dwRdbmsRelation.get("old_primary_table_pk").toString());
                    oldPk.add(dwRdbmsRelation.get("old_reference_table_no").toString());
                    oldPk.add(dwRdbmsRelation.get("old_reference_table_pk").toString());
                    sql = DWRdbmsRelationsDao.generateSQL(dwRdbmsRelation, oldPk);
                }
                else if (dataRowState.equals(DataRowState.NEW.toString().toLowerCase())) {
                    sql = DWRdbmsRelationsDao.generateSQL(dwRdbmsRelation);
                }
                if (!sql.equals(""))
                    sqls.append(sql + "\r\n");
            }
        }

        return sqls.toString();
    }

    /**
     * Same selection and state rules as relations. A modified row also passes its own table_name
     * as the second argument to DWRdbmsTablesDao.generateSQL, and a new row uses the one-argument
     * overload.
     */
    private String generateDWRdbmsTablesSQL(List<Map<String, Object>> dwRdbmsTables) throws Exception {
        StringBuilder sqls = new StringBuilder();

        for (Map<String, Object> dwRdbmsTable: dwRdbmsTables) {
            boolean selected = (boolean) dwRdbmsTable.get("selected");
            if (selected) {
                String sql = "";
                String dataRowState = dwRdbmsTable.get("data_row_state").toString();
                if (dataRowState.equals(DataRowState.MODIFIED.toString().toLowerCase())) {
                    String tableName = dwRdbmsTable.get("table_name").toString();
                    sql = DWRdbmsTablesDao.generateSQL(dwRdbmsTable, tableName);
                }
                else if (dataRowState.equals(DataRowState.NEW.toString().toLowerCase())) {
                    sql = DWRdbmsTablesDao.generateSQL(dwRdbmsTable);
                }
                if (!sql.equals(""))
                    sqls.append(sql + "\r\n");
            }
        }

        return sqls.toString();
    }

    /**
     * The only generator with a delete branch: rows in the DELETE state produce a DELETE by table
     * and field name.
     */
    private String generateDWRdbmsFieldsSQL(List<Map<String, Object>> dwRdbmsFields) throws Exception {
        StringBuilder sqls = new StringBuilder();

        for (Map<String, Object> dwRdbmsField: dwRdbmsFields) {
            boolean selected = (boolean) dwRdbmsField.get("selected");
            if (selected) {
                String sql = "";
                String dataRowState = dwRdbmsField.get("data_row_state").toString();

                // Gson reads seq as a Double, so 3 arrives as 3.0. Writing it back as an int makes
                // DWRdbmsFieldsDao, which appends seq unquoted, emit 3 instead of 3.0. intValue
                // truncates, e.g. 2.7 becomes 2. A missing seq throws here, and the write changes
                // the request map itself.
                Double seqInDouble = (Double) dwRdbmsField.get("seq");
                int seqInInteger = seqInDouble.intValue();
                dwRdbmsField.put("seq", seqInInteger);

                // Both names are read before branching because the update and delete branches need
                // them. The update matches on the row's current names and never changes those two
                // columns.
                String tableName = dwRdbmsField.get("table_name").toString();
                String fieldName = dwRdbmsField.get("field_name").toString();
                if (dataRowState.equals(DataRowState.MODIFIED.toString().toLowerCase())) {
                    sql = DWRdbmsFieldsDao.generateSQL(dwRdbmsField, tableName, fieldName);
                }
                else if (dataRowState.equals(DataRowState.NEW.toString().toLowerCase())) {
                    // Passing null for both names selects the INSERT branch in DWRdbmsFieldsDao.
                    sql = DWRdbmsFieldsDao.generateSQL(dwRdbmsField, null, null);
                }
                else if (dataRowState.equals(DataRowState.DELETE.toString().toLowerCase())) {
                    sql = DWRdbmsFieldsDao.generateSQL(tableName, fieldName);
                }
                if (!sql.equals(""))
                    sqls.append(sql + "\r\n");
            }
        }

        return sqls.toString();
    }
}
