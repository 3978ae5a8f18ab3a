/*
 * Carries an error's message, details and optional cause, together with handled and fatal flags
 * that callers may change later through the setters; only the message is final.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

public class Failure
{

	private boolean handled, fatal;

	private String details;

	private final String message;

	private Throwable cause;

	/**
	 * Copies the message, cause and details from the exception; handled and fatal keep the Java
	 * default of false.
	 */
	public Failure(ControllerException e)
	{
		this.message = e.getMessage();
		this.cause = e.getCause();
		this.details = e.getDetails();
	}

	/**
	 * No cause is given here, so getCause returns null for failures built this way.
	 */
	public Failure(String message, String details)
	{
		this.message = message;
		this.handled = false;
		this.fatal = false;
		this.details = details;
	}

	public Throwable getCause()
	{
		return this.cause;
	}

	public String getDetails()
	{
		return this.details;
	}

	public String getMessage()
	{
		return this.message;
	}

	public boolean getHandled()
	{
		return this.handled;
	}

	public boolean getFatal()
	{
		return this.fatal;
	}

	public void setHandled( boolean handled )
	{
		this.handled = handled;
	}

	public void setFatal( boolean fatal )
	{
		this.fatal = fatal;
	}
}
