/*
 * Turns one server startup log line into a time and a message, and keeps the line's log id and
 * line number. The constructor cuts the line to 500 characters and then parses it on single
 * spaces. The second token counts as the time if it has at least two colons. The tokens from the
 * fourth onward form the content. If parsing fails, time falls back to "unknown" and content to
 * the whole trimmed-length line.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.Arrays;

public class DWServerStartupInfo {

    private String time = null;
    private Integer logId;
    private int lineNumber;
    private String content = null;

    public DWServerStartupInfo(Integer logId, int lineNumber, String lineContent,
        boolean matchKeyword) {
        this.logId = logId;
        this.lineNumber = lineNumber;
        // lineContent must not be null; only its first 500 characters are kept.
        if (lineContent.length() > 500) {
            lineContent = lineContent.substring(0, 500);
        }
        processInfo(matchKeyword, lineContent);
    }

    /**
     * @return the time
     */
    public String getTime() {
        return time;
    }

    /**
     * @return the logId
     */
    public Integer getLogId() {
        return logId;
    }

    /**
     * @return the lineNumber
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    private void processInfo(boolean matchKeyword, String lineContent) {
        String[] parts = lineContent.split(" ");
        if (parts.length > 1) {
            String temp = parts[1];
            int firstIndex = temp.indexOf(":");
            int lastIndex = temp.lastIndexOf(":");
            // Needs two distinct colons. In "INFO 12:30:45 main Server started" the time is
            // "12:30:45" and the content is "Server started". A token "12:30" has one colon, so no
            // time is set.
            if (firstIndex != -1 && lastIndex != -1 && firstIndex != lastIndex) {
                time = temp;
            }
            // Content is taken only when a time was found and at least four tokens exist. Repeated
            // spaces create empty tokens that shift these positions.
            if (time != null && parts.length > 3) {
                String[] contentParts = Arrays.copyOfRange(parts, 3, parts.length);
                content = String.join(" ", contentParts);
            }
        }
        if (time == null) {
            time = "unknown";
        }
        if (content == null) {
            content = lineContent;
        }
    }

}
