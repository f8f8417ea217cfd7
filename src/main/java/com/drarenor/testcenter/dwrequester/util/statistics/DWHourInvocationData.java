/*
 * Hourly invocation counters that also keep a five-minute breakdown, one DWInvocationData per key
 * of DWServiceStandardStatistics.KEY_FIVE_MINS_KEYS, in that key order.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

public class DWHourInvocationData extends DWInvocationData {

    /*
     * 哪幾分鐘呼叫的次數, 内部是 5分鐘一格的 table
     * @see <code>DWServiceStandardStatistics.KEY_FIVE_MINS_KEYS</code>
     */
    protected LinkedHashMap<String, DWInvocationData> fiveMinsInfo;

    public DWHourInvocationData() {
        this.fiveMinsInfo = createNewFiveMinsInfo();
    }

    private static LinkedHashMap<String, DWInvocationData> createNewFiveMinsInfo() {
        LinkedHashMap<String, DWInvocationData> fiveMinsInfo = new LinkedHashMap<>();
        // Each slot gets its own fresh counter object, so no two slots share state.
        for (String minKey : DWServiceStandardStatistics.KEY_FIVE_MINS_KEYS) {
            fiveMinsInfo.put(minKey, new DWInvocationData());
        }

        return fiveMinsInfo;
    }

    /**
     * 產生一個片段，不包含 fiveMinsInfo 的資訊
     */
    protected DWInvocationData getBrieflydData() {
        DWInvocationData brieflyData = new DWInvocationData();
        Field targetField = null;

        try {
            // Copies only the fields declared on DWInvocationData, so the result is a plain
            // counter object without the five-minute table; every such field is an int, so the
            // copy is independent. Reflection errors become a RuntimeException.
            for (Field sourceField : DWInvocationData.class.getDeclaredFields()) {
                if (!"fiveMinsInfo".equals(sourceField.getName())) {
                    targetField = DWInvocationData.class.getDeclaredField(sourceField.getName());
                    targetField.setAccessible(true);
                    targetField.set(brieflyData, sourceField.get(this));
                }
            }

            return brieflyData;
        } catch (Exception e) {
            throw new RuntimeException("getBrieflyData failed!", e);
        }
    }
}
