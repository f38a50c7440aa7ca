/*
 * Stand-in for the host's add-on processor API, which can't be had here: only the members that
 * the JUnit add-on processor and the runner call.
 */
package ej.tool.addon;

import java.io.File;

/**
 * A problem that a processor reports on a file.
 */
public class Marker {

	public enum MarkerLevel {
		Error
	}

	private final String message;
	private final File file;
	private final MarkerLevel level;

	/**
	 * The line and the cause are not kept: the runner reads only the level, file and message.
	 */
	public Marker(String message, File file, int line, Throwable cause, MarkerLevel level) {
		this.message = message;
		this.file = file;
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public File getFile() {
		return file;
	}

	public MarkerLevel getLevel() {
		return level;
	}

}
