/*
 * Writes test sources into a temporary project's src/test/java, hands them to the JUnit processor
 * as deltas, and checks both the wrapper paths it writes under generated/junit and what those
 * wrappers print once compiled and run. Each test follows the same order: write the sources, call
 * execute with one delta kind, list the output with generated, and optionally call compileAndRun.
 * All of these helpers share the temporary root, which holds the project, the output folder and
 * the compiled classes.
 */
package ej.tool.addon.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ej.tool.addon.AddonProcessor;
import ej.tool.addon.Delta;
import ej.tool.addon.JavaProject;
import ej.tool.addon.Marker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the processor on a temporary project as the runner joins it, then compiles and runs what
 * it wrote.
 */
public class WrapperGenerationTest {

	/**
	 * JUnit gives each test method a new root, so wrappers written by one test never show up in
	 * another test's generated() set.
	 */
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void generatesWrappersThatRunTheTests() throws Exception {
		// The class covers fixtures, a pass, a failure, the three expected-exception outcomes, an
		// ignored method, and a custom repeat annotation whose value is given once as a literal
		// and once as a constant.
		File calc = write("com/acme/calc/CalcTest.java", "package com.acme.calc;",
				"import com.acme.RepeatedTest;", "import java.io.IOException;", "import org.junit.*;",
				"public class CalcTest {",
				"@BeforeClass public static void beforeClass() { System.out.println(\"beforeClass\"); }",
				"@AfterClass public static void afterClass() { System.out.println(\"afterClass\"); }",
				"@Before public void before() { System.out.println(\"before\"); }",
				"@After public void after() { System.out.println(\"after\"); }",
				"@Test public void passes() {}",
				"@Test public void fails() { Assert.assertEquals(5, 2 + 2); }",
				"@Test(expected = IOException.class) public void throwsExpected() throws IOException { throw new IOException(); }",
				"@Test(expected = IOException.class) public void throwsNothing() throws IOException {}",
				"@Test(expected = IOException.class) public void throwsOther() { throw new IllegalStateException(); }",
				"@Ignore @Test public void ignored() { Assert.fail(); }",
				"@RepeatedTest(3) public void repeated() { System.out.println(\"repeated\"); }",
				"private static final int TWICE = 2;", "@RepeatedTest(value = TWICE) public void twice() {}", "}");
		// This annotation has no test methods, so no wrapper is expected for it.
		File repeatedTest = write("com/acme/RepeatedTest.java", "package com.acme;",
				"public @interface RepeatedTest { int value(); }");
		File util = write("com/acme/util/UtilTest.java", testClass("com.acme.util", "UtilTest", "@Test", "passes"));
		// The @Ignore is on the class, so none of its methods get a wrapper.
		File ignored = write("com/acme/util/IgnoredTest.java", "package com.acme.util;", "import org.junit.*;",
				"@Ignore public class IgnoredTest { @Test public void passes() {} }");

		// Added deltas make execute run a full pass, and an empty marker list means that every
		// file parsed.
		assertTrue(execute(Delta.DeltaKind.Added, calc, repeatedTest, util, ignored).isEmpty());
		// There is one _AllTests_ wrapper per class with runnable tests, one _SingleTest_ wrapper
		// per test method that is not ignored, and a single _AllTestClasses wrapper in com/acme,
		// the package that com.acme.calc and com.acme.util share.
		assertEquals(new TreeSet<>(Arrays.asList("com/acme/_AllTestClasses.java", "com/acme/calc/_AllTests_CalcTest.java",
				"com/acme/calc/_SingleTest_CalcTest_fails.java", "com/acme/calc/_SingleTest_CalcTest_passes.java",
				"com/acme/calc/_SingleTest_CalcTest_repeated.java", "com/acme/calc/_SingleTest_CalcTest_throwsExpected.java",
				"com/acme/calc/_SingleTest_CalcTest_throwsNothing.java", "com/acme/calc/_SingleTest_CalcTest_throwsOther.java",
				"com/acme/calc/_SingleTest_CalcTest_twice.java",
				"com/acme/util/_AllTests_UtilTest.java", "com/acme/util/_SingleTest_UtilTest_passes.java")), generated());

		// The single-test wrapper runs after the aggregate one, so its output comes last; the
		// endsWith check relies on this.
		String output = compileAndRun("com.acme._AllTestClasses", "com.acme.calc._SingleTest_CalcTest_fails");
		String repeated = "before\nrepeated\nafter\nPASSED com.acme.calc.CalcTest.repeated\n";
		// There are 10 runs: passes, fails, throwsExpected, throwsNothing and throwsOther, then
		// repeated 3 times and twice 2 times. Of these, fails, throwsNothing and throwsOther fail,
		// giving 3 failures. before and after surround every repetition, beforeClass and
		// afterClass surround the whole class once, and the ignored method prints nothing.
		assertTrue(output, output.contains(String.join("\n", "beforeClass",
				"before", "after", "PASSED com.acme.calc.CalcTest.passes",
				"before", "after", "FAILED com.acme.calc.CalcTest.fails: java.lang.AssertionError: expected:<5> but was:<4>",
				"before", "after", "PASSED com.acme.calc.CalcTest.throwsExpected",
				"before", "after", "FAILED com.acme.calc.CalcTest.throwsNothing: java.lang.AssertionError: Expected exception: IOException",
				"before", "after", "FAILED com.acme.calc.CalcTest.throwsOther: java.lang.IllegalStateException",
				repeated + repeated + repeated + "before", "after", "PASSED com.acme.calc.CalcTest.twice",
				"before", "after", "PASSED com.acme.calc.CalcTest.twice", "afterClass",
				"com.acme.calc.CalcTest: 10 tests run, 3 failed\n")));
		assertTrue(output, output.contains("PASSED com.acme.util.UtilTest.passes\ncom.acme.util.UtilTest: 1 tests run, 0 failed\n"));
		// A single-test wrapper still runs the class fixtures, and it counts only its one test: 1
		// run, 1 failed.
		assertTrue(output, output.endsWith("beforeClass\nbefore\nafter\nFAILED com.acme.calc.CalcTest.fails: "
				+ "java.lang.AssertionError: expected:<5> but was:<4>\nafterClass\ncom.acme.calc.CalcTest: 1 tests run, 1 failed\n"));
	}

