/*
 * Holds the per-log-file state for one analysis run: the request parameters, whether the log is a
 * gateway or a dubbo log, the marker strings used to recognise lines, a map of threads, a
 * free-form data map, optional merge info and statistics built by the subclass. The constructor
 * reads a nested "logAnalyzer" map with "dwGateway", "dwDubbo" and "public" sub-maps. It picks the
 * log type, fills every marker from the chosen sub-map or from built-in defaults, and calls
 * createStatistics last. A context is in merge mode once another context has been attached through
 * setMergedContext.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStatistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class DWAbstractAnalyzerContext<T extends DWServiceStatistics<?>> {
	private Integer id;

	protected Integer getId() {
		return id;
	}

	/**
	 * Returns the id of the context currently merged into this one, or null outside merge mode.
	 */
	public Integer getMergedId() {
		if (isMergeMode()) {
			return getMergedContextInfo().getContext().getId();
		}
		return null;
	}
	
	/**
	 * For example, a merged context with id 3 gives "[Log.3]", a merged context with a null id
	 * gives "[Log.?]", and outside merge mode the result is an empty string.
	 */
	public String getIdMark() {
		if (isMergeMode()) {
			String idString = "?";
			if (mergedContextInfo.getContext().getId() != null) {
				idString = mergedContextInfo.getContext().getId().toString();
			}
			return "[Log." + idString + "]";
		}
		return "";
	}
	
	/**
	 * Called at the end of the superclass constructor. Java runs subclass field initializers only
	 * after this returns, so an implementation cannot rely on its own initialized fields yet,
	 * though parameters and the markers are already set.
	 */
	@SuppressWarnings("rawtypes")
	abstract T createStatistics();
	private T statistics;
	
	public T getStatistics() {
		return statistics;
	}

	/****************************************
	 * 用來分辨是否是Gateway的Log
	 ***************************************/
	// 決定是否是gateway log,否則是dubbo
	public static final String SETTING_LOG_TYPE = "logType";
	/**
	 * Starts as true. The constructor overwrites it from logType or from the file suffix.
	 */
	public boolean isGateway = true;

	// 用來判斷是否為Gateway的Log，配置檔中的關鍵字參數
	public static final String PARAM_KEY_SETTING = "logAnalyzer";
	public static final String SETTING_DWGATEWAY = "dwGateway";
	public static final String SETTING_DWDUBBO = "dwDubbo";
	private static final String SETTING_LOG_SUFFIX = "logSuffix";
	private static final String SETTING_SERVER_START_KEY = "serverStartKey";
	private static final String SETTING_THREAD_START_KEY = "threadStartKey";
	private static final String SETTING_THREAD_INPUT_KEY = "threadInputKey";
	private static final String SETTING_THREAD_OUTPUT_KEY = "threadOutputKey";
	private static final String SETTING_THREAD_EXCEPTION_KEY = "threadExceptionKey";
	private static final String SETTING_THREAD_INVOKE_OTHER_SERVICE_KEY = "threadInvokeOtherServiceKey";
	private static final String SETTING_THREAD_START_AND_INPUT_IN_THE_SAME_LINE_KEY = "threadStartAndInputInTheSameLine";
	public static final String SETTING_PUBLIC = "public";
	public static final String SETTING_ALERT_INV_BASE_COUNT = "alertInvBaseCount";
	public static final String SETTING_EXPORT_ANALYZER_RESULT_SHEET = "exportAnalyzerResultSheet";
	
	public static final String PARAM_KEY_FILE_PATH = "filePath";
	public static final String PARAM_KEY_LOG_FILE_PATHS = "logFilePaths";
	
	public static final String PARAM_KEY_EXPORT_DIRECTORY = "exportDirectory";
	
	/**
	 * These are fallback markers, used when the chosen sub-map lacks a key. The gateway start key
	 * and input key are the same string, and gateway logs default threadStartAndInputInTheSameLine
	 * to true.
	 */
	public static final String dubbo_serverStartKey = "Server starting...";
	public static final String dubbo_threadStartKey = ">>>Inject Profile Filter>";
	public static final String dubbo_threadInputKey = "io>invoke";
	public static final String dubbo_threadOutputKey = "io>result";
	public static final String dubbo_threadExceptionKey = "io>exception";
	public static final String dubbo_threadInvokeOtherServiceKey = ">invoke";

	public static final String gw_serverStartKey = "Root WebApplicationContext: initialization started";
	public static final String gw_threadStartKey = ">invoke";
	public static final String gw_threadInputKey = ">invoke";
	public static final String gw_threadOutputKey = ">result";
	public static final String gw_threadExceptionKey = ">Exception";
	public static final String gw_threadInvokeOtherServiceKey = "Not Implement!!!";

	public boolean threadStartAndInputInTheSameLine = false;
	
	/**
	 * Filled by the constructor. The value carries a leading "." only when the type was detected
	 * by suffix and that suffix was non-empty.
	 */
	public String logSuffix;
	public String serverStartKey;
	public String threadStartKey;
	public String threadInputKey;
	public String threadOutputKey;
	public String threadExceptionKey;
	public String threadInvokeOtherServiceKey;
	
	public static final String DATA_KEY_MERGED_FILE_LIST = "mergedFileList";

	/**
	 * 是否要請求其他Context的資料進行合併
	 */
	private boolean requestToMergeData = false;
	public boolean isRequestToMergeData() {
		return requestToMergeData;
	}

	/**
	 * Merge mode is defined only by whether merged info has been set. The requestToMergeData flag
	 * plays no part in it.
	 */
	public boolean isMergeMode() {
		return mergedContextInfo != null;
	}
	private DWMergedAnalyzerContextInfo mergedContextInfo;
	protected void setMergedContext(DWMergedAnalyzerContextInfo mergedContextInfo) {
		this.mergedContextInfo = mergedContextInfo;
	}
	public DWMergedAnalyzerContextInfo getMergedContextInfo() {
		return mergedContextInfo;
	}
	
	private String filePath;

	private boolean outputInTheSamePath = true;
	public boolean isOutputInTheSamePath() {
		return outputInTheSamePath;
	}
	
	/**
	 * Unboxes the stored object, so it throws NullPointerException if "searchMode" is missing and
	 * ClassCastException if the value is not an Integer. The factory writes it as an int, which is
	 * why this works for contexts built there.
	 */
	public int getSearchMode() {
		return (int) parameters.get("searchMode");
	}
	
	public boolean hasCustomExportDirectory() {
		String exportDirectory = getCustomExportDirectory();
		return exportDirectory != null && !exportDirectory.isEmpty();
	}
	public String getCustomExportDirectory() {
		return (String) parameters.get(PARAM_KEY_EXPORT_DIRECTORY);
	}
	
	/**
	 * Mode 0 is the only mode that lists start times only.
	 */
	public boolean isListStartTimesOnly() {
		int searchMode = getSearchMode();
		if(searchMode == 0) {
			return true;
		}
		return false;
	}
	
	private Map<String, DWThreadInfo> threadList = new HashMap<>();
	/**
	 * Replaced by the constructor's argument just before createStatistics. Until then it is an
	 * empty map, so getSearchMode would fail if called earlier in construction.
	 */
	protected Map<String, Object> parameters = new HashMap<>();

	public DWAbstractAnalyzerContext(Integer id, Map<String, Object> parameters) {
		this.id = id;
		/****************************************
		 * 用來判斷是DWGateway或DWDubbo的log
		 ***************************************/
		filePath = (String) parameters.get(PARAM_KEY_FILE_PATH);
		// Empty maps let the lookups below run without null checks when a sub-map is absent. They
		// are read-only, which is fine because only get and containsKey are used on them.
		Map<String, Object> setting = Collections.emptyMap();
		Map<String, Object> gatewaySetting = Collections.emptyMap();
		Map<String, Object> dubboSetting = Collections.emptyMap();
		Map<String, Object> publicSetting = Collections.emptyMap();
		// If "logAnalyzer" is missing or not a map, a message is printed and every value falls
		// back to its default.
		if (parameters.get(PARAM_KEY_SETTING) instanceof Map) {
			setting = (Map<String, Object>) parameters.get(PARAM_KEY_SETTING);
			if(setting.get(SETTING_DWGATEWAY) instanceof Map) {
				gatewaySetting = (Map<String, Object>) setting.get(SETTING_DWGATEWAY);
			}
			if(setting.get(SETTING_DWDUBBO) instanceof Map) {
				dubboSetting = (Map<String, Object>) setting.get(SETTING_DWDUBBO);
			}
			if(setting.get(SETTING_PUBLIC) instanceof Map) {
				publicSetting = (Map<String, Object>) setting.get(SETTING_PUBLIC);
			}																
		} else {
			System.out.println("parameter's logAnalyzer is not correct.");
		}
		// The gateway suffix defaults to "gw" and the dubbo suffix to an empty string.
		String gatewayLogSuffix = getParameterValue(gatewaySetting, SETTING_LOG_SUFFIX, "gw");
		String dubboLogSuffix = getParameterValue(dubboSetting, SETTING_LOG_SUFFIX, "");
		
		String logType = (String) parameters.get(SETTING_LOG_TYPE);
		// An explicit logType, compared case-insensitively, overrides detection by suffix.
		if( SETTING_DWGATEWAY.equalsIgnoreCase(logType) ) {
			this.isGateway = true;
		} else if (SETTING_DWDUBBO.equalsIgnoreCase(logType)) {
			this.isGateway = false;
		} else {
			// 如果沒有設定 logType 改用此方法判斷
			if(dubboLogSuffix != null && dubboLogSuffix.length() > 0 ) {
				dubboLogSuffix = "." + dubboLogSuffix;
				this.isGateway = filePath == null || !filePath.toLowerCase().endsWith(dubboLogSuffix);
			}
			if(gatewayLogSuffix != null && gatewayLogSuffix.length() > 0 ) {
				gatewayLogSuffix = "." + gatewayLogSuffix;
				this.isGateway = filePath != null && filePath.toLowerCase().endsWith(gatewayLogSuffix);
			}
		}
		// From here on, every marker is read from the sub-map for the chosen type only.
		setting = isGateway? gatewaySetting : dubboSetting;
		logSuffix = isGateway ? gatewayLogSuffix : dubboLogSuffix;
		serverStartKey = getParameterValue(setting, SETTING_SERVER_START_KEY , (isGateway ? gw_serverStartKey : dubbo_serverStartKey));
		threadStartKey = getParameterValue(setting, SETTING_THREAD_START_KEY, (isGateway ? gw_threadStartKey : dubbo_threadStartKey));
		threadInputKey = getParameterValue(setting, SETTING_THREAD_INPUT_KEY, (isGateway ? gw_threadInputKey : dubbo_threadInputKey));
		threadOutputKey = getParameterValue(setting, SETTING_THREAD_OUTPUT_KEY, (isGateway ? gw_threadOutputKey : dubbo_threadOutputKey));
		threadExceptionKey = getParameterValue(setting, SETTING_THREAD_EXCEPTION_KEY, (isGateway ? gw_threadExceptionKey : dubbo_threadExceptionKey));
		threadInvokeOtherServiceKey = getParameterValue(setting, SETTING_THREAD_INVOKE_OTHER_SERVICE_KEY, (isGateway ? gw_threadInvokeOtherServiceKey : dubbo_threadInvokeOtherServiceKey));
		// Defaults to true for gateway logs and false for dubbo logs.
		threadStartAndInputInTheSameLine = getParameterValue(setting, SETTING_THREAD_START_AND_INPUT_IN_THE_SAME_LINE_KEY, isGateway);
		// Read from the "public" sub-map whatever the log type. The defaults are 200 and false.
		alertInvBaseCount = getParameterValue(publicSetting, SETTING_ALERT_INV_BASE_COUNT, 200);
		exportAnalyzerResultSheet = getParameterValue(publicSetting, SETTING_EXPORT_ANALYZER_RESULT_SHEET, false);
		this.parameters = parameters;
		statistics = createStatistics();
	}
	
	/**
	 * A key that is present with a null value yields null, not the default. Any other value is
	 * turned into a string with toString.
	 */
	private static String getParameterValue(Map<String, Object> setting, String key, String defaultValue) {
		String value = defaultValue;
		if(setting.containsKey(key)) {
			if(setting.get(key) == null) {
				value = null;
			} else {
				value = setting.get(key).toString();
			}
		} 
		return value;
	}
	/**
	 * Parses through Double, so "12.7" becomes 12 by truncation. A null value or a missing key
	 * keeps the default. An unparsable value prints the error and keeps the default.
	 */
	private static int getParameterValue(Map<String, Object> setting, String key, int defaultValue) {
		int value = defaultValue;
		if(setting.containsKey(key) && setting.get(key) != null ) {
			try {
				Double doubleValue = Double.parseDouble(setting.get(key).toString());
				value = doubleValue.intValue();
			} catch(Exception e) {
				StringBuilder error = new StringBuilder();
				error.append("parameter key=").append(key).append(", value=").append(setting.get(key).toString())
					.append(" can not convert to int, use default value=").append(defaultValue);
				System.out.println(error.toString());
				e.printStackTrace();
			}
		}
		return value;
	}
	/**
	 * A key that is present with a null value gives false, not the default. A value that is not a
	 * Boolean, such as the string "true", throws ClassCastException.
	 */
	private static boolean getParameterValue(Map<String, Object> setting, String key, boolean defaultValue) {
		boolean value = defaultValue;
		if(setting.containsKey(key)) {
			if(setting.get(key) == null) {
				value = false;
			} else {
				value = (Boolean) setting.get(key);
			}
		} 
		return value;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	protected void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	private Map<String, Object> datas = new HashMap<>();
	/**
	 * Absent keys return null. The cast is unchecked, so a type mismatch shows up as
	 * ClassCastException at the caller's assignment.
	 */
	public <T> T getData(String key) {
		if(datas.containsKey(key)) {
			return (T) datas.get(key);
		}
		return null;
	}
	public void setData(String key, Object data) {
		datas.put(key, data);
	}

	public Map<String, DWThreadInfo> getThreadList() {
		return threadList;
	}

	public int getAlertInvBaseCount() {
		return alertInvBaseCount;
	}
	
	private int alertInvBaseCount;
	
	public boolean exportAnalyzerResultSheet() {
		return exportAnalyzerResultSheet;
	}
	
	private boolean exportAnalyzerResultSheet;
}
