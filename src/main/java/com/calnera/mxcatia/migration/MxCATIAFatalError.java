/*
 * Marks a migration error as fatal; the private constructor leaves the static factory as the only
 * way to raise one.
 */
package com.calnera.mxcatia.migration;

/**
 * This class used to handle fatal exceptions in migration
 *
 */
public final class MxCATIAFatalError extends MxCATIAException 
{
	
	private MxCATIAFatalError(String   errorMessage, Throwable baseException) 
	{
	     super(errorMessage,baseException);
	}
	
	/**
	 * Only an existing fatal error is reused with a new message; a plain MxCATIAException or any
	 * other cause is wrapped in a new fatal error.
	 */
	public static void createException (String errorMessage, Throwable baseException) throws MxCATIAFatalError 
	{
		if (baseException != null && baseException instanceof MxCATIAFatalError) 
		{
            MxCATIAFatalError replacedException = (MxCATIAFatalError) baseException;
            replacedException.setMessage(errorMessage);
            throw replacedException;
		} 
		else 
		{
            throw new MxCATIAFatalError(errorMessage, baseException);
        }
	}
	
	@Override
	public void setMessage (String errorMessageValue) 
	{
		errorMessage = errorMessageValue;
	}
}
