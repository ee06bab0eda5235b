/*
 * Writes a status log and a debug log under the application's logs folder, both recreated empty on
 * each construction. Debug messages reach the debug file only when the flag is "true" in any case,
 * while error messages and stack traces go there regardless. Each write is flushed at once, and
 * every failure, including failing to open the files, is printed to standard output instead of
 * being thrown.
 */
package com.calnera.mxcatia.migration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class is used to generate status and debug log information.
 */
public class MxCATIALogger 
{
	private OutputStreamWriter	statusOutputStreamWriter = null;
	private OutputStreamWriter  debugOutputStreamWriter  = null;
	
	private String isDebugEnabled = null;
	
	public MxCATIALogger(String applicationDirectory, String debugEnabled) 
	{
		// If the logs folder is missing or the status file cannot be opened, the debug file is
		// never attempted and both writers stay null, so every later log call silently does
		// nothing.
		try
		{
			File statusFile	 = new File(applicationDirectory + File.separator + "logs" + File.separator + MxCATIAContext.MIGRATION_LOG_FILE);
			FileOutputStream fos = new FileOutputStream(statusFile);
	
			// Uses the platform default character encoding.
			statusOutputStreamWriter = new OutputStreamWriter(fos);
			isDebugEnabled			 = debugEnabled;

			File debugFile	      = new File(applicationDirectory + File.separator + "logs" + File.separator + MxCATIAContext.DEBUG_LOG_FILE);
			FileOutputStream fos2 = new FileOutputStream(debugFile);
		
			debugOutputStreamWriter = new OutputStreamWriter(fos2);			
		}
		catch(Exception exception)
		{
			System.out.println("Error while creating debug log file. Error: " + exception.getMessage());
		}
	}
	
	/**
	 * Synchronized so entries from concurrent callers do not interleave; an entry is a timestamp
	 * line, an ObjectDetails line, a Status line and a blank line, and nothing is written when
	 * status is null.
	 */
	public synchronized void logStatusMessage(String objectDetails, String status)
	{
		try 
		{			
			if(statusOutputStreamWriter != null && status != null)
			{
				String currentTime = getCurrentTimeForLog();
				
				statusOutputStreamWriter.write(currentTime);
				statusOutputStreamWriter.write('\n');
				statusOutputStreamWriter.write("ObjectDetails: " + objectDetails);
				statusOutputStreamWriter.write('\n');
				statusOutputStreamWriter.write("Status       : " + status);
				statusOutputStreamWriter.write("\n\n");
				statusOutputStreamWriter.flush();		
			}
		}
		catch(Exception exception)
		{
			System.out.println("Error while logging status message. Error: " + exception.getMessage());
		}
	}
	
	public synchronized void logDebugMessage(String message)
	{
		try
		{
			if("TRUE".equalsIgnoreCase(isDebugEnabled) && debugOutputStreamWriter != null && message != null)
			{
				String currentTime = getCurrentTimeForLog();
				
				debugOutputStreamWriter.write(currentTime);
				debugOutputStreamWriter.write(message);
				debugOutputStreamWriter.write('\n');
				debugOutputStreamWriter.flush();
			}
		}
		catch(Exception exception)
		{
			System.out.println("Error while logging debug message. Error: " + exception.getMessage());
		}
	}
	
	/**
	 * Unlike logDebugMessage this ignores the debug flag, so errors reach the debug file even with
	 * debugging off.
	 */
	public synchronized void logErrorMessage(String message)
	{
		try
		{
			if(debugOutputStreamWriter != null && message != null)
			{
				String currentTime = getCurrentTimeForLog();
				
				debugOutputStreamWriter.write(currentTime);
				debugOutputStreamWriter.write(message);
				debugOutputStreamWriter.write('\n');
				debugOutputStreamWriter.flush();
			}
		}
		catch(Exception exception)
		{
			System.out.println("Error while logging error message. Error: " + exception.getMessage());
		}
	}
	
	public synchronized void logStackTrace(Throwable throwableObject)
	{
		try
		{
			// The PrintWriter flushes on each println, so the trace reaches the file without an
			// explicit flush.
			if(debugOutputStreamWriter != null)
				throwableObject.printStackTrace(new PrintWriter(debugOutputStreamWriter, true));
		}
		catch(Exception exception)
		{
			System.out.println("Error while logging PrintStackTrace message. " + exception.getMessage());
		}
	}
	
	private String getCurrentTimeForLog()
	{
		// Two-digit month, day and year with 24-hour time; the result is bracketed and followed by
		// a colon and space so the message text can follow directly.
		String timePattern 	= "MM/dd/yy HH:mm:ss";
		Date   currentTime 	= Calendar.getInstance().getTime();		
		SimpleDateFormat 	simpleDateFormate 	= (SimpleDateFormat)(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US));
		
		simpleDateFormate.applyPattern(timePattern);
		
		return "[" + simpleDateFormate.format(currentTime) + "]: ";
		
	}

}
