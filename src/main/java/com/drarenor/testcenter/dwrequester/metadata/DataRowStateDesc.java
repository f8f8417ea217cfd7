/*
 * Chinese display labels for the same four row states, written under data_row_state_desc.
 */
package com.drarenor.testcenter.dwrequester.metadata;

public enum DataRowStateDesc {
    NEW("新增"),
    MODIFIED("已修改"),
    NO_MODIFIED("未修改"),
    DELETE("刪除");

    private String state;

    DataRowStateDesc(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
