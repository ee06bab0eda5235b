/*
 * Carries a migration error message that can be replaced after creation, with raising done through
 * the static factory.
 */
package com.calnera.mxcatia.migration;

/**
 * This class used to handle exceptions in migration
 *
 */
public class MxCATIAException extends Exception
{
	protected Throwable	baseException	= null;
    protected String errorMessage 		= null;
    
	protected MxCATIAException(String message, Throwable baseException)
	{
		// The text is kept in errorMessage, which getMessage returns.
		errorMessage 		= message;
	    this.baseException 	= baseException;
	}

	/**
	 * Always throws: an existing MxCATIAException, including a fatal-error subclass, is rethrown
	 * as the same object with only its message replaced, keeping its type and stack trace;
	 * anything else is wrapped in a new instance.
	 */
	public static void createException(String errorMessage, Throwable baseException) throws MxCATIAException 
	{
		if(baseException != null && baseException instanceof MxCATIAException) 
		{
			MxCATIAException replacedException = (MxCATIAException)baseException;
			replacedException.setMessage(errorMessage);
			throw replacedException;
		} 
		else 
		{
			MxCATIAException replacedException = new MxCATIAException(errorMessage, baseException);
			throw replacedException;
		}
	}
	
	public void setMessage (String errorMessageValue) 
	{
		errorMessage = errorMessageValue;	   
	}

	@Override
	public String getMessage()
	{
		return errorMessage;
	}

}
