/*
 * Unchecked exception carrying a migration failure message and its cause.
 */
package com.pelbetix.database.migrations;

class MigrationException extends RuntimeException
{
	public MigrationException(String message, Throwable innerException)
	{
		super(message, innerException);
	}
}
