package com.drarenor.testcenter.dwrequester.metadata.util;

public class StringUtil {

    /**
     * null, or a value whose text is empty
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
