/*
 * Serves saved data files to callers. It reads one file or a group of files as text, lists the
 * file names of a directory as a small JSON array, checks that a path resolves inside ./data, and
 * pretty-prints JSON text. File reading goes through FileUtil, which ends lines with "\n";
 * getFormatValue turns them into "\r\n" for output.
 */
package com.drarenor.testcenter.dwrequester.service;

import com.drarenor.testcenter.dwrequester.util.FileUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SaveService {

  /**
   * Template for one list entry, where {{target}} is replaced with the file name minus its
   * extension.
   */
  private static final String FILE_LIST_JSONOBJECT_FORMAT = "{\"documentId\":\"{{target}}\"}";

  /**
   * The existence check reports a missing path as FileNotFoundException before FileUtil tries to
   * open it.
   */
  public static String getSingleFileContext(String path) throws IOException {
    File file = new File(path);
    if (!file.exists()) {
      throw new FileNotFoundException("Not Found");
    }
    return FileUtil.readFileWithGsonCheck(path);
  }

  public static String getSubGroupFilesContext(String path, String group, String subGroup)
      throws Exception {
    return FileUtil.readSubGroupFiles(path, group, subGroup);
  }

  /**
   * listFiles gives null when the path is not a readable directory, which yields "[]".
   * Subdirectories are skipped and extensions dropped, so a.json and b.txt give
   * [{"documentId":"a"},{"documentId":"b"}] in listFiles order, and a.json with a.txt give "a"
   * twice. The comma after the last entry is removed by replacing ",]" with "]", so an empty
   * directory also yields "[]".
   */
  public static String getSaveDataList(String path) throws Exception {
    File directory = new File(path);
    File[] files = directory.listFiles();

    if (files == null) {
      return "[]";
    }

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("[");
    for (File file : files) {
      if (!file.isDirectory()) {
        String pureFileName = FilenameUtils.removeExtension(file.getName());
        stringBuilder.append(FILE_LIST_JSONOBJECT_FORMAT.replace("{{target}}", pureFileName));
        stringBuilder.append(",");
      }
    }

    stringBuilder.append("]");
    return stringBuilder.toString().replace(",]", "]");
  }

  /**
   * whether the path stays inside the ./data folder, after its "." and ".." segments are resolved.
   */
  public static boolean isInDataFolder(String path) {
    // Both paths are made absolute against the working directory. Path.startsWith compares whole
    // name elements, so ./database does not count as inside ./data.
    Path dataFolder = Paths.get("./data").toAbsolutePath().normalize();
    return Paths.get(path).toAbsolutePath().normalize().startsWith(dataFolder);
  }

  /**
   * this method for change some mark , such as "\n".
   */
  public static String getFormatValue(String value) throws Exception {
    // Gson parses the text into a HashMap, so the top level must be a JSON object and key order is
    // not kept. JSONObject.toString(5) indents each level by five spaces, and each "\n" is then
    // widened to "\r\n".
    Map<?, ?> object = new Gson().fromJson(value, HashMap.class);
    JSONObject jsonObject = new JSONObject(object);
    String formatValue = jsonObject.toString(5);
    formatValue = formatValue.replaceAll("(\n)", "\r\n");
    return formatValue;
  }
}
