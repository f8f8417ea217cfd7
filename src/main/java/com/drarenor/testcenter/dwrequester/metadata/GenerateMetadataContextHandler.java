/*
 * Builds a preview of metadata rows for dw_rdbms_relations, dw_rdbms_tables and dw_rdbms_fields
 * for the table names posted as a JSON array. It compares rows stored through the three DAOs with
 * the live schema read through CommonDao. Every row gets a data_row_state code, a matching label
 * and a selected flag: new and changed rows are selected, unchanged ones are not, and stored
 * fields whose column is gone are marked delete. Relations are only loaded and annotated, with
 * their comma-separated key lists spread over five numbered entries. Nothing is written back; the
 * three lists go out in one JSON reply.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.ColumnsDO;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsFieldsDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsRelationsDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsTablesDao;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.freeutils.httpserver.HTTPServer;

/**
 * new and modify dw_rdbms_relations && dw_rdbms_tables && dw_rdbms_fields
 */
public class GenerateMetadataContextHandler extends DWBaseContextHandler {
    /**
     * serializeNulls keeps keys whose value is null in the output, such as unused primary_table_pk
     * slots or a table_display_name with no comment, so each row carries the same keys.
     */
    Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
        String requestBody = super.getBodyAsString(request);
        // The body is a JSON array of table names, e.g. ["orders","items"]; this one list drives
        // all three builders.
        List<String> selectedTableNames = gson.fromJson(requestBody, List.class);
        Map<String, Object> result = new HashMap<>();

        // Nothing here catches exceptions, so success true is sent only when all three builders
        // finish; any failure propagates out of the handler.
        List<Map<String, Object>> dwRdbmsRelations = generateDWRdbmsRelations(selectedTableNames);
        List<Map<String, Object>> dwRdbmsTables = generateDWRdbmsTables(selectedTableNames);
        List<Map<String, Object>> dwRdbmsFields = generateDWRdbmsFields(selectedTableNames);

        result.put("success", true);
        result.put("message", "成功");
        result.put("dw_rdbms_relations", dwRdbmsRelations);
        result.put("dw_rdbms_tables", dwRdbmsTables);
        result.put("dw_rdbms_fields", dwRdbmsFields);

