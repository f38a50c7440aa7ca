/*
 * Stand-in for the host's add-on processor API, which can't be had here: only the members that
 * the JUnit add-on processor and the runner call.
 */
package ej.tool.addon;

/**
 * A kind of source folder of a Java project.
 */
public enum FolderKind {
	/** The test sources: src/test/java. */
	TestJava
}
