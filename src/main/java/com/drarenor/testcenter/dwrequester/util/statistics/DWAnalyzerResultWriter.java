/*
 * Contract for exporting an analyzer result: write reads it from params under the analyzerResult
 * key and returns a map holding the record id, while addAdapter registers per-key cell writers.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;

import java.util.Map;

public interface DWAnalyzerResultWriter<
	T extends DWAbstractAnalyzerContext<?>> {
	public static final String PARAM_KEY_ANALYZER_RESULT = "analyzerResult";
	public static final String RESULT_KEY_RECORD_ID = "id";
	
	Map<String, Object> write(T context, Map<String, Object> params) throws Exception;
	
	void addAdapter(DWCellMapValueWriterAdapter adapter);
}
