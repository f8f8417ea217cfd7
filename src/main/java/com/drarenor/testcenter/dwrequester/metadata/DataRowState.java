/*
 * Row states, each paired with the lowercase code written into a row's data_row_state entry.
 */
package com.drarenor.testcenter.dwrequester.metadata;

public enum DataRowState {
    NEW("new"),
    MODIFIED("modified"),
    NO_MODIFIED("no_modified"),
    DELETE("delete");
    private String state;

    DataRowState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
