/*
 * Unchecked exception thrown for malformed formulas and unknown function names.
 */
package com.ec.report.core.engine;

public class EngineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EngineException(String message) {
		super(message);
	}
}
