/*
 * Reads and writes UTF-8 text files for the saved-data features. readFile joins lines with "\n"
 * and drops a leading byte order mark, and readFileWithGsonCheck builds on it. readSubGroupFiles
 * wraps every matching file in a directory into one JSON-like text with a "datas" array.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FileUtil {

  /**
   * The Unicode byte order mark, which UTF-8 decoding leaves in place as the first character.
   */
  private static final String UTF8_BOM = "\uFEFF";

  public static String readFileWithGsonCheck(String path) throws IOException {
    String content = FileUtil.readFile(path);

    if (content != null) {
      content = content.replaceAll("(\r\n)", "\n");
    }

    return content;
  }

  /**
   * readLine splits on "\n", "\r" or "\r\n" and drops the terminator, so each line is re-ended
   * with "\n" and a non-empty result always ends with it; "a\r\nb" gives "a\nb\n".
   */
  public static String readFile(String path) throws IOException {
    InputStreamReader inputStream = new InputStreamReader(new FileInputStream(path), "UTF-8");
    BufferedReader bufferedReader = new BufferedReader(inputStream);
    try {
      StringBuilder stringBuilder = new StringBuilder();
      String lineContext = bufferedReader.readLine();
      while (lineContext != null) {
        stringBuilder.append(lineContext);
        stringBuilder.append("\n");
        lineContext = bufferedReader.readLine();
      }

      /**
       * Ensure file encoding if start with BOM header, file location
       */
      return removeUTF8BOM(path, stringBuilder.toString());
    } finally {
      // Closing the BufferedReader also closes the wrapped reader and the file stream.
      bufferedReader.close();
    }
  }

  /**
   * Ensure file encoding if start with BOM header, remove it to avoid header error.
   */
  private static String removeUTF8BOM(String path, String value) {
    // Only one leading mark is removed, and the warning with the path goes to standard output.
    if (value.startsWith(FileUtil.UTF8_BOM)) {
      value = value.substring(1);
      if (path != null) {
        System.out.println("Warning! file contented BOM header ->" + path);
      }
    }

    return value;
  }

  /**
   * Files matching *.<extensionName> directly inside path are read in listFiles order and joined
   * by a comma, the line separator and two tabs, between the opening "datas" lines and the closing
   * lines. Each file's text keeps its own trailing "\n". A missing directory or no match gives an
   * empty array, and a file that fails to read is logged and left out.
   */
  public static String readSubGroupFiles(String path, String group, String extensionName)
      throws IOException {
    String lineFeed = System.getProperty("line.separator");

    // Start handle context
    StringBuffer content = new StringBuffer();
    content.append("{").append(lineFeed);
    content.append("\t\"datas\" : [").append(lineFeed);

    // List files
    File groupDir = new File(path);
    // WildcardFileFilter built from a single pattern matches case-sensitively, so "*.json" does
    // not match "A.JSON".
    FileFilter filter = new WildcardFileFilter("*." + extensionName);
    File[] subGroupFiles = groupDir.listFiles(filter);

    // handle file content
    List<String> fileContextList = new ArrayList<String>();
    if (subGroupFiles != null) {
      for (File singleFile : subGroupFiles) {
        try {
          String singleFileContent = FileUtil.readFileWithGsonCheck(singleFile.getAbsolutePath());
          fileContextList.add(singleFileContent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // connect file context
    String[] fileContextArray = new String[fileContextList.size()];
    fileContextArray = fileContextList.toArray(fileContextArray);
    String finalContent = String.join("," + lineFeed + "\t\t", fileContextArray);

    // Back to front page
    content.append(finalContent);
    content.append("\t]").append(lineFeed);
    content.append("\t}").append(lineFeed);

    return content.toString();
  }

  /**
   * Creates or truncates the file and writes the text as UTF-8; an error is printed and rethrown,
   * and close in finally flushes the buffer.
   */
  public static void writeFile(String path, String value) throws IOException {
    Writer out = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
    try {
      out.write(value);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      out.close();
    }
  }

}
