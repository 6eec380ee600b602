package com.valtevik.fluenta.translation.configuration;

/**
 * Handles whatever needs to be done after the check of incompatible projects 
 * and memories.
 */
public interface IPostFluentaCheckerHandler {

	/**
	 * The version is compatibile with the last Fluenta version.
	 */
	int STATUS_COMPATIBLE = 0;

	/**
	 * The version is compatibile with the last Fluenta version after
	 * a migration.
	 */
	int STATUS_COMPATIBLE_AFTER_MIGRATION = 1;

	/**
	 * The version is not compatibile with the last Fluenta version.
	 */
	int STATUS_INCOMPATIBLE = -1;
	
	/**
	 * Executes after the check process
	 */
	void execute(int status);
}
