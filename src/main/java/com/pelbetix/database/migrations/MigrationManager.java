/*
 * Runs numbered schema migrations forward or backward. It loads each class by the base Migration
 * class name plus an underscore and the version, builds it with its public no-argument constructor
 * and calls its up or down on the given database. Versions run one at a time in order, and the
 * first exception stops the loop, so later versions are not run. Reflection and SQL errors are
 * rethrown as MigrationException with a message naming the version.
 */
package com.pelbetix.database.migrations;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.InvocationTargetException;

/**
 * Manages application storage migrations.
 */
public class MigrationManager
{
	/**
	 * Applies all migrations up to latestMigrationVersion if currentVersion is not latestMigrationVersion.
	 */
	public void up(SQLiteDatabase database, int currentVersion, int latestMigrationVersion) throws MigrationException
	{
		// Runs currentVersion+1 through latestMigrationVersion inclusive: current 3 and latest 5
		// runs 4 then 5; if current is at or past latest, nothing runs.
		for (int i = currentVersion + 1; i <= latestMigrationVersion; i++)
		{
			try
			{
				// The cast rejects a loaded class that is not a Migration. SQLException from up is
				// caught directly because up is called normally, not through reflection.
				getMigrationClass()
					.cast(getMigrationClass(i).getConstructor().newInstance()).up(database);
			}
			catch (ClassNotFoundException e) { throw getMigrationNotFoundException(e, i); }
			catch (ClassCastException e) { throw getMigrationInstantiationError(e, i); }
			catch (IllegalAccessException e) { throw getMigrationInstantiationError(e, i); }
			catch (InstantiationException | NoSuchMethodException | InvocationTargetException e)
			{
				// InvocationTargetException here comes only from the constructor, which is the
				// only call made reflectively.
				throw getMigrationInstantiationError(e, i);
			}
			catch (SQLException e) { throw getMigrationErrorException(e, i, "up"); }
		}
	}

	/**
	 * Rollbacks all migrations which are greater than migrationToGo but not exceeding startFrom.
	 */
	public void down(SQLiteDatabase database, int migrationToGo, int startFrom) throws MigrationException
	{
		// Walks down from startFrom to migrationToGo+1: startFrom 5 and migrationToGo 3 runs down
		// of 5 then 4 and keeps version 3. A migration without its own down inherits the empty
		// one, so its step changes nothing.
		for (int i = startFrom; i > migrationToGo; i--)
		{
			try
			{
				getMigrationClass()
					.cast(getMigrationClass(i).getConstructor().newInstance()).down(database);
			}
			catch (ClassNotFoundException e) { throw getMigrationNotFoundException(e, i); }
			catch (ClassCastException e) { throw getMigrationInstantiationError(e, i); }
			catch (IllegalAccessException e) { throw getMigrationInstantiationError(e, i); }
			catch (InstantiationException | NoSuchMethodException | InvocationTargetException e)
			{
				throw getMigrationInstantiationError(e, i);
			}
			catch (SQLException e) { throw getMigrationErrorException(e, i, "down"); }
		}
	}

	/**
	 * The base class's name is the prefix for every migration class name and the type each
	 * instance is cast to.
	 */
	private Class<? extends Migration> getMigrationClass()
	{
		return Migration.class;
	}

	private Class<?> getMigrationClass(int migrationVersion) throws ClassNotFoundException
	{
		// Version 7 gives com.pelbetix.database.migrations.Migration_7. A gap in the numbering
		// throws ClassNotFoundException.
		return Class.forName(String.format("%s_%d", getMigrationClass().getName(), migrationVersion));
	}

	private MigrationException getMigrationNotFoundException(ClassNotFoundException e, int migrationVersion)
	{
		String message = String.format("Migration class for migration version %d not found", migrationVersion);
		return new MigrationException(message, e);
	}

	private MigrationException getMigrationErrorException(SQLException e, int migrationVersion, String upOrDown)
	{
		String message = String.format("An SQL error occurred while executing migration %s to %d", upOrDown, migrationVersion);
		return new MigrationException(message, e);
	}

	/**
	 * The compiler picks this general overload only for the multi-catch; IllegalAccessException
	 * and ClassCastException go to the more specific overloads below.
	 */
	private MigrationException getMigrationInstantiationError(Exception e, int migrationVersion)
	{
		String message = String.format("An error occurred while loading migration %d, " +
			"its class might not be able to instantiate objects with default constructor", migrationVersion);
		return new MigrationException(message, e);
	}

	private MigrationException getMigrationInstantiationError(IllegalAccessException e, int migrationVersion)
	{
		String message = String.format("An error occurred while loading migration %d, its constructor might not be accessible", migrationVersion);
		return new MigrationException(message, e);
	}

	private MigrationException getMigrationInstantiationError(ClassCastException e, int migrationVersion)
	{
		String message = String.format("An error occurred while loading migration %d, its class does not inherit from %s", migrationVersion, Migration.class.getName());
		return new MigrationException(message, e);
	}
}
