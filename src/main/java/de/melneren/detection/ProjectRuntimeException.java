/*
 * Unchecked exception that DetectionParameter throws to abort start-up on bad settings; its
 * constructors only pass message and cause to RuntimeException.
 */
package de.melneren.detection;

public class ProjectRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProjectRuntimeException() {
		super();
	}

	public ProjectRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProjectRuntimeException(String message) {
		super(message);
	}

	public ProjectRuntimeException(Throwable cause) {
		super(cause);
	}

}
