/*
 * Implements the statistics contract as a no-op: consume and summary ignore their input, and
 * getStatistics and outputStatistics return null without calling the writer, so callers of this
 * variant receive no result map.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.Map;

public class DWSimpleStatistics implements DWServiceStatistics<DWSimpleAnalyzerContext> {

	@Override
	public void consume(DWSimpleAnalyzerContext context, DWThreadInfo threadInfo) {
		// nothing
	}

	@Override
	public void summary(DWSimpleAnalyzerContext context) {
		// nothing
	}

	@Override
	public Map<String, Object> getStatistics(DWSimpleAnalyzerContext context, boolean briefly) {
		// nothing
		return null;
	}

	@Override
	public Map<String, Object> outputStatistics(
			DWSimpleAnalyzerContext context,
			DWAnalyzerResultWriter<DWSimpleAnalyzerContext> writer) throws Exception {
		// nothing
		return null;
	}

}
