/*
 * Stand-in for the host that loads add-on processors, which can't be had here: a short runner
 * that does the host's part and no more.
 */
package ej.tool.addon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Usage: <code>Runner &lt;projectDir&gt; [added|modified|removed &lt;file&gt;]...</code>. With no
 * file, every accepted file of the project's test folders is handed as added; a relative file is
 * taken from the project folder. Each processor writes into
 * <code>&lt;projectDir&gt;/generated/&lt;id&gt;</code>. Exits with 1 when a processor reports an
 * error.
 */
public class Runner {

	public static void main(String[] args) throws IOException {
		if (args.length % 2 == 0) {
			System.err.println("Usage: Runner <projectDir> [added|modified|removed <file>]...");
			System.exit(2);
		}
		File projectDir = new File(args[0]).getCanonicalFile();
		JavaProject project = new JavaProject(projectDir);
		AddonProcessor.ExecutionKind kind = args.length == 1 ? AddonProcessor.ExecutionKind.Full
				: AddonProcessor.ExecutionKind.Incremental;
		boolean error = false;
		for (AddonProcessor processor : ServiceLoader.load(AddonProcessor.class)) {
			File outputFolder = new File(projectDir, "generated" + File.separator + processor.getId());
			System.out.println("Processor " + processor.getId() + " writes into " + outputFolder + " ("
					+ processor.getPreferredOutputFolderKind() + ")");
			FilenameFilter filter = processor.getDeltaFilter(project);
			List<Delta> deltas = new ArrayList<>();
			if (args.length == 1) {
				for (File folder : project.getFolders(FolderKind.TestJava)) {
					try (Stream<Path> paths = Files.walk(folder.toPath())) {
						for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
							addDelta(deltas, filter, path.toFile(), Delta.DeltaKind.Added);
						}
					}
				}
			} else {
				for (int i = 1; i < args.length; i += 2) {
					File file = new File(args[i + 1]);
					if (!file.isAbsolute()) {
						file = new File(projectDir, args[i + 1]);
					}
					String deltaKind = args[i].substring(0, 1).toUpperCase() + args[i].substring(1).toLowerCase();
					addDelta(deltas, filter, file.getCanonicalFile(), Delta.DeltaKind.valueOf(deltaKind));
				}
			}
			for (Marker marker : processor.execute(kind, project, deltas, outputFolder)) {
				System.out.println(marker.getLevel() + " " + marker.getFile() + ": " + marker.getMessage());
				error |= marker.getLevel() == Marker.MarkerLevel.Error;
			}
		}
		System.exit(error ? 1 : 0);
	}

	private static void addDelta(List<Delta> deltas, FilenameFilter filter, File file, Delta.DeltaKind kind) {
		if (filter.accept(file.getParentFile(), file.getName())) {
			deltas.add(new Delta(file, kind));
		}
	}

}
