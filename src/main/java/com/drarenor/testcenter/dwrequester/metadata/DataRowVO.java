/*
 * Key names shared by metadata rows: the state code, its display label and the selection flag.
 */
package com.drarenor.testcenter.dwrequester.metadata;

public class DataRowVO {
    public static final String DATA_ROW_STATE = "data_row_state";
    public static final String DATA_ROW_STATE_DESC = "data_row_state_desc";
    public static final String SELECTED = "selected";
}
