package com.calnera.mxcatia.migration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * MxCATIABatchProgramProxy
 * This class interacts with the batch executable that generates UUIDs for CAD files,
 * talking to it through its standard input, output and error streams.
 *
 */
public class MxCATIABatchProgramProxy 
{
	
	private Process 		processObject 			= null;
	private BufferedReader 	stdInputBufferReader 	= null;
	private BufferedWriter 	stdOutputBufferWriter 	= null;
	private BufferedReader 	stdErrorBufferReader 	= null;
	private MxCATIAContext 	migrationContext 		= null;
	private boolean 		isDebugEnabled 			= false;
	
	/**
	 * Debug output of the batch program is enabled only when the debug property is "true", in any
	 * letter case; a missing property leaves it off.
	 */
	public MxCATIABatchProgramProxy(MxCATIAContext context)
	{
		migrationContext		 = context;
		
		String debugProperty = migrationContext.getProperty(MxCATIAContext.PROPERTY_DEBUG);
		
		if(debugProperty != null && debugProperty.equalsIgnoreCase("true"))
		{
			isDebugEnabled = true;
		}
	}
	
	/**
	 * This method is used to start the batch executable. 
	 * @throws Exception
	 */
	
	public void create() throws Exception
	{
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.Create] Entering");
		
		String applicationDirectory = migrationContext.getApplicationDirectory();
		String batchProgramName 	= migrationContext.getProperty(MxCATIAContext.PROPERTY_BATCH_PROGRAM);
		String[] commandArray 		= new String[2];
														
		commandArray[0] = batchProgramName;
		
		// The second argument is either the binary's debug log path or "nodebug"
		if(isDebugEnabled)
			commandArray[1] = applicationDirectory + File.separator + "logs" + File.separator + MxCATIAContext.BINARY_DEBUG_LOG_FILE;
		else
			commandArray[1] = "nodebug";
			
		// The array form passes the program name and log path as separate arguments, so spaces in
		// them are not split.
		processObject 			= Runtime.getRuntime().exec(commandArray);
		// The process's standard output is read here; both directions use UTF-8, so non-ASCII file
		// names must be read the same way by the batch program.
		stdInputBufferReader 	= new BufferedReader(new InputStreamReader(processObject.getInputStream(), "UTF8"));
        stdErrorBufferReader 	= new BufferedReader(new InputStreamReader(processObject.getErrorStream(), "UTF8"));
		stdOutputBufferWriter 	= new BufferedWriter(new OutputStreamWriter(processObject.getOutputStream(), "UTF8"));
		
    	migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.Create] Exiting");
	}
	
	/**
	 * This method is used to call CSE method to get the UUID for given CAD file.
	 * @param fileName
	 * @return String
	 * @throws Exception
	 */	
	public String getFileUUID(String fileName) throws Exception 
	{
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getFileUUID] Entering");
		
		String workingDirectory 	= migrationContext.getWorkingDirectory();
		String fileNameWithPath 	= workingDirectory + File.separator + fileName;
		String csResponse;
		
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getFileUUID] FileNameWithPath: " + fileNameWithPath);
		
		// One request is two lines, the command and then the full path.
		stdOutputBufferWriter.write(MxCATIAContext.CSE_COMMAND_GET_UUID);
        stdOutputBufferWriter.write("\n");
        stdOutputBufferWriter.write(fileNameWithPath);
        stdOutputBufferWriter.write("\n");
        // Without this flush the request stays in the buffer, the program never sees it, and the
        // poll below waits forever.
        stdOutputBufferWriter.flush();
        
        csResponse =  getCSEResponse();
        
        migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getFileUUID] File UUID: " + csResponse);
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getFileUUID] Exiting");
		
		return  csResponse;
	}
	
	/**
	 * This method is used to end the batch executable instance. 
	 * @throws Exception
	 */
	public void terminate() throws Exception
	{
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.terminate] Entering");
		
		// Quit is sent and flushed before the streams are closed so the program receives it.
		stdOutputBufferWriter.write(MxCATIAContext.CSE_COMMAND_QUIT);
		stdOutputBufferWriter.write("\n");
        stdOutputBufferWriter.flush();
        
        stdInputBufferReader.close();
        stdErrorBufferReader.close();
        stdOutputBufferWriter.close();
        
    	migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.terminate] Exiting");
	}
	
	
	/**
	 * Polls the program's output and error streams once a second until a response line arrives or
	 * the program has ended.
	 */
	private String getCSEResponse() throws Exception
	{
		String response 			 = "";
		String errorResponse		 = "";
		
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getCSEResponse] Entering");
		
		// Loops until a non-empty line arrives on standard output; blank lines keep it waiting while
		// the program runs.
		while(response.isEmpty() == true)
		{
			if(stdInputBufferReader.ready())
				response = stdInputBufferReader.readLine();
			
			if(stdErrorBufferReader.ready())
			{
				errorResponse = stdErrorBufferReader.readLine();
			}
			
			// The last error line is kept across passes, so any non-empty error line reaches
			// raiseException on every pass until it throws.
			if(!errorResponse.isEmpty())
			{
				migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getCSEResponse] Exception Occured:" + errorResponse);
				
				raiseException(errorResponse);
			}
			
			// A program that has ended with nothing left to read will never answer.
			if(response.isEmpty() && !processObject.isAlive() && !stdInputBufferReader.ready() && !stdErrorBufferReader.ready())
			{
				MxCATIAFatalError.createException("The batch program ended without a response", null);
			}
			
			// The sleep runs even after a response has arrived, so each request takes at least one
			// second; 500 files take at least 500 seconds.
			Thread.sleep(1000);
		}
		
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getCSEResponse] Program Output: " + response);
		migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.getCSEResponse] Exiting");
		
		return response;
	}
	
	
	/**
	 * Parses an error line of the form "type|description" and throws the matching exception.
	 */
	private void raiseException(String errorInnerContent) throws Exception
	{
		// Only the first separator splits the line, so the description may itself contain "|"; the
		// +1 assumes a one-character separator.
		int typeEndIndex  = errorInnerContent.indexOf(MxCATIAContext.ERROR_TYPE_CONTENT_SEPERATOR);
		
		if(typeEndIndex >= 0)
		{
			String exceptionType		= errorInnerContent.substring(0, typeEndIndex);
			String exceptionDescription = errorInnerContent.substring(typeEndIndex + 1);
			
			migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.raiseException] ExceptionType: " + exceptionType);
			migrationContext.logDebugMessage("[MxCATIABatchProgramProxy.raiseException] ExceptionDescription: " + exceptionDescription);
			
			// Type names match in any letter case. A line with no separator or an unknown type
			// throws nothing.
			if(exceptionType.equalsIgnoreCase(MxCATIAContext.INTEGRATION_FATAL_ERROR))
			{
				MxCATIAFatalError.createException(exceptionDescription, null);
			}
			else if(exceptionType.equalsIgnoreCase(MxCATIAContext.INTEGRATION_EXCEPTION))
			{
				MxCATIAException.createException(exceptionDescription, null);
			}
		}
	}
}
