/*
 * Checks that the processor found through ServiceLoader reports the id "junit" and test sources as
 * its output kind, and that its delta filter accepts only Java files inside the project's
 * src/test/java folder.
 */
package ej.tool.addon.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ej.tool.addon.AddonProcessor;
import ej.tool.addon.FolderKind;
import ej.tool.addon.JavaProject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JUnitAddonProcessorTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void registrationAndDeltaFilter() throws Exception {
		// Takes the first registered processor; the id assertion confirms that it is the JUnit
		// one.
		Iterator<AddonProcessor> processors = ServiceLoader.load(AddonProcessor.class).iterator();
		AddonProcessor processor = processors.next();
		assertEquals("junit", processor.getId());
		assertEquals(FolderKind.TestJava, processor.getPreferredOutputFolderKind());

		File projectDir = temporaryFolder.getRoot();
		// JavaProject.getFolders lists src/test/java only when it is a directory, so the folder is
		// created before getDeltaFilter is called.
		File testFolder = temporaryFolder.newFolder("src", "test", "java");
		FilenameFilter filter = processor.getDeltaFilter(new JavaProject(projectDir));
		assertTrue(filter.accept(new File(testFolder, "com/acme"), "FooTest.java"));
		assertFalse(filter.accept(new File(projectDir, "src/main/java/com/acme"), "FooTest.java"));
		// src/testing starts with the same characters as src/test, but it is not inside the test
		// folder.
		assertFalse(filter.accept(new File(projectDir, "src/testing/com/acme"), "FooTest.java"));
		assertFalse(filter.accept(new File(testFolder, "com/acme"), "FooTest.txt"));
	}

}
