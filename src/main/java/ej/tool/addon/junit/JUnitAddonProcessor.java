package ej.tool.addon.junit;

import ej.tool.addon.AddonProcessor;
import ej.tool.addon.Delta;
import ej.tool.addon.FolderKind;
import ej.tool.addon.JavaProject;
import ej.tool.addon.Marker;
import ej.tool.addon.junit.model.TestClass;
import ej.tool.addon.junit.model.TestFile;
import ej.tool.addon.util.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class JUnitAddonProcessor implements AddonProcessor {
	
	private static final String[] TEST_FILES_EXTENSIONS = new String[] {
			"java"
	};
	private static final String PROCESSOR_ID = "junit";
	private static final String JAVA_EXTENSION = ".java";
	
	/******************************** AddonProcessor API ********************************/

	@Override
	public String getId() {
		return PROCESSOR_ID;
	}

	@Override
	public FolderKind getPreferredOutputFolderKind() {
		return FolderKind.TestJava;
	}

	@Override
	public FilenameFilter getDeltaFilter(JavaProject project) {
		return new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				
				if (!name.endsWith(JAVA_EXTENSION)) {
					return false;
				}
				
				// Consider all test folders
				for (File testFolder : project.getFolders(FolderKind.TestJava)) {
					// Path.startsWith compares whole name elements, so src/test does not match
					// src/testing.
					if (dir.toPath().startsWith(testFolder.toPath()))
						return true;
				}
				
				return false;
			}
		};
	}

	@Override
	public List<Marker> execute(ExecutionKind kind, JavaProject project, List<Delta> deltas, File outputFolder) {
		
		long start = System.currentTimeMillis();
		List<Marker> markers = new LinkedList<>();
		List<TestFile> updatedTests = new ArrayList<>();
		// Keyed by class name; a later delta with the same key replaces the earlier entry.
		Map<String, TestClass> updatedClasses = new HashMap<>();
		boolean regenerateAllClassesWrapper = false;
		
		// Process deltas
		for (Delta delta : deltas) {
			
			File deltaFile = delta.getDelta();
			switch (delta.getDeltaKind()) {
			// Adding or removing a file can change the set of test classes and their common
			// package, so the all-classes wrapper must be rebuilt.
			case Added:
				TestFile updatedTest = new TestFile(deltaFile);
				updatedTests.add(updatedTest);
				updatedClasses.putAll(updatedTest.processFile(outputFolder, markers));
				regenerateAllClassesWrapper = true;
				break;
			case Removed:
				// A removed file only loses its wrappers; nothing is parsed for it.
				deleteSingleTestClassWrappers(deltaFile, project, outputFolder);
				regenerateAllClassesWrapper = true;
				break;
			// A modified file can lose all its tests or change its package, so the all-classes
			// wrapper is rebuilt too; its old wrappers are deleted before new ones are generated.
			case Modified:
				deleteSingleTestClassWrappers(deltaFile, project, outputFolder);
				updatedTest = new TestFile(deltaFile);
				updatedTests.add(updatedTest);
				updatedClasses.putAll(updatedTest.processFile(outputFolder, markers));
				regenerateAllClassesWrapper = true;
				break;
			default:
				break;
			}
			
		}
		
		// Every test file is parsed on each run, not just the deltas, so parent classes of updated
		// classes can be found. Its parse errors are not reported again: the deltas report theirs.
		List<TestClass> allClasses = new ArrayList<>();

		// Parse all tests files to keep inheritance
		for (File testFolder : project.getFolders(FolderKind.TestJava)) {
			for (File testFile : FileUtils.listFiles(testFolder, TEST_FILES_EXTENSIONS, true)) {
				TestFile currentFile = new TestFile(testFile);
				Map<String, TestClass> currentFileClasses = currentFile.processFile(outputFolder, new LinkedList<>());
				allClasses.addAll(currentFileClasses.values());
			}
		}

		// Update test annotated methods for inherited classes.
		for (TestClass testClass : updatedClasses.values()) {
			testClass.processMethods();
			if (!testClass.getParentClasses().isEmpty()) {
				// Inherited test methods are resolved against the full scan in allClasses.
				testClass.updateTestAnnotatedMethods(allClasses);
			}
		}

		// create wrappers for all single test classes.
		for (TestClass testClass : updatedClasses.values()) {
			// A class stays empty unless a registered JUnit annotation was processed in it.
			if (testClass.isEmptyClass()) continue;
			List<String> imports = testClass.getImports();
			
			if (imports != null) {
				try {
					new TestWrapperGenerator().generate(imports, testClass, outputFolder);
				} catch (IOException e) {
					// Stops the whole run; wrappers already written for earlier classes are kept.
					throw new RuntimeException(e);
				}
			}
		}
		
		if (regenerateAllClassesWrapper) {
			// regenerate the all classes wrapper.
			AllTestClassesWrapperGenerator allTestsWrapperGenerator = new AllTestClassesWrapperGenerator();
			try {
				// Old wrappers are deleted first, because a changed common package moves the new
				// file to a different folder.
				allTestsWrapperGenerator.delete(outputFolder);
				allTestsWrapperGenerator.generate(outputFolder);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		long end = System.currentTimeMillis();
		// Elapsed time in milliseconds.
		Message.info("JUnit Addon Processor execution time: " + (end-start));
		return markers;
	}

	private void deleteSingleTestClassWrappers(File testFile, JavaProject project, File outputFolder) {
		String testFileName = testFile.getName();
		// For example, FooTest.java gives FooTest.
		String testName = testFileName.substring(0, testFileName.length() - JAVA_EXTENSION.length());
		// Matching is by simple name in the package folder of the file's own folder, relative to
		// the test folder that holds it, so same-named tests in other packages are kept.
		File packageFolder = null;
		for (File testFolder : project.getFolders(FolderKind.TestJava)) {
			if (testFile.toPath().startsWith(testFolder.toPath()))
				packageFolder = new File(outputFolder, testFolder.toPath().relativize(testFile.getParentFile().toPath()).toString());
		}
		if (packageFolder == null || !packageFolder.isDirectory())
			return;
		Collection<File> wrappers = FileUtils.listFiles(packageFolder, new IOFileFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return matches(name);
			}
			
			@Override
			public boolean accept(File file) {
				return matches(file.getName());
			}

			private boolean matches(String name) {
				if (matchesMethodWrapper(name) || matchesClassWrapper(name))
					return true;
				return false;
			}

			private boolean matchesMethodWrapper(String name) {
				// Matches _SingleTest_FooTest_<anything>.java.
				if (name.startsWith(new StringBuilder(TestWrapperGenerator.TESTMETHOD_WRAPPER_PREFIX).append(testName).append("_").toString()) && name.endsWith(JAVA_EXTENSION))
					return true;
				return false;
			}

			private boolean matchesClassWrapper(String name) {
				// Matches exactly _AllTests_FooTest.java.
				return name.equals(new StringBuilder(TestWrapperGenerator.TESTCLASS_WRAPPER_PREFIX).append(testName).append(JAVA_EXTENSION).toString());
			}
		}, null);
		
		wrappers.stream()
			.filter(File::delete)
			.forEach(f -> Message.info("Deleted test wrapper " + f.getAbsolutePath()));
	}

}
