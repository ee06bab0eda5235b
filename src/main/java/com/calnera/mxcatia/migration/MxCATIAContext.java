/*
 * Loads the migration settings from a properties file in the process's current directory, derives
 * the application and working directories, and builds the logger that every logging call here
 * forwards to. It also holds shared names: property keys, log and file names, object attribute
 * keys, and the command and error tokens exchanged with the batch program. The constructor must
 * succeed first, since it fails outright when the properties file cannot be read.
 */
package com.calnera.mxcatia.migration;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * This class provides cad migration context variables
 *
 */
public class MxCATIAContext 
{
	
	/**
	 * Created last in the constructor, once the debug property is known.
	 */
	private MxCATIALogger 	migrationLogger 		= null;
	private Properties		migrationProperties		= null;
	private String 			applicationDirectory	= null;
	private String 			workingDirectory		= null;
	
	public static final String	PROPERTIES_FILE					= "MxCATIAV5UUIDMigration.properties";
	public static final String	MIGRATION_LOG_FILE				= "MxCATIAV5UUIDMigrationStatus.log";
	public static final String	DEBUG_LOG_FILE					= "MxCATIAV5UUIDMigrationDebug.log";
	public static final String	BINARY_DEBUG_LOG_FILE			= "MxCATIAV5UUIDBinaryDebug.log";
	public static final String	CAD_FILES_DIRECTORY				= "cadfiles";
	public static final String	PERSISTENT_FILE_NAME			= "MxCATIAV5UUIDMigrationObjectsList";
	public static final String	PROPERTY_MODE					= "mxcatia.migration.mode";
	public static final String	PROPERTY_RMI_SERVER				= "mxcatia.migration.rmiuri";
	public static final String	PROPERTY_MX_TYPES				= "mxcatia.migration.mxtypes";
	public static final String	PROPERTY_DRAWING_DIRECTION		= "mxcatia.migration.drawingdirection";
	public static final String	PROPERTY_USER_NAME				= "mxcatia.migration.username";
	public static final String	PROPERTY_PASSWORD				= "mxcatia.migration.password";
	public static final String	PROPERTY_BATCH_PROGRAM			= "mxcatia.migration.batchprogram";
	public static final String	PROPERTY_DEBUG					= "mxcatia.migration.debug";
	public static final String 	OBJECT_BUS_ID 					= "BusID";
	public static final String 	OBJECT_MINOR_BUS_ID 			= "MinorBusID";
	public static final String 	OBJECT_FORMAT_NAME 				= "FormatName";
	public static final String 	OBJECT_FILE_NAME 				= "FileName";
	public static final String 	OBJECT_FILE_UUID 				= "FileUUID";
	public static final String 	OBJECT_FILE_OLD_UUID 			= "FileOldUUID";
	public static final String 	OBJECT_REVISIONS_LIST 			= "RevisionsList";
	
	/**
	 * Error lines from the batch program take the form type, separator, description; these two
	 * values are the types matched, ignoring case, before the separator.
	 */
	public static String INTEGRATION_FATAL_ERROR				= "FatalError";
	public static String INTEGRATION_EXCEPTION					= "Exception";
	public static String ERROR_TYPE_CONTENT_SEPERATOR			= "|";
	public static String COMMAND_CONTENT_SEPERATOR				= "|";
	/**
	 * Each command is written as its own line to the batch program's standard input, followed by
	 * any argument line such as the file path.
	 */
	public static String CSE_COMMAND_GET_UUID					= "GenerateUUID";
	public static String CSE_COMMAND_QUIT						= "Quit";
	
	public static String MIGRATION_QUERY_ONLY					= "queryonly";
	public static String MIGRATION_UPDATE_ONLY					= "updateonly";
	public static String MIGRATION_QUERY_UPDATE					= "queryupdate";
	
	public MxCATIAContext() throws Exception
	{
		// Resolved against the current directory, so the program must be started from the folder
		// holding the properties file and the logs and cadfiles folders; the path keeps a trailing
		// dot segment, which still names the same directory.
		applicationDirectory	= new File(".").getAbsolutePath();
		workingDirectory 		= applicationDirectory + File.separator + CAD_FILES_DIRECTORY;
		String propertiesFile   = applicationDirectory + File.separator + PROPERTIES_FILE;
		migrationProperties		= new Properties();
		try (FileInputStream fIS = new FileInputStream(propertiesFile))
		{
			migrationProperties.load(fIS);
		}
		
		// An absent debug key defaults to "false"; the logger enables debug output only for "true"
		// in any letter case.
		String debugProperty	= migrationProperties.getProperty(PROPERTY_DEBUG, "false");
		
		migrationLogger 		= new MxCATIALogger(applicationDirectory, debugProperty);
	}
	
	public void logStatusMessage(String objectDetails, String status)
	{
		migrationLogger.logStatusMessage(objectDetails, status);
	}
	
	public void logDebugMessage(String message)
	{
		migrationLogger.logDebugMessage(message);
	}
	
	public void logErrorMessage(String message)
	{
		migrationLogger.logErrorMessage(message);
	}
	
	public void logStackTrace(Throwable exception)
	{
		migrationLogger.logStackTrace(exception);
	}
	
	/**
	 * Returns null when the key is absent; no default is applied here.
	 */
	public String getProperty(String key)
	{
		return migrationProperties.getProperty(key);
	}

	public String getWorkingDirectory() 
	{
		return workingDirectory;
	}

	public String getApplicationDirectory() 
	{
		return applicationDirectory;
	}
	
}