	@Test
	public void parseErrorIsReportedOnce() throws Exception {
		// The parameter list is never closed, so the parser must reject this file.
		File broken = write("Broken.java", "public class Broken { void x( }");
		File good = write("Good.java", testClass(null, "Good", "@Test", "passes"));

		List<Marker> markers = execute(Delta.DeltaKind.Added, broken, good);
		assertEquals(1, markers.size());
		assertEquals(Marker.MarkerLevel.Error, markers.get(0).getLevel());
		assertEquals(broken, markers.get(0).getFile());
		// The error in Broken must not stop Good from getting its wrappers; Good is in the default
		// package, so its path has no folder.
		assertTrue(generated().contains("_AllTests_Good.java"));
	}

	@Test
	public void incrementalRunsRewriteOnlyTheChangedFile() throws Exception {
		File acme = write("com/acme/CalcTest.java", testClass("com.acme", "CalcTest", "@Test", "first"));
		File other = write("com/other/CalcTest.java", testClass("com.other", "CalcTest", "@Test", "first"));
		File lone = write("com/acme/LoneTest.java", testClass("com.acme", "LoneTest", "@Test", "lone"));
		// Two classes are both named CalcTest, in different packages, so their wrappers can only
		// be told apart by folder.
		execute(Delta.DeltaKind.Added, acme, other, lone);

		write("com/acme/CalcTest.java", testClass("com.acme", "CalcTest", "@Test", "second"));
		// Renaming first to second in com.acme drops only that class's old single wrapper;
		// com/other keeps its own, and _AllTestClasses stays in com because both packages still
		// have tests.
		execute(Delta.DeltaKind.Modified, acme);
		assertEquals(new TreeSet<>(Arrays.asList("com/_AllTestClasses.java", "com/acme/_AllTests_CalcTest.java",
				"com/acme/_AllTests_LoneTest.java", "com/acme/_SingleTest_CalcTest_second.java",
				"com/acme/_SingleTest_LoneTest_lone.java", "com/other/_AllTests_CalcTest.java",
				"com/other/_SingleTest_CalcTest_first.java")), generated());

		write("com/other/CalcTest.java", testClass("com.other", "CalcTest", "@Ignore @Test", "first"));
		// Once the only test in com.other is ignored, all of that package's wrappers go, and
		// _AllTestClasses moves down to com/acme.
		execute(Delta.DeltaKind.Modified, other);
		assertEquals(new TreeSet<>(Arrays.asList("com/acme/_AllTestClasses.java", "com/acme/_AllTests_CalcTest.java",
				"com/acme/_AllTests_LoneTest.java", "com/acme/_SingleTest_CalcTest_second.java",
				"com/acme/_SingleTest_LoneTest_lone.java")), generated());
		// The file is deleted from disk before the Removed delta is handed over, in the same order
		// a host would report it.
		assertTrue(lone.delete());
		execute(Delta.DeltaKind.Removed, lone);
		assertEquals(new TreeSet<>(Arrays.asList("com/acme/_AllTestClasses.java", "com/acme/_AllTests_CalcTest.java",
				"com/acme/_SingleTest_CalcTest_second.java")), generated());
		// An exact match shows that LoneTest and the ignored com.other test no longer run.
		assertEquals("PASSED com.acme.CalcTest.second\ncom.acme.CalcTest: 1 tests run, 0 failed\n",
				compileAndRun("com.acme._AllTestClasses"));
	}

