/*
 * Carries one run's state between DWLogToExcel's steps: the raw setting and log-file arguments,
 * the startup directory, the log paths found and the setting map. parameters is null until
 * setParameters is called. getLogFiles returns the list itself, which callers fill in place.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWLogToExcelContext {
	private String settingFile;
	private String inputLogFile;
	private List<String> logFiles = new ArrayList<>();
	private String userDir;
	private Map<String, Object> parameters;

	public DWLogToExcelContext(String settingFile, String logFile, String userDir) {
		this.settingFile = settingFile;
		this.inputLogFile = logFile;
		this.userDir = userDir;
	}

	public String getSettingFile() {
		return settingFile;
	}

	public String getInputLogFile() {
		return inputLogFile;
	}

	public List<String> getLogFiles() {
		return logFiles;
	}

	public String getUserDir() {
		return userDir;
	}

	protected void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

}
