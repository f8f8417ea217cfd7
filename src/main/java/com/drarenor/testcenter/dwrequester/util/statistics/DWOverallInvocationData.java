/*
 * Collects exception records taken from analyzed threads, grouped by exception type, and hands
 * them back sorted. addException builds one record from the thread's entry service, its exception
 * position and times, and the context's merged log id, then appends it to the list for that type.
 * getExceptionDetails sorts every list in place by log id and then by clock time, and returns the
 * live map. The map is transient, so default Java serialization skips it.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationServiceInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWOverallInvocationData extends DWInvocationData {

    /**
     * Keyed by the thread's exception type string; each list keeps insertion order until
     * getExceptionDetails sorts it.
     */
    public transient Map<String, List<DWExceptionInfo>> exceptionDetails = new HashMap<>();

    public DWOverallInvocationData() {
    }

    public void addException(DWAbstractAnalyzerContext<?> context, DWThreadInfo threadInfo) {
        DWInvocationServiceInfo serviceInfo = threadInfo.getEntryServiceInfo(context);
        Integer mergedId = context.getMergedId();
        // A missing merged id becomes -1, the same as the record default, so these records sort
        // ahead of any non-negative log id.
        if (mergedId == null) {
            mergedId = -1;
        }
        // The first exception of a type creates and registers its list; later ones append to it.
        List<DWExceptionInfo> exList = exceptionDetails.get(threadInfo.getExceptionType());
        if (exList == null) {
            exList = new ArrayList<>();
            exceptionDetails.put(threadInfo.getExceptionType(), exList);
        }
        DWExceptionInfo exInfo = new DWExceptionInfo();
        exInfo.sourceLogId = mergedId;
        exInfo.lineNumber = threadInfo.getExceptionLineNumber();
        exInfo.startTime = threadInfo.getTime();
        exInfo.exceptionTime = threadInfo.getExceptionTime();
        exInfo.startLineNumber = threadInfo.getStartLineNumber();
        exInfo.souceService = serviceInfo.getServiceFullName();
        exInfo.sourceParameters = serviceInfo.getParameters();
        exInfo.exceptionLocation = threadInfo.getExceptionLocation();
        exInfo.errorMessage = threadInfo.getErrorMessage();
        exList.add(exInfo);
    }

    public Map<String, List<DWExceptionInfo>> getExceptionDetails() {
        // Sorting happens on every call and reorders the stored lists themselves; callers get the
        // field, not a copy.
        ExceptionTimeComparator exTimeComparator = new ExceptionTimeComparator();
        for (Map.Entry<String, List<DWExceptionInfo>> item : exceptionDetails.entrySet()) {
            List<DWExceptionInfo> exList = item.getValue();
            exList.sort(exTimeComparator);
        }
        return exceptionDetails;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing DWOverallInvocationData.
     */
    public class DWExceptionInfo {
        public int sourceLogId = -1;
        public int lineNumber;
        public String exceptionTime;
        public String startTime;
        public int startLineNumber;
        public String souceService;
        public String sourceParameters;
        public String exceptionLocation;
        public String errorMessage;

        public DWExceptionInfo() {
        }
    }

    private class ExceptionTimeComparator implements Comparator<DWExceptionInfo> {
        @Override
        public int compare(DWExceptionInfo o1, DWExceptionInfo o2) {
            // Orders records by log id first, then by exceptionTime split on ":" into hour, minute
            // and second compared as numbers. For example, "9:05:30" comes before "10:00:01"
            // because 9 < 10, whereas a string comparison would put "10..." first. exceptionTime
            // must have at least three colon-separated integer parts, or parsing throws.
            int result = Integer.compare(o1.sourceLogId, o2.sourceLogId);
            if (result != 0) {
                return result;
            }
            String[] time1Parts = o1.exceptionTime.split(":");
            String[] time2Parts = o2.exceptionTime.split(":");
            result = Integer.compare(Integer.valueOf(time1Parts[0]), Integer.valueOf(time2Parts[0]));
            if (result != 0) {
                return result;
            }
            result = Integer.compare(Integer.valueOf(time1Parts[1]), Integer.valueOf(time2Parts[1]));
            if (result != 0) {
                return result;
            }
            // Any part after the third colon plays no part in the order.
            result = Integer.compare(Integer.valueOf(time1Parts[2]), Integer.valueOf(time2Parts[2]));
            if (result != 0) {
                return result;
            }
            return 0;
        }

    }
}
