package ej.tool.addon.junit;

import ej.tool.addon.util.Message;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

/**
 * Generates a file wrapping all generated test wrappers.
 */
public class AllTestClassesWrapperGenerator {

	/**
	 * Template attribute names; they must match the names used in allTestClassesWrapper.stg.
	 */
	private static final String PACKAGE_NAME_ATTRIBUTE = "packageName";
	private static final String TESTCLASSES_ATTRIBUTE = "testClasses";
	private static final String ALLTESTCLASSES_WRAPPER_NAME = "_AllTestClasses.java";
	private static final String JAVA_EXTENSION = ".java";
	/**
	 * Attributes added to this template stay on it, so each instance serves a single generate
	 * call.
	 */
	private final ST template;
	
	public AllTestClassesWrapperGenerator() {
		// initialize template.
		STGroup group = new STGroupFile("templates/allTestClassesWrapper.stg");
		template = group.getInstanceOf("AllTestClassesWrapper");
	}
	
	/**
	 * Generate the TestClassesWrapper file for all the generated class wrapper files.
	 * 
	 * @param outputFolder the folder to generate.
	 * @throws IOException if it fails to read the folder.
	 */
	public void generate(File outputFolder) throws IOException {
		
		// Stays null until the first file is seen. The empty-folder return below means it is never
		// null after the loop.
		ArrayList<String> packageParts = null;
		// Compute the length of the outputFolder path. All computed relative test
		// paths will start on one after this length (to skip the directory separator).
		int startIndex = outputFolder.getCanonicalPath().length() + 1;
		// Find all test files.
		Collection<File> generatedTestFiles = FileUtils.listFiles(outputFolder, TestWrapperGenerator.getFileFilter(), TrueFileFilter.INSTANCE);
		if (generatedTestFiles.isEmpty())
			return;
			
		Collection<String> testClassNames = new ArrayList<>();
		// For each generated test file.
		for (File testFile : generatedTestFiles){
			String testFilePath = testFile.getCanonicalPath();
			// For example, output folder /out gives startIndex 5, and /out/a/b/FooTest.java gives
			// a/b/FooTest.
			String testRelativePath = testFilePath.substring(startIndex, (testFilePath.length() - JAVA_EXTENSION.length()));
			String[] testClassFqn = testRelativePath.split(Pattern.quote(File.separator));
			// Drops the class name: [a, b, FooTest] gives the package [a, b].
			String[] testClassPackage = Arrays.copyOf(testClassFqn, testClassFqn.length - 1);
			
			packageParts = getPackage(packageParts, testClassPackage); 
			
			testClassNames.add(String.join(".", testClassFqn));
		}
		// An empty common package places the wrapper directly in outputFolder and sets no package
		// attribute.
		String pathName = String.join(File.separator, packageParts);
		File file = new File(new File(outputFolder, pathName), ALLTESTCLASSES_WRAPPER_NAME);
		file.getParentFile().mkdirs();
		
		try (PrintWriter writer = new PrintWriter(file)) {
			// Set the package if there is a common package.
			if (!packageParts.isEmpty()) {
				String packageName = String.join(".", packageParts);
				template.add(PACKAGE_NAME_ATTRIBUTE, packageName);
			}
			template.add(TESTCLASSES_ATTRIBUTE, testClassNames);
			String wrapper = template.render();
			writer.print(wrapper);
		}
	}

	/**
	 * Find the largest common package out of the package parts of a test class.
	 *  
	 * @param commonPackage the package common to all previous tests.
	 * @param classPackage the package of the current test.
	 * @return the largest common package of all passed tests.
	 */
	private ArrayList<String> getPackage(ArrayList<String> commonPackage, String[] classPackage) {
		// If first package, just return it.
		if (commonPackage == null)
			return new ArrayList<>(Arrays.asList(classPackage));
		// If empty, stay empty. 
		if (commonPackage.isEmpty())
			return commonPackage;
		// Take either the smallest, or the current.
		int commonSize = commonPackage.size();
		// Compares only up to the shorter package. For example, [a, b] and [a, c] give [a], and
		// [a, b] and [a] give [a].
		int length = Math.min(commonSize, classPackage.length);
		ArrayList<String> result = new ArrayList<>(length);
		for (int i = 0; i < length; i++) {
			// If different, stop here.
			if (!commonPackage.get(i).equals(classPackage[i]))
				return result;
			// Add this part.
			result.add(classPackage[i]);
		}
		return result;
	}
	
	/**
	 * Delete the TestClassesWrapper files in the specified directory.
	 * 
	 * @param outputFolder the folder to delete found _AllTestClasses.java files.
	 */
	public void delete(File outputFolder) {
		// Searches all subfolders, because the wrapper's folder depends on the common package.
		Collection<File> wrappers = FileUtils.listFiles(outputFolder, getFileFilter(), TrueFileFilter.INSTANCE);
		wrappers.stream()
			.filter(File::delete)
			.forEach(f -> Message.info("Deleted all tests wrapper " + f.getAbsolutePath()));
	}

	/**
	 * Get the file filter for "_AllTestClasses.java" files.
	 * @return the file filter.
	 */
	private IOFileFilter getFileFilter() {
		return new IOFileFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return matchesAllWrapper(name);
			}
			
			@Override
			public boolean accept(File file) {
				return matchesAllWrapper(file.getName());
			}

			private boolean matchesAllWrapper(String name) {
				return ALLTESTCLASSES_WRAPPER_NAME.equals(name);
			}
		};
	}
}