	@Test
	public void childClassesRunInheritedTestsAndFixtures() throws Exception {
		File parent = write("com/acme/BaseTest.java", inheritable("package com.acme;", "BaseTest", ""));
		File helper = write("com/acme/util/BaseTestHelper.java", "package com.acme.util;", "public class BaseTestHelper {}");
		// CalcTest imports a class from another package that has no tests, and its wrappers must
		// still compile next to that import.
		File child = write("com/acme/CalcTest.java", inheritable("package com.acme; import com.acme.util.BaseTestHelper;",
				"CalcTest", " extends BaseTest"));
		// The default-package pair checks the same inheritance with an empty header.
		File defaultParent = write("Base.java", inheritable("", "Base", ""));
		File defaultChild = write("Child.java", inheritable("", "Child", " extends Base"));
		execute(Delta.DeltaKind.Added, parent, helper, child, defaultParent, defaultChild);

		String output = compileAndRun("com.acme._AllTests_CalcTest", "_AllTests_Child");
		// Parent fixtures wrap the child's: Before runs parent first, After runs child first. The
		// inherited test is reported under the child class, as CalcTest.BaseTestTest.
		assertTrue(output, output.contains("BaseTest before\nCalcTest before\nBaseTest test\nCalcTest after\nBaseTest after\n"
				+ "PASSED com.acme.CalcTest.BaseTestTest\n"));
		assertTrue(output, output.contains("Base before\nChild before\nBase test\nChild after\nBase after\n"
				+ "PASSED Child.BaseTest\n"));
	}

	private String[] testClass(String packageName, String className, String annotations, String method) {
		return new String[] { packageName == null ? "" : "package " + packageName + ";", "import org.junit.*;",
				"public class " + className + " {", annotations + " public void " + method + "() {}", "}" };
	}

	private String[] inheritable(String header, String className, String extension) {
		String print = "() { System.out.println(\"" + className;
		return new String[] { header, "import org.junit.*;", "public class " + className + extension + " {",
				"@Before public void " + className + "Before" + print + " before\"); }",
				"@After public void " + className + "After" + print + " after\"); }",
				"@Test public void " + className + "Test" + print + " test\"); }", "}" };
	}

	/**
	 * Paths are relative to src/test/java. Writing an existing path overwrites its contents, which
	 * is how the incremental test edits a class.
	 */
	private File write(String path, String... lines) throws IOException {
		File file = new File(temporaryFolder.getRoot(), "src/test/java/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * A fresh ServiceLoader gives a new processor instance on every call.
	 */
	private List<Marker> execute(Delta.DeltaKind kind, File... files) {
		AddonProcessor processor = ServiceLoader.load(AddonProcessor.class).iterator().next();
		List<Delta> deltas = new ArrayList<>();
		for (File file : files) {
			deltas.add(new Delta(file, kind));
		}
		// Added maps to a full run; Modified and Removed both map to an incremental run. All files
		// in one call share a single kind.
		AddonProcessor.ExecutionKind executionKind = kind == Delta.DeltaKind.Added ? AddonProcessor.ExecutionKind.Full
				: AddonProcessor.ExecutionKind.Incremental;
		return processor.execute(executionKind, new JavaProject(temporaryFolder.getRoot()), deltas, outputFolder());
	}

	private File outputFolder() {
		// This matches the generated/<id> layout the processor is run with.
		return new File(temporaryFolder.getRoot(), "generated/junit");
	}

	private Set<String> generated() {
		Set<String> paths = new TreeSet<>();
		for (File file : FileUtils.listFiles(outputFolder(), null, true)) {
			paths.add(outputFolder().toPath().relativize(file.toPath()).toString());
		}
		return paths;
	}

	/**
	 * Compiles the test sources with every generated wrapper, runs the main classes in turn and
	 * returns what they printed.
	 */
	private String compileAndRun(String... mainClasses) throws Exception {
		// Everything under src/test/java is compiled along with the wrappers, including classes
		// that are ignored but not deleted.
		List<File> sources = new ArrayList<>(FileUtils.listFiles(new File(temporaryFolder.getRoot(), "src/test/java"),
				new String[] { "java" }, true));
		sources.addAll(FileUtils.listFiles(outputFolder(), new String[] { "java" }, true));
		File classes = temporaryFolder.newFolder();
		// The classpath is the jar or folder holding org.junit.Test, found through its code
		// source.
		String junit = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
			// call() returns true only when compilation reports no errors.
			assertTrue(compiler.getTask(null, fileManager, null, Arrays.asList("-d", classes.getPath(), "-cp", junit),
					null, fileManager.getJavaFileObjectsFromFiles(sources)).call());
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The test's own loader is the parent, so JUnit classes resolve from the same place the
		// test uses.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
			// System.out is swapped before any main runs and restored in finally, even if a main
			// throws.
			System.setOut(new PrintStream(output, true, "UTF-8"));
			for (String mainClass : mainClasses) {
				// The cast to Object passes the empty array as main's single argument instead of
				// spreading it as varargs.
				loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			}
		} finally {
			System.setOut(stdout);
		}
		// The output is decoded as UTF-8, matching the PrintStream it was written through.
		return output.toString("UTF-8");
	}

}
