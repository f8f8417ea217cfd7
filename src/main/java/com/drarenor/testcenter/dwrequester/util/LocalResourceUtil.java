package com.drarenor.testcenter.dwrequester.util;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LocalResourceUtil {
	/**
	 * @param path Inner file resource path, eg: json/example/testCenter/testCenterSearchIndexJsonPerformanceTest.json
	 * @return
	 * @throws Exception
	 */
	public static InputStream getInnerFileAsInputStream(String path) throws Exception {
		// Resolved by the class loader of DWRequesterServer, so the path is relative to the
		// classpath root with no leading slash; returns null when no resource matches.
		return DWRequesterServer.class.getClassLoader().getResourceAsStream(path);
	}

	/**
	 * @param path Inner file resource path, eg: json/example/testCenter/testCenterSearchIndexJsonPerformanceTest.json
	 * @return
	 * @throws Exception
	 */
	public static String getInnerFileAsString(String path) throws Exception {
		InputStream inputStream = getInnerFileAsInputStream(path);
		return getFileAsString(inputStream);
	}

	/**
	 * @param path Outer file absolute path, eg: D:\\project\\src\\main\\resources\\json\\example\\testCenter\\say.json
	 * @return
	 * @throws Exception
	 */
	public static InputStream getOuterFileAsInputStream(String path) throws Exception {
		return new FileInputStream(path);
	}

	/**
	 * @param path Outer file absolute path, eg: D:\\project\\src\\main\\resources\\json\\example\\testCenter\\say.json
	 * @return
	 * @throws Exception
	 */
	public static String getOuterFileAsString(String path) throws Exception {
		try {
			InputStream inputStream = getOuterFileAsInputStream(path);
			return getFileAsString(inputStream);
		} catch (Exception e) {
			System.out.println("can't get resource -> " + path);
			e.printStackTrace();
			// Any failure is printed and turned into null, so callers must check for null instead
			// of catching.
			return null;
		}
	}

	private static String getFileAsString(InputStream inputStream) throws Exception {
		BufferedReader bufferedReader = null;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			String line;
			// Lines keep their terminators, so the result has the file's original line breaks,
			// whether "\n", "\r\n" or a lone "\r".
			while ((line = readLineWithTerm(bufferedReader)) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bufferedReader != null) {
				try {
					// Closing the reader also closes the wrapped input stream.
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * The facility of the class reads the buffer with a terminator ( "\ n", "\ r")
	 * The read line string with the terminator
	 * @param bufferedReader
	 * @return
	 * @throws IOException
	 */
	private static String readLineWithTerm(BufferedReader bufferedReader) throws IOException {
	    // The one-character lookahead after '\r' needs mark/reset; BufferedReader always supports
	    // it.
	    if (!bufferedReader.markSupported()) {
	        throw new IllegalArgumentException("reader must support mark()");
	    }

	    final StringBuilder line = new StringBuilder();
	    for (int c; (c=bufferedReader.read())!=-1;) {
	        char ch = (char) c;
	        line.append(ch);
	        if (ch == '\n')
	        	break;
	        if (ch != '\r')
	            continue;

	        // A '\r' followed by '\n' is one terminator; any other character, or end of stream, is
	        // pushed back so it starts the next line.
	        bufferedReader.mark(1);
	        ch = (char) bufferedReader.read();
	        if (ch == '\n') {
	        	line.append(ch);
	        }
            else {
	        	bufferedReader.reset(); 
	        }
	        break;
	    }

	    // The builder is empty only when end of stream came first, so null means no more lines;
	    // any real line holds at least one character.
	    return line.length() == 0 ? null : line.toString();
	}
}
