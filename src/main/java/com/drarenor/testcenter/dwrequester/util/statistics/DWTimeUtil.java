/*
 * Converts between clock strings and millisecond counts. getTimeString takes the time token from a
 * log line, getMillseconds turns it into milliseconds since midnight, caculateSpendingTime
 * subtracts two such values, and the two format methods turn a count back into text.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DWTimeUtil {

	
	public static int caculateSpendingTime(String startTime, String finishTime){
		int start = getMillseconds(startTime);
		int finish = getMillseconds(finishTime);
		
		// Times carry no date, so crossing midnight gives a negative result: "23:59:59.900" to
		// "00:00:00.100" gives 100 - 86399900 = -86399800.
		return finish - start;
	}
	
	/**
	 * 00:00:00.000
	 * @param milliseconds
	 */
	public static String formatMillsecondsStyleStandard(int milliseconds){
		// Each unit is the total minus the larger units, e.g. 3723500 ms gives "01:02:03.500".
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
		long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
		long millseconds = milliseconds % 1000;
		
		long minutes = totalMinutes - TimeUnit.HOURS.toMinutes(hours);
		long seconds = totalSeconds - TimeUnit.MINUTES.toSeconds(totalMinutes);
		return String.format("%02d:%02d:%02d.%03d", hours,minutes,seconds,millseconds);
	}
	
	/**
	 * 
	 * milliseconds => 00時00分00秒時間 轉中文
	 * 
	 * 	e.g........
	 * 	03時02分01.500秒
	 *	03分03秒
	 * 04.250秒
	 * 5ms			
	 * @param millseconds
	 */
	public static String formatMillsecondsStyleChinese(int millseconds){
		// Zero parts are omitted: 61000 gives "01分01秒", 1500 gives "01.500秒" and 3600000 gives
		// only "01時".
		if(millseconds < 1000){
			return millseconds + "ms";
		}
		
		long spendingHours = TimeUnit.MILLISECONDS.toHours(millseconds);
		long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(millseconds);
		long spendingMinutes = totalMinutes - TimeUnit.HOURS.toMinutes(spendingHours);
		
		long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millseconds);
		long spendingSeconds = totalSeconds - TimeUnit.MINUTES.toSeconds(totalMinutes);
		long spendingMillseconds = millseconds % 1000;
		
		StringBuilder formatString = new StringBuilder(); 
		
		if(spendingHours > 0){
			formatString.append(String.format("%02d時", spendingHours));
		}
	
		if(spendingMinutes > 0){
			formatString.append(String.format("%02d分", spendingMinutes));
		}
		
		
		
		
		if((spendingSeconds > 0) || (spendingMillseconds > 0)){
			if(spendingMillseconds <= 0){
				// 02秒
				formatString.append(String.format("%02d秒", spendingSeconds));
			}else{
				// 01.000秒
				formatString.append(String.format("%02d.%03d秒", spendingSeconds,spendingMillseconds));
			}
		}
		
		return formatString.toString();
	}
	
	
	private static SimpleDateFormat sf =new SimpleDateFormat("HH:mm:ss");
	public static String getTimeString(String lineContent){
		// the second space-separated token is the time; when it contains "io>", the time is taken from the [epoch millis] part
		String timePart = lineContent.split(" ")[1];
		if(timePart.contains("io>")){
			String tempString = timePart.substring(timePart.indexOf("[") + 1);
			tempString= tempString.substring(0, tempString.indexOf("]"));
			// The epoch value is formatted with the JVM default time zone and its date is dropped.
			Date date = new Date(Long.parseLong(tempString));
			timePart = sf.format(date);
		}
		
		return timePart;
	}
	
	/**
	 * 00:01:24.953
	 * 00:01:24
	 * @param timeString
	 */
	public static int getMillseconds(String timeString){
		// Accepts "HH:mm:ss", "HH:mm:ss.SSS" and "HH:mm:ss:SSS", e.g. "00:01:24.953" gives 84953;
		// the fraction is parsed as an integer, so ".5" adds 5 ms, not 500.
		String[] timeArray = timeString.split(":");
		String hourPart = timeArray[0];
		String minutePart = timeArray[1];
		
		String secondPart = timeArray[2];
		String millsecondPart = null;
		if(timeArray.length > 3){
			millsecondPart = timeArray[3];
		}else{
			// maybe have .mils
			if(secondPart.contains(".")){
				String[] parts = secondPart.split("\\.");
				
				secondPart = parts[0];
				millsecondPart = parts[1];
			}else{
				millsecondPart = "000";
			}
		}
		
		int seconds = (Integer.parseInt(hourPart) * 60 * 60) + 
				(Integer.parseInt(minutePart) * 60) +
				Integer.parseInt(secondPart);
		
		int millseconds = seconds * 1000;
		millseconds += Integer.parseInt(millsecondPart);
		
		return millseconds;
	}
}
