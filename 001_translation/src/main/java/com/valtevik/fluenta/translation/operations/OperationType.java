package com.valtevik.fluenta.translation.operations;

/**
 * Types of operation that the user can perform.
 */
public enum OperationType {
	/**
	 * Create a translation project.
	 */
	CREATE_PROJECT,

	/**
	 * Edit a translation project.
	 */
	EDIT_PROJECT,

	/**
	 * Import translations.
	 */
	IMPORT_XLIFF,

	/**
	 * Generate translation packages.
	 */
	GENERATE_XLIFF
}