        response.send(200, gson.toJson(result));
        return 0;
    }


    /**
     * Returns the stored relation rows for the selected tables, annotated in place. The four
     * loaded key columns are copied under old_ keys, and each row is set to no_modified and not
     * selected. Each key list is also split into numbered slots.
     */
    private List<Map<String, Object>> generateDWRdbmsRelations(List<String> selectedTableNames) throws Exception {
        List<Map<String, Object>> dwRdbmsRelations = DWRdbmsRelationsDao.get(selectedTableNames);
        // Slot count is fixed: slots 0 to 4 are always written. Entries past the fifth get no
        // slot, though the full list stays in the original key.
        int pkNums = 5;
        for (Map<String, Object> dwRdbmsRelation : dwRdbmsRelations) {
            dwRdbmsRelation.put("old_primary_table_no", dwRdbmsRelation.get("primary_table_no"));
            dwRdbmsRelation.put("old_primary_table_pk", dwRdbmsRelation.get("primary_table_pk"));
            dwRdbmsRelation.put("old_reference_table_no", dwRdbmsRelation.get("reference_table_no"));
            dwRdbmsRelation.put("old_reference_table_pk", dwRdbmsRelation.get("reference_table_pk"));
            dwRdbmsRelation.put("data_row_state", DataRowState.NO_MODIFIED.getState());
            dwRdbmsRelation.put("data_row_state_desc", DataRowStateDesc.NO_MODIFIED.getState());
            dwRdbmsRelation.put("selected", false);

            // The stored key list must be present; toString on a missing value throws.
            String primaryTablePk = dwRdbmsRelation.get("primary_table_pk").toString();
            // split(",") does not trim: "a,b" gives primary_table_pk0="a", pk1="b", pk2 to pk4
            // null, while "a, b" gives pk1=" b" and an empty list gives pk0="".
            String[] primaryTablePkWithArray = primaryTablePk.split(",");
            for (int i = 0; i < pkNums; i++) {
                if(i < primaryTablePkWithArray.length)
                    dwRdbmsRelation.put("primary_table_pk" + i, primaryTablePkWithArray[i]);
                else
                    dwRdbmsRelation.put("primary_table_pk" + i, null);
            }

            // Same five-slot spreading for the reference side, with the same presence requirement.
            String referenceTablePks = dwRdbmsRelation.get("reference_table_pk").toString();
            String[] referenceTablePkWithArray = referenceTablePks.split(",");
            for (int i = 0; i < pkNums; i++) {
                if(i < referenceTablePkWithArray.length)
                    dwRdbmsRelation.put("reference_table_pk" + i, referenceTablePkWithArray[i]);
                else
                    dwRdbmsRelation.put("reference_table_pk" + i, null);
            }
        }
        return dwRdbmsRelations;
    }

    /*
    dw_rdbms_tables
    table_name:                表名
    table_display_name:        表顯示名稱
    table_description:         表描述
    delete_constraint:         是否刪除約束
    data_row_state:            數據狀態
    */
    private List<Map<String, Object>> generateDWRdbmsTables(List<String> selectedTableNames) throws Exception {
        // Returns one row per selected name, in input order. When no stored row matches, a fresh
        // row is built. Otherwise the stored row is returned, its state recomputed from the live
        // table comment.
        List<Map<String, Object>> result = new ArrayList<>();

        // Stored rows are fetched once for all names, then matched per name by findDWRdbmsTables.
        List<Map<String, Object>> dwRdbmsTablesInDB = DWRdbmsTablesDao.get(selectedTableNames);
        for (String tableName : selectedTableNames) {
            Map<String, Object> dwRdbmsTable = findDWRdbmsTables(dwRdbmsTablesInDB, tableName);
            if (dwRdbmsTable == null) {
                //新增
                dwRdbmsTable = new HashMap<>();
                dwRdbmsTable.put("table_name", tableName);
                // getTableComment must return non-null for equals to work; an empty comment
                // becomes null, so display name and description stay unset.
                String comment = CommonDao.getTableComment(tableName);
                if(comment.equals(""))
                    comment = null;
                dwRdbmsTable.put("table_display_name", comment);
                dwRdbmsTable.put("table_description", comment);
                dwRdbmsTable.put("delete_constraint", "N");
                dwRdbmsTable.put("hint_field", null);
                dwRdbmsTable.put("data_row_state", DataRowState.NEW.getState());
                dwRdbmsTable.put("data_row_state_desc", DataRowStateDesc.NEW.getState());
                dwRdbmsTable.put("selected", true);
            } else {
                //修改
                String commentInDb = CommonDao.getTableComment(tableName);
                // Null-safe reads: only a stored null can later be filled from the comment.
                String tableDisplayNameInMetadata = dwRdbmsTable.get("table_display_name") == null ? null : dwRdbmsTable.get("table_display_name").toString();
                String tableDescriptionInMetadata = dwRdbmsTable.get("table_description") == null ? null : dwRdbmsTable.get("table_description").toString();
                // Starts as unchanged; either check below can switch the row to modified and
                // selected. A non-null stored value is never overwritten: stored display name "X"
                // with comment "Y" stays "X" and no_modified, while stored null with comment "Y"
                // becomes "Y" and modified.
                dwRdbmsTable.put("data_row_state", DataRowState.NO_MODIFIED.getState());
                dwRdbmsTable.put("data_row_state_desc", DataRowStateDesc.NO_MODIFIED.getState());
                dwRdbmsTable.put("selected", false);
                //只針對空值對比
                if (tableDisplayNameInMetadata == null && !commentInDb.equals("")) {
                    dwRdbmsTable.put("table_display_name", commentInDb);
                    dwRdbmsTable.put("data_row_state", DataRowState.MODIFIED.getState());
                    dwRdbmsTable.put("data_row_state_desc", DataRowStateDesc.MODIFIED.getState());
                    dwRdbmsTable.put("selected", true);
                }

                //只針對空值對比
                if (tableDescriptionInMetadata == null && !commentInDb.equals("")) {
                    dwRdbmsTable.put("table_description", commentInDb);
                    dwRdbmsTable.put("data_row_state", DataRowState.MODIFIED.getState());
                    dwRdbmsTable.put("data_row_state_desc", DataRowStateDesc.MODIFIED.getState());
                    dwRdbmsTable.put("selected", true);
                }
            }
            // Both branches add a row, so output length equals the number of names; a repeated
            // name yields a repeated row.
            result.add(dwRdbmsTable);
        }
        return result;
    }

    /**
     * Linear scan for the first stored row whose table_name matches exactly, case included, unlike
     * the field lookups below; returns null when none matches. Every stored row needs a non-null
     * table_name.
     */
    private Map<String, Object> findDWRdbmsTables(List<Map<String, Object>> dwRdbmsTables, String tableName) throws Exception {
        Map<String, Object> result = null;
        for (Map<String, Object> dwRdbmsTable : dwRdbmsTables) {
            if (dwRdbmsTable.get("table_name").toString().equals(tableName)) {
                result = dwRdbmsTable;
                break;
            }
        }
        return result;
    }

    /*
    dw_rdbms_fields
    table_name:             表名
    seq:                    欄位順序
    field_name:             欄位名
    is_key:                 是否PK
    field_type:             欄位型態
    status_code:            是否啟用
    field_display_name:     欄位顯示名稱
    scale:                  浮點數小數點位數
    default_value:          預設值
    nullable:               是否可為空值
    is_version:             是否為流水號
    size:                   欄位長度
    is_auto_increment:      是否自動增加
    data_row_state:         數據狀態
     */
    private List<Map<String, Object>> generateDWRdbmsFields(List<String> selectedTableNames) throws Exception {
        // For each table, stored field rows are compared with the live columns from
        // CommonDao.getColumns. Output per table is the deleted stored fields first, then one row
        // per live column in the order getColumns returns.
        List<Map<String, Object>> result = new ArrayList<>();
        for (String tableName : selectedTableNames) {
            List<Map<String, Object>> dwRdbmsFields = DWRdbmsFieldsDao.get(tableName);
            List<ColumnsDO> columnMetadatas = CommonDao.getColumns(tableName);
            // No stored fields at all: every live column becomes a new row and nothing is
            // compared.
            if (dwRdbmsFields.isEmpty()) {
                for (ColumnsDO columnMetadata : columnMetadatas) {
                    Map<String, Object> dwRdbmsFieldNew = generateNewDWRdbmsFields(tableName, columnMetadata);
                    result.add(dwRdbmsFieldNew);
                }
            } else {
                //先遍歷當前DB，如有擁有但是DB無的欄位，需要刪除
                for (Map<String, Object> dwRdbmsField : dwRdbmsFields) {
                    String fieldName = dwRdbmsField.get("field_name").toString();
                    // Matching ignores case, so a stored "ID" and a live "id" count as the same
                    // field and the stored one is not deleted.
                    if (!isExistInMetadata(columnMetadatas, fieldName)) {
                        dwRdbmsField.put("data_row_state", DataRowState.DELETE.getState());
                        dwRdbmsField.put("data_row_state_desc", DataRowStateDesc.DELETE.getState());
                        dwRdbmsField.put("selected", true);
                        result.add(dwRdbmsField);
                    }
                }

                //遍歷DB資料
                for (ColumnsDO columnMetadata : columnMetadatas) {
                    String fieldName = columnMetadata.getColumnName();
                    // Same case-insensitive lookup; a live column with no stored row becomes a new
                    // row.
                    Map<String, Object> dwRdbmsField = getDWRdbmsField(dwRdbmsFields, fieldName);
                    if (dwRdbmsField == null) {
                        //連metadata裡面都沒有
                        dwRdbmsField = generateNewDWRdbmsFields(tableName, columnMetadata);
                    } else {
                        //metadata裡面有,比對欄位
                        boolean dirty = false;
                        // Each attribute below is compared with the live value; a difference
                        // overwrites the stored value and sets dirty.
                        int metadataSeq = columnMetadata.getOrdinalPosition();
                        // The stored seq must be a non-null Integer for this cast and unboxing to
                        // succeed.
                        int fieldSeq = (Integer) dwRdbmsField.get("seq");
                        if (metadataSeq != fieldSeq) {
                            dwRdbmsField.put("seq", metadataSeq);
                            dirty = true;
                        }

                        boolean metadataPrimaryKey = columnMetadata.getPrimaryKey();
                        // Boolean column facts are stored as "Y" or "N", e.g. a primary key column
                        // compares as "Y".
                        String metadataPrimaryKeyInString = metadataPrimaryKey ? "Y" : "N";
                        String fieldIsKey = (String) dwRdbmsField.get("is_key");
                        // The stored value is the receiver here and for field_type, so is_key and
                        // field_type must be non-null. The later checks call equals on the live
                        // value, so a stored null there simply counts as a difference.
                        if (!fieldIsKey.equals(metadataPrimaryKeyInString)) {
                            dwRdbmsField.put("is_key", metadataPrimaryKeyInString);
                            dirty = true;
                        }

                        String metadataTypeName = columnMetadata.getTypeName();
                        String fieldFieldType = (String) dwRdbmsField.get("field_type");
                        if (!fieldFieldType.equals(metadataTypeName)) {
                            dwRdbmsField.put("field_type", metadataTypeName);
                            dirty = true;
                        }

                        //在metadata裡空值DB可能會有值 ,以metadata為主
                        String metadataRemarks = columnMetadata.getRemarks();
                        String fieldFieldDisplayName = (String) dwRdbmsField.get("field_display_name");
                        // An empty live remark never clears a stored display name, while a
                        // non-empty remark replaces any different stored value. For example,
                        // remark "Order no" against a stored null sets the name and marks the row
                        // dirty.
                        if (!metadataRemarks.equals("") && !metadataRemarks.equals(fieldFieldDisplayName)) {
                            dwRdbmsField.put("field_display_name", metadataRemarks);
                            dirty = true;
                        }


                        int metadataDecimalDigits = columnMetadata.getDecimalDigits();
                        // Scale and size are kept as text, so live decimal digits 2 is compared as
                        // "2" with the stored string.
                        String metadataDecimalDigitsInString = String.valueOf(metadataDecimalDigits);
                        String fieldScale = (String) dwRdbmsField.get("scale");
                        if (!metadataDecimalDigitsInString.equals(fieldScale)) {
                            dwRdbmsField.put("scale", metadataDecimalDigitsInString);
                            dirty = true;
                        }


                        //default value
                        String metadataColumnDefault = columnMetadata.getColumnDefault();
                        String filedDefaultValue = (String) dwRdbmsField.get("default_value");
                        // Objects.equals treats two nulls as equal. New rows store "" for a null
                        // default, so a stored "" against a live null counts as a change and is
                        // replaced with null.
                        if (!Objects.equals(metadataColumnDefault, filedDefaultValue)) {
                            dwRdbmsField.put("default_value", metadataColumnDefault);
                            dirty = true;
                        }

                        //nullable
                        boolean metadataNullable = columnMetadata.getNullable();
                        String metadataNullableInString = metadataNullable ? "Y" : "N";
                        String fieldNullable = (String) dwRdbmsField.get("nullable");
                        if (!metadataNullableInString.equals(fieldNullable)) {
                            dwRdbmsField.put("nullable", metadataNullableInString);
                            dirty = true;
                        }

                        //size
                        int metadataColumnSize = columnMetadata.getColumnSize();
                        String metadataColumnSizeInString = String.valueOf(metadataColumnSize);
                        String fieldSize = (String) dwRdbmsField.get("size");
                        if (!metadataColumnSizeInString.equals(fieldSize)) {
                            dwRdbmsField.put("size", metadataColumnSizeInString);
                            dirty = true;
                        }

                        //is_auto_increment
                        boolean metadataAutoIncrement = columnMetadata.getAutoIncrement();
                        String metadataAutoIncrementInString = metadataAutoIncrement ? "Y" : "N";
                        String fieldIsAutoIncrement = (String) dwRdbmsField.get("is_auto_increment");
                        if (!metadataAutoIncrementInString.equals(fieldIsAutoIncrement)) {
                            dwRdbmsField.put("is_auto_increment", metadataAutoIncrementInString);
                            dirty = true;
                        }

                        // Any single difference marks the whole row modified and selected;
                        // otherwise it is no_modified and not selected.
                        if (dirty) {
                            dwRdbmsField.put("data_row_state", DataRowState.MODIFIED.getState());
                            dwRdbmsField.put("data_row_state_desc", DataRowStateDesc.MODIFIED.getState());
                            dwRdbmsField.put("selected", true);
                        }else {
                            dwRdbmsField.put("data_row_state", DataRowState.NO_MODIFIED.getState());
                            dwRdbmsField.put("data_row_state_desc", DataRowStateDesc.NO_MODIFIED.getState());
                            dwRdbmsField.put("selected", false);
                        }
                    }
                    // Both new and compared rows are added here; stored rows whose column vanished
                    // were already added above.
                    result.add(dwRdbmsField);
                }
            }
        }
        return result;
    }

    /**
     * True when any live column has this name, ignoring case.
     */
    private boolean isExistInMetadata(List<ColumnsDO> columnMetadatas, String fieldName) {
        boolean result = false;
        for (ColumnsDO columnMetadata : columnMetadatas) {
            if (columnMetadata.getColumnName().toLowerCase().equals(fieldName.toLowerCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * First stored row whose field_name equals the name ignoring case, or null; each stored row
     * needs a non-null field_name.
     */
    private Map<String, Object> getDWRdbmsField(List<Map<String, Object>> dwRdbmsFields, String fieldName) {
        Map<String, Object> result = null;
        for (Map<String, Object> dwRdbmsField : dwRdbmsFields) {
            if (dwRdbmsField.get("field_name").toString().toLowerCase().equals(fieldName.toLowerCase())) {
                result = dwRdbmsField;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a full new field row from a live column. status_code "Y" and is_version "N" are fixed
     * defaults, and the row is marked new and selected.
     */
    private Map<String, Object> generateNewDWRdbmsFields(String tableName, ColumnsDO columnMetadata) {
        Map<String, Object> dwRdbmsFieldNew = new HashMap<>();
        dwRdbmsFieldNew.put("table_name", tableName);
        dwRdbmsFieldNew.put("seq", columnMetadata.getOrdinalPosition());
        dwRdbmsFieldNew.put("field_name", columnMetadata.getColumnName());
        dwRdbmsFieldNew.put("is_key", columnMetadata.getPrimaryKey() ? "Y" : "N");
        dwRdbmsFieldNew.put("field_type", columnMetadata.getTypeName());
        dwRdbmsFieldNew.put("status_code", "Y");
        dwRdbmsFieldNew.put("field_display_name", columnMetadata.getRemarks());
        // Decimal digits and column size are turned into strings to match the stored text form, so
        // both must be non-null here.
        dwRdbmsFieldNew.put("scale", columnMetadata.getDecimalDigits().toString());
        // A null column default is stored as "", which the comparison above later treats as
        // differing from null.
        dwRdbmsFieldNew.put("default_value", columnMetadata.getColumnDefault() == null ? "" : columnMetadata.getColumnDefault());
        dwRdbmsFieldNew.put("nullable", columnMetadata.getNullable() ? "Y" : "N");
        dwRdbmsFieldNew.put("is_version", "N");
        dwRdbmsFieldNew.put("size", columnMetadata.getColumnSize().toString());
        dwRdbmsFieldNew.put("is_auto_increment", columnMetadata.getAutoIncrement() ? "Y" : "N");
        dwRdbmsFieldNew.put("data_row_state", DataRowState.NEW.getState());
        dwRdbmsFieldNew.put("data_row_state_desc", DataRowStateDesc.NEW.getState());
        dwRdbmsFieldNew.put("selected", true);
        return dwRdbmsFieldNew;
    }

}
