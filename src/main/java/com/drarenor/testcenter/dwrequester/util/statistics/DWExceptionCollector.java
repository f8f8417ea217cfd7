/*
 * Collects the lines of one logged exception and reduces them to a type-and-message plus a code
 * location, which summary hands to the thread info. Callers feed lines through pushStack, may drop
 * the last stored one with popStack, and then call summary. Up to maxPushSize lines are stored,
 * each prefixed with its log line number between the #ln># and #<ln# markers. The first line
 * decides whether later Caused by chains are followed to find a deeper type and location (the
 * switch fields), which override the stored lines in summary.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DWExceptionCollector {
    /**
     * Cap on stored lines; lines beyond it are only scanned for Caused by chains.
     */
    private int maxPushSize = 6;

    private String exceptionTime;
    private DWThreadInfo currentThreadInfo;
    private boolean isConnectionTimeoutUnderBussinessEx = false;
    private boolean isInvocationException = false;
    private String switchExceptionType = null;
    private String switchServiceLocation = null;
    private boolean lastPushStackIsCause = false;
    /**
     * Cleared for good by the first line after the cap that is not a Caused by, tab-at or tab-dots
     * line.
     */
    private boolean searchingSwitchExType = true;

    private final String LINE_NUMBER_START = "#ln>#";
    private final String LINE_NUMBER_END = "#<ln#";

    private final String NAME_DWBUSINESS_EXCEPTION = "com.drarenor.app.container.exceptions.DWBusinessException";
    private final String NAME_PERSISTENCE_EXCEPTION = "org.apache.ibatis.exceptions.PersistenceException";
    private final String NAME_SOCKET_TIMEOUT_EXCEPTION= "java.net.SocketTimeoutException";
    private final String NAME_INVOCATION_EXCEPTION = "java.lang.reflect.InvocationTargetException";

    private final String JAVA_EXCEPTION_KEY_CAUSED_BY = "Caused by: ";
    private final String AFTER_CAUSED_BY_KEY_AT = "\tat ";
    private final String AFTER_CAUSED_BY_KEY_DOTS = "\t... ";

    private final String DWBUSINESS_EX_KEY_CONNECTION_TIME_OUT = "Connection timed out";

    public DWExceptionCollector(String exceptionTime, DWThreadInfo currentThreadInfo) {
        this.exceptionTime = exceptionTime;
        this.currentThreadInfo = currentThreadInfo;
    }

    // push one stack to incident
    List<String> exStack = new ArrayList<String>();
    /**
     * Returns true only when the line was stored.
     */
    public boolean pushStack(int lineNumber, String lineContent) {
        // The first line pushed into an empty stack, including after pops have emptied it, picks
        // the mode: a business exception reporting a connection timeout, or else an
        // invocation-target wrapper.
        if (exStack.size() == 0) {
            boolean specificEx = checkConnectionTimeoutUnderBussinessEx(lineContent);
            if (!specificEx) {
                checkInvocationException(lineContent);
            }
        }

        if (exStack.size() >= maxPushSize) {
            if (!lineContent.contains(JAVA_EXCEPTION_KEY_CAUSED_BY)
                    && !lineContent.startsWith(AFTER_CAUSED_BY_KEY_AT)
                    && !lineContent.startsWith(AFTER_CAUSED_BY_KEY_DOTS)) {
                searchingSwitchExType = false;
            }

            // Timeout mode: each later Caused by line overwrites the type, so the last cause in
            // the chain wins.
            if (isConnectionTimeoutUnderBussinessEx && searchingSwitchExType) {
                if (lineContent.contains(JAVA_EXCEPTION_KEY_CAUSED_BY)) {
                    int index = lineContent.indexOf(JAVA_EXCEPTION_KEY_CAUSED_BY);
                    lineContent = lineContent.substring(index + JAVA_EXCEPTION_KEY_CAUSED_BY.length());
                    switchExceptionType = attachLineNumberInfo(lineNumber, lineContent);
                }
            } else if (isInvocationException && searchingSwitchExType) {
                // Invocation mode: a Caused by line sets the type and clears the location, and the
                // first tab-at frame after it becomes the location, so the deepest cause is paired
                // with its top frame.
                if (switchExceptionType != null
                        && switchServiceLocation == null
                        && lineContent.startsWith(AFTER_CAUSED_BY_KEY_AT)) {
                    switchServiceLocation = lineContent.substring(AFTER_CAUSED_BY_KEY_AT.length());
                    switchServiceLocation = attachLineNumberInfo(lineNumber, switchServiceLocation);
                } else if (lineContent.contains(JAVA_EXCEPTION_KEY_CAUSED_BY)) {
                    switchServiceLocation = null;
                    int index = lineContent.indexOf(JAVA_EXCEPTION_KEY_CAUSED_BY);
                    lineContent = lineContent.substring(index + JAVA_EXCEPTION_KEY_CAUSED_BY.length());
                    switchExceptionType = attachLineNumberInfo(lineNumber, lineContent);
                }
            }

            return false;
        }

        // Before the cap, Caused by lines are neither stored nor counted toward it.
        if (lineContent.contains(JAVA_EXCEPTION_KEY_CAUSED_BY)) {
            lastPushStackIsCause = true;
            return false;
        }

        exStack.add(attachLineNumberInfo(lineNumber, lineContent));
        checkExceptionType();
        return true;
    }

    private boolean checkConnectionTimeoutUnderBussinessEx(String lineContent) {
        isConnectionTimeoutUnderBussinessEx = lineContent.contains(NAME_DWBUSINESS_EXCEPTION)
                                            && lineContent.contains(DWBUSINESS_EX_KEY_CONNECTION_TIME_OUT);
        return isConnectionTimeoutUnderBussinessEx;
    }

    private boolean checkInvocationException(String lineContent) {
        isInvocationException = lineContent.contains(NAME_INVOCATION_EXCEPTION);
        return isInvocationException;
    }

    /**
     * Puts the log line number ahead of the text, e.g. 42 and Foo give #ln>#42#<ln#Foo;
     * getLineNumber and summary split on these markers.
     */
    private String attachLineNumberInfo(int lineNumber, String lineContent) {
        return LINE_NUMBER_START + lineNumber + LINE_NUMBER_END + lineContent;
    }

    // pull back one stack on the error stack
    public void popStack() {
        if (exStack.size() == 0) {
            return;
        }

        exStack.remove(exStack.size() - 1);
    }

    private final String MYBATIS_PERSISTENCE_EX_KEY_CAUSE = "  Cause: ";

    /**
     * 特殊性處理：
     *
     * MybatisContainerConfig 與 DWSqlSessionFactory 包裝了 apache 開源 sql 執行的 exception
     * 在設計上為 PersistenceException。
     * 也因為如此，當 exception 發生的時候，須將 PersistenceException 去除並忽略，以見真實 exception
     * 為 runtime 時期發生的內容。
     *
     * 現階段做特殊性檢查如下：
     * - 假使在該發生點起始層，發現 PersistenceException and Cause 2 hierarchy 則認定為是 Mybatis 引起的 exception
     * 並針對該 exception 後面的 PersistenceException 做去除動作，並忽略該 class name.
     */
    private void checkExceptionType() {
        // Runs right after the second line is stored. E.g. #ln>#10#<ln#...PersistenceException: y
        // followed by #ln>#11#<ln#  Cause: java.sql.SQLException: x leaves the single entry
        // #ln>#11#<ln#java.sql.SQLException: x.
        if (exStack.size() == 2
                && exStack.get(0).contains(NAME_PERSISTENCE_EXCEPTION)
                && exStack.get(1).contains(MYBATIS_PERSISTENCE_EX_KEY_CAUSE)) {
            //Remove PersistenceException record
            exStack.remove(0);

            //Replace it by real cause exception and message
            String wrapExAndMessage = exStack.get(0);
            int index = wrapExAndMessage.indexOf(MYBATIS_PERSISTENCE_EX_KEY_CAUSE);
            String exAndMessage = exStack.get(0).substring(index + MYBATIS_PERSISTENCE_EX_KEY_CAUSE.length());

            int lineNumber = getLineNumber(exStack.get(0));
            exStack.set(0, attachLineNumberInfo(lineNumber, exAndMessage));
        }
    }

    // nearest location of the exception
    public void summary() {
        // General Exception
        String exceptionTypeAndMessage = switchExceptionType == null? exStack.get(0) : switchExceptionType;
        String serviceLocation = null;
        // The line number is read before the marker prefix is split off. When no switched type was
        // found, at least one line must be stored, or exStack.get(0) above throws.
        int lineNumber = this.getLineNumber(exceptionTypeAndMessage);

        exceptionTypeAndMessage = exceptionTypeAndMessage.split(LINE_NUMBER_END)[1];

        // Without a switched location, the first stored frame after the exception line that
        // contains the package prefix tested below wins, then the second stored line, then a fixed
        // notice; a leading tab-at is removed.
        if (switchServiceLocation == null) {
            // find the latest dw location (location of development action)
            for (int i = 1; i < exStack.size(); i++) {
                String line = exStack.get(i);
                if (line.contains("com.robam.")) {
                    serviceLocation = line.split(LINE_NUMBER_END)[1];
                    break;
                }
            }

            if (serviceLocation == null) {
                if (exStack.size() > 1) {
                    // locate the source of the exception
                    serviceLocation = exStack.get(1);
                    serviceLocation = serviceLocation.split(LINE_NUMBER_END)[1];
                } else {
                    serviceLocation = "日誌內沒有足夠的信息可以解析.";
                }
            }

            if (serviceLocation.startsWith(AFTER_CAUSED_BY_KEY_AT)) {
                serviceLocation = serviceLocation.replaceFirst(AFTER_CAUSED_BY_KEY_AT, "");
            }
        } else {
            serviceLocation = switchServiceLocation.split(LINE_NUMBER_END)[1];
        }

        currentThreadInfo.setExceptionInfo(exceptionTime, lineNumber, exceptionTypeAndMessage, serviceLocation);
    }

    /**
     * E.g. #ln>#42#<ln#\tat x yields 42.
     */
    private int getLineNumber(String line) {
        String temp = line.split(LINE_NUMBER_END)[0];
        temp = temp.split(LINE_NUMBER_START)[1];
        return Integer.parseInt(temp);
    }
}
