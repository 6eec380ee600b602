// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.converters;

/**
 * Stands in for the progress logger of the Fluenta translation engine (part of its small working
 * replacement in stubs/): the engine reports its progress through it and asks it whether the user
 * cancelled.
 */
public interface ILogger {

	void setStage(String stage);

	void log(String message);

	void logError(String error);

	boolean isCancelled();

	void displaySuccess(String message);

	void displayError(String error);
}
