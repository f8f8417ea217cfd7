/*
 * Holds one table column's descriptive attributes as plain mutable fields, each read and written
 * only through its own getter and setter with no checks, defaults or conversion. Every numeric and
 * flag field uses a wrapper type, so a value a caller never sets stays null rather than 0 or
 * false.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

/**
 * 資料表欄位的 metadata (DatabaseMetaData.getColumns 的一列)
 */
public class ColumnsDO {
    private String columnName;
    /**
     * Being an Integer, this can be null, and unboxing it into an int without a null check throws
     * NullPointerException.
     */
    private Integer ordinalPosition;
    private String typeName;
    private String columnDefault;
    /**
     * This flag and the nullable and primaryKey flags have three states (true, false, or null when
     * never set), so testing one directly with if throws on null.
     */
    private Boolean autoIncrement;
    private Boolean nullable;
    private Integer columnSize;
    private Integer decimalDigits;
    private Boolean primaryKey;
    private String remarks;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Integer getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(Integer ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getColumnDefault() {
        return columnDefault;
    }

    public void setColumnDefault(String columnDefault) {
        this.columnDefault = columnDefault;
    }

    public Boolean getAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(Boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(Integer columnSize) {
        this.columnSize = columnSize;
    }

    public Integer getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(Integer decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public Boolean getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
