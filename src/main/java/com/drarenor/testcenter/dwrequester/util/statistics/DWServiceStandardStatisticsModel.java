/*
 * Plain holder for a start list, no-response threads and brief text; transient keeps the thread
 * list out of serialization.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.List;

public class DWServiceStandardStatisticsModel {

	private List<String> serverStartList;

	private transient List<DWThreadInfo> noResponseList;
	
	private String noResponseBrieflyInfo;
}
