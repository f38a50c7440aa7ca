/*
 * Stand-in for the host's add-on processor API, which can't be had here: only the members that
 * the JUnit add-on processor and the runner call.
 */
package ej.tool.addon;

import java.io.File;

/**
 * A file that was added, removed or modified since the last run.
 */
public class Delta {

	public enum DeltaKind {
		Added, Removed, Modified
	}

	private final File delta;
	private final DeltaKind deltaKind;

	public Delta(File delta, DeltaKind deltaKind) {
		this.delta = delta;
		this.deltaKind = deltaKind;
	}

	public File getDelta() {
		return delta;
	}

	public DeltaKind getDeltaKind() {
		return deltaKind;
	}

}
