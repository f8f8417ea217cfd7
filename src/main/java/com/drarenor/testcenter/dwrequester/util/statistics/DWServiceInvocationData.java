/*
 * Per-service invocation statistics that extend the base data with a 24-slot hourly timeline and a
 * slowest-time string. They can also produce a plain base-class snapshot of the shared fields.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class DWServiceInvocationData extends DWInvocationData {

    /**
     * Keys 0 through 23 in ascending order, each with its own empty DWHourInvocationData, built
     * fresh for every instance.
     */
    protected Map<Integer, DWHourInvocationData> timeLine = createHoursInfo();
    private String slowestTime;

    protected DWServiceInvocationData() {
    }

    /**
     * @param timeString the slowestTime to set
     */
    public void setSlowestTimeInfo(String timeString) {
        this.slowestTime = timeString;
    }

    /**
     * @return the slowestTime
     */
    public String getSlowestTimeInfo() {
        return this.slowestTime;
    }

    private static Map<Integer, DWHourInvocationData> createHoursInfo() {
        Map<Integer, DWHourInvocationData> hoursInfo = new LinkedHashMap<>();
        for (int i = 0; i <= 23; i++) {
            hoursInfo.put(i, new DWHourInvocationData());
        }
        return hoursInfo;
    }

    /**
     * Uses reflection to copy each field declared on DWInvocationData into a new base instance.
     * Fields of this subclass, such as timeLine and slowestTime, are therefore left out. Values
     * are assigned by reference, so mutable fields are shared with this object.
     */
    protected DWInvocationData getBrieflydData() {
        DWInvocationData brieflyData = new DWInvocationData();
        try {
            for (Field sourceField : DWInvocationData.class.getDeclaredFields()) {
                if ("timeLine".equals(sourceField.getName())) {
                    continue;
                }
                sourceField.setAccessible(true);
                sourceField.set(brieflyData, sourceField.get(this));
            }
        } catch (Exception e) {
            // Any reflection failure is wrapped in an unchecked exception.
            throw new RuntimeException("getBrieflyData failed!", e);
        }
        return brieflyData;
    }

}
