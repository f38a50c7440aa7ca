/*
 * Stand-in for the host's add-on processor API, which can't be had here: only the members that
 * the JUnit add-on processor and the runner call.
 */
package ej.tool.addon;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * An add-on processor, found by the host as a Java service and called with the changed files.
 */
public interface AddonProcessor {

	/**
	 * A full run hands every source file as added; an incremental run hands the changed ones.
	 */
	enum ExecutionKind {
		Full, Incremental
	}

	String getId();

	FolderKind getPreferredOutputFolderKind();

	/**
	 * Accepts the files that the processor wants as deltas.
	 */
	FilenameFilter getDeltaFilter(JavaProject project);

	List<Marker> execute(ExecutionKind kind, JavaProject project, List<Delta> deltas, File outputFolder);

}
