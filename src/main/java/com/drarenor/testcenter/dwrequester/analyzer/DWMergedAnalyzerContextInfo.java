/*
 * Pairs an analyzer context with a flag that says whether it is the last merged one. Both values
 * are set once by the constructor and only read after that.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

public class DWMergedAnalyzerContextInfo {

	private boolean lastMergedContext = false;
	private DWAbstractAnalyzerContext<?> context = null;

	protected DWMergedAnalyzerContextInfo(boolean lastMergedContext, DWAbstractAnalyzerContext<?> context) {
		this.lastMergedContext = lastMergedContext;
		this.context = context;
	}

	public DWAbstractAnalyzerContext<?> getContext() {
		return context;
	}

	public boolean isLastMergedContext() {
		return lastMergedContext;
	}
}
