/*
 * Runs a command-line log analysis. main builds a class loader from the manifest's Rsrc-Class-Path
 * entries and calls execute on the copy of this class that the loader returns. execute reads up to
 * six positional arguments and loads the JSON setting file into a DWLogToExcelContext. It then
 * finds the log files and export directory, adds search settings and conditions to the context's
 * parameter map, and passes that map to DWLogAnalyzer.analyze. The checks must run in order,
 * because the later ones read parameters that checkSettingFile stores in the shared context.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.jdt.internal.jarinjarloader.RsrcURLStreamHandlerFactory;

public class DWLogToExcel {

	private static final String SETTING_KEY_LOG_DIRECTORIES = "logDirectories";
	private static final String REDIRECTED_CLASS_PATH_MANIFEST_NAME = "Rsrc-Class-Path";
	private static final String JAR_INTERNAL_URL_PROTOCOL_WITH_COLON = "jar:" + "rsrc" + ":";
	private static final String JAR_INTERNAL_SEPARATOR = "!/";
	private static final String INTERNAL_URL_PROTOCOL_WITH_COLON = "rsrc" + ":";
	private static final String PATH_SEPARATOR = "/";

	private static void log(String content) {
		log(content, 0);
	}

	/**
	 * When indent is positive, the text gets that many dashes and a ">" in front of it, so indent
	 * 2 and "x" print "-->x". An indent of zero or less prints the text unchanged.
	 */
	private static void log(String content, int indent) {
		String msg = "";

		if (indent > 0) {
			String ln = String.join("", Collections.nCopies(indent, "-"));
			msg = ln + ">" + content;
		} else {
			msg = content;
		}

		System.out.println(msg);
	}

	private static void logError(String content) {
		logError(content, 0);
	}

	/**
	 * Errors go through log, so they are printed to standard output, not standard error.
	 */
	private static void logError(String content, int indent) {
		log("[ERROR]" + content, indent);
	}

	/**
	 * execute is looked up with a String[] parameter. args is wrapped in an Object[] so that
	 * invoke passes it as that one argument and does not spread its elements.
	 */
	public static void main(String[] args) throws Exception {
		ClassLoader jceClassLoader = initClassLoader();
		Class analyzerClass = Class.forName(DWLogToExcel.class.getName(), true, jceClassLoader);
		Method executeMethod = analyzerClass.getMethod("execute", args.getClass());
		executeMethod.invoke(null, new Object[] { args });
	}

	/**
	 * Any failure while loading the properties gives "[error!]". A properties file without a
	 * version key gives null, which is printed as "null".
	 */
	private static String getVersion() {
		String ver = "?";
		Properties prop = new Properties();
		try {
			try (InputStream in = LocalResourceUtil.getInnerFileAsInputStream("properties/private-config.properties")) {
				prop.load(in);
			}
			ver = prop.getProperty("version");
		} catch (Exception e) {
			e.printStackTrace();
			ver = "[error!]";
		}
		return ver;
	}

	public static void execute(String[] args)
			throws Exception {

		/* log actionable values */
		log("***DWLogAnalyzer start to analyze logs...");
		log("DWRequester version = " + getVersion());

		// A missing positional argument becomes an empty string, never null. With only two
		// arguments, the time, service and detail options are all empty.
		String settingName = args != null && args.length > 0 ? args[0] : "";
		String logFile = args != null && args.length > 1 ? args[1] : "";
		String startTime = args != null && args.length > 2 ? args[2] : "";
		String endTime = args != null && args.length > 3 ? args[3] : "";
		String serviceName = args != null && args.length > 4 ? args[4] : "";
		String collectServiceDetails = args != null && args.length > 5 ? args[5] : "";

		log("args0 - setting name = " + settingName, 1);
		log("args1 - log file = " + logFile, 1);
		log("args2 - condition - start time= " + startTime, 1);
		log("args3 - condition - end time = " + endTime, 1);
		log("args4 - condition - service name = " + serviceName, 1);
		log("args5 - option - collect service details = " + collectServiceDetails, 1);

		String userDir = System.getProperty("user.dir");
		log("startup path = " + userDir, 1);

		DWLogToExcelContext context = new DWLogToExcelContext(settingName, logFile, userDir);

		// The checks must short-circuit: checkLogFile and checkExportDirectory read
		// context.getParameters(), which stays null until checkSettingFile succeeds.
		boolean settingFileExist = checkSettingFile(context);
		boolean logFileExist = settingFileExist && checkLogFile(context);
		boolean exportDirectoryExist = settingFileExist && checkExportDirectory(context);

		boolean success = settingFileExist && logFileExist && exportDirectoryExist;
		if (success) {
			/* initial parameters */
			initParameters(context);

			/* set parameters */
			Map<String, Object> parameters = context.getParameters();
			// Both bounds must be non-empty. A start time without an end time sets no time-range
			// flag, although both raw values still go into the condition map.
			boolean hasTimeRangeCondition = startTime != null && !startTime.isEmpty()
					&& endTime != null && !endTime.isEmpty();

			boolean hasServiceCondition = serviceName != null && !serviceName.isEmpty();

			parameters.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_HAS_TIME_RANGE_CONDITION,
					hasTimeRangeCondition);
			parameters.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_HAS_SERVICE_CONDITION,
					hasServiceCondition);

			Map<String, Object> condition = new HashMap<>();
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_START_TIME, startTime);
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_END_TIME, endTime);
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_SERVICE_NAME, serviceName);
			// Only "y", in either case, turns details on; "yes" or "1" count as false.
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_COLLECT_SERVICE_DETAILS,
					"y".equalsIgnoreCase(collectServiceDetails));
			parameters.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_CONDITION, condition);

			log("start to analyze...", 5);
			// A timing line is printed only when the result is a Map that holds "f-duration"; any
			// other result is ignored.
			Object result = DWLogAnalyzer.analyze(context.getParameters());
			if (result instanceof Map) {
				Map<String, Object> processResult = (Map<String, Object>) result;
				if (processResult.containsKey("f-duration")) {
					log("spending time -> " + processResult.get("f-duration"), 8);
				}
			}
			log("analyzing is completed!", 5);
		}

		log("***DWLogAnalyzer exist...");
	}

	/**
	 * Reads the optional top-level exportDirectory setting. mkdir creates at most the last path
	 * element. The method returns true in every case, so this step only logs and never stops the
	 * run.
	 */
	private static boolean checkExportDirectory(DWLogToExcelContext context) throws Exception {
		int indent = 2;
		String exportDirectoryPath = (String) context.getParameters().get("exportDirectory");

		if (exportDirectoryPath == null || exportDirectoryPath.isEmpty() == true) {
			log("export directory is not assigned, will export in the log directory!", indent);
		} else {
			File exportDirectory = new File(exportDirectoryPath);
			exportDirectory.mkdir();
			log("export directory = " + exportDirectory.getAbsoluteFile(), indent);
		}

		return true;
	}

	/**
	 * Precondition: checkLogFile succeeded, which means at least one path was added, so get(0)
	 * cannot fail. The first file found becomes filePath, and the rest go to logFilePaths in the
	 * order they were found. For example, matches in directories A and then B give A's file as
	 * filePath and [B's file] as logFilePaths.
	 */
	private static boolean initParameters(DWLogToExcelContext context) throws Exception {
		Map<String, Object> setting = context.getParameters();
		setting.put("searchMode", 1);

		setting.put("targetStartNumber", "*");

		List<String> logFiles = context.getLogFiles();
		String firstLog = logFiles.get(0);
		setting.put("filePath", firstLog);
		if (logFiles.size() > 1) {
			List<String> otherLogs = logFiles.subList(1, logFiles.size());
			setting.put("logFilePaths", otherLogs);
		}

		return true;
	}

	/**
	 * If logDirectories is set, the argument is treated as a bare file name and searched for in
	 * each listed directory, and every match is kept. If it is not set, the argument is a path
	 * resolved against the working directory. The check fails on an empty name or when no file is
	 * found.
	 */
	private static boolean checkLogFile(DWLogToExcelContext context) {
		int indent = 2;
		boolean success = true;
		@SuppressWarnings("unchecked")
		List<String> logDirectories = (List<String>) context.getParameters().get(SETTING_KEY_LOG_DIRECTORIES);
		boolean hasAssignedLogDirectory = logDirectories != null && logDirectories.size() > 0;

		String logFileName = context.getInputLogFile();
		if (logFileName == null || logFileName.isEmpty()) {
			logError("logFile is null or empty.");
			success = false;
		} else {
			if (hasAssignedLogDirectory) {
				int seq = 1;
				// seq counts every listed directory, whether it exists or not, so the numbers
				// follow the order in the setting file.
				for (String logDirectory : logDirectories) {
					File directory = new File(logDirectory);
					if (directory.exists()) {
						log((seq++) + ".log directory = " + directory.getAbsolutePath(), indent);

						Path logPath = Paths.get(logDirectory, logFileName);
						File logFile = logPath.toFile();

						if (logFile.exists()) {
							log("found log file = " + logFile.getAbsolutePath(), indent + 3);
							context.getLogFiles().add(logFile.getAbsolutePath());
						}
					} else {
						log((seq++) + ".log directory = " + directory.getAbsolutePath() + " is not exist!", indent);
					}
				}

				if (context.getLogFiles().size() == 0) {
					success = false;
					logError("Can not found any log file('" + logFileName + "' in all log directories!", indent);
				}
			} else {
				// check log file path
				File logFile = new File(logFileName);
				if (logFile.exists() == false) {
					logError("log file = " + logFile.getAbsolutePath() + " is not exist!", indent);
					success = false;
				} else {
					log("log file = " + logFile.getAbsolutePath(), indent);
					context.getLogFiles().add(logFile.getAbsolutePath());
				}
			}
		}

		return success;
	}

	/**
	 * Checks the setting path, then parses the whole JSON file with Gson into a map, in which
	 * numbers become Double and arrays become lists. The file must contain a logAnalyzer entry,
	 * but the entire top-level map becomes the context parameters. Whenever this returns false,
	 * the parameters stay unset.
	 */
	private static boolean checkSettingFile(DWLogToExcelContext context) {
		int indent = 2;
		String settingFile = context.getSettingFile();
		boolean success = true;
		if (settingFile == null || settingFile.isEmpty() == true) {
			logError("settingFile is null or empty.");
			success = false;
		} else {
			// check setting file path
			File file = new File(settingFile);
			if (file.exists() == false) {
				logError("setting file = " + file.getAbsolutePath() + " is not exist!", indent);
				success = false;
			} else {
				log("setting file = " + file.getAbsolutePath(), indent);
			}
		}

		if (success) {
			Gson gson = new Gson();
			try (JsonReader reader = new JsonReader(new FileReader(context.getSettingFile()))) {
				Map<String, Object> data = gson.fromJson(reader, Map.class);

				// 檢查有無logAnalyzer parameters
				Map<String, Object> logAnalyzerParameters = data != null ? (Map<String, Object>) data.get("logAnalyzer")
						: null;
				if (logAnalyzerParameters == null) {
					logError("setting file has no [logAnalyzer] parameters", indent);
					success = false;
				} else {
					System.out.println("setting content ->" + data);
					context.setParameters(data);
				}
			} catch (IOException e) {
				logError("loading setting file failed!", indent);
				e.printStackTrace();
				success = false;
			}
		}

		return success;
	}

	/**
	 * Builds a URLClassLoader over the manifest's rsrc entries and makes it the thread's context
	 * loader. Any Exception is printed, and null is returned in that case.
	 */
	private static ClassLoader initClassLoader() {
		/* 建立class loader */
		ClassLoader jceClassLoader = null;
		try {
			String[] rsrcClassPath = getManifestClassPathResources();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// The JVM accepts a URL stream handler factory only once, and a second call throws an
			// Error that the catch below does not handle. This method must therefore run once per
			// process.
			URL.setURLStreamHandlerFactory(new RsrcURLStreamHandlerFactory(cl));
			URL[] rsrcUrls = new URL[rsrcClassPath.length];
			for (int i = 0; i < rsrcClassPath.length; i++) {
				String rsrcPath = rsrcClassPath[i];
				// An entry ending in "/" is a directory and becomes an "rsrc:" URL. Any other
				// entry is a nested jar, so "lib/a.jar" becomes "jar:rsrc:lib/a.jar!/" and "./"
				// becomes "rsrc:./".
				if (rsrcPath.endsWith(DWLogToExcel.PATH_SEPARATOR)) {
					rsrcUrls[i] = new URL(DWLogToExcel.INTERNAL_URL_PROTOCOL_WITH_COLON + rsrcPath);
				} else {
					rsrcUrls[i] = new URL(DWLogToExcel.JAR_INTERNAL_URL_PROTOCOL_WITH_COLON + rsrcPath
							+ DWLogToExcel.JAR_INTERNAL_SEPARATOR);
				}
			}
			jceClassLoader = new URLClassLoader(rsrcUrls, getParentClassLoader());
			Thread.currentThread().setContextClassLoader(jceClassLoader);
			log("jceClassLoader = " + jceClassLoader.getClass().getName(), 9);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jceClassLoader;
	}

	/**
	 * The platform loader is looked up by reflection. On a runtime without getPlatformClassLoader
	 * this returns null, and a URLClassLoader with a null parent delegates to the bootstrap
	 * loader.
	 */
	private static ClassLoader getParentClassLoader() throws InvocationTargetException, IllegalAccessException {
		Method platformClassLoader;
		try {
			platformClassLoader = ClassLoader.class.getMethod("getPlatformClassLoader", (Class[]) null);
			return (ClassLoader) platformClassLoader.invoke(null, (Object[]) null);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Scans every MANIFEST.MF the context loader can see and returns the first Rsrc-Class-Path
	 * value, split on spaces. Manifests that cannot be read or lack the attribute are skipped, and
	 * the result is null when no manifest has it.
	 */
	private static String[] getManifestClassPathResources() throws IOException {
		Enumeration<?> resEnum = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
		while (resEnum.hasMoreElements()) {
			try {
				URL url = (URL) resEnum.nextElement();
				InputStream is = url.openStream();
				if (is == null) {
					continue;
				}
				Manifest manifest = new Manifest(is);
				is.close();
				Attributes mainAttribs = manifest.getMainAttributes();
				String rsrcCP = mainAttribs.getValue(REDIRECTED_CLASS_PATH_MANIFEST_NAME);
				if (rsrcCP == null) {
					continue;
				}
				return splitSpaces(rsrcCP);
			} catch (Exception e) {
				// Assume there is no such Manifest.
			}
		}
		return null;
	}

	/**
	 * Splits on single spaces only and drops empty pieces. "a.jar  b.jar" gives ["a.jar",
	 * "b.jar"], because the second space leaves pos equal to start. An empty line gives an empty
	 * array, and tabs do not separate entries.
	 */
	private static String[] splitSpaces(String line) {
		if (line == null) // GIGO
			return null;
		List<String> result = new ArrayList<>();
		int pos = 0;
		while (pos < line.length()) {
			int start = pos;
			pos = line.indexOf(' ', pos);
			if (pos == -1)
				pos = line.length();
			if (pos > start)
				result.add(line.substring(start, pos));
			pos++;
		}
		return result.toArray(new String[result.size()]);
	}
}
