/*
 * Stand-in for the host's add-on processor API, which can't be had here: only the members that
 * the JUnit add-on processor and the runner call.
 */
package ej.tool.addon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A Java project laid out as Maven does it.
 */
public class JavaProject {

	private final File root;

	public JavaProject(File root) {
		this.root = root;
	}

	/**
	 * The project's existing folders of the given kind.
	 */
	public List<File> getFolders(FolderKind kind) {
		List<File> folders = new ArrayList<>();
		File folder = new File(root, "src/test/java");
		if (folder.isDirectory()) {
			folders.add(folder);
		}
		return folders;
	}

}
