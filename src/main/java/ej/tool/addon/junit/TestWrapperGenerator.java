/*
 * Renders Java wrapper sources for one parsed test class from the StringTemplate group
 * "templates/testWrapper.stg" and writes them under an output folder, in directories that follow
 * the class's package. The constructor builds three template instances once and sets their fixed
 * prefix attribute. Each generate call swaps the imports and testClass attributes, writes the
 * whole-class wrapper itself, and hands the per-method templates to each test method, which adds
 * its own attribute, renders and writes its file. The template instances are reused across calls,
 * so every attribute is removed before it is added again.
 */
package ej.tool.addon.junit;

import ej.tool.addon.junit.model.RepeatedTestMethod;
import ej.tool.addon.junit.model.SimpleTestMethod;
import ej.tool.addon.junit.model.TestClass;
import ej.tool.addon.util.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class TestWrapperGenerator {

    /**
     * Used both in the whole-class wrapper file name and as the class template's wrapperPrefix
     * attribute, and getFileFilter matches on it, so changing it changes all three together.
     */
    final static public String TESTCLASS_WRAPPER_PREFIX = "_AllTests_";
    /**
     * Goes only to the per-method templates; the per-method file names are built from
     * AbstractTestMethod's constant of the same value instead.
     */
    final static public String TESTMETHOD_WRAPPER_PREFIX = "_SingleTest_";

    final private static String IMPORTS_ATTRIBUTE = "imports";
    final private static String TESTCLASS_ATTRIBUTE = "testClass";
    final private static String WRAPPER_PREFIX_ATTRIBUTE = "wrapperPrefix";
    final private static String TESTCLASS_WRAPPER_EXTENSION = ".java";

    final private STGroup group;
    final private ST templateForClass;
    final private ST templateForTestMethod;
    final private ST templateForRepeatedTestMethod;

    /**
     * The three ST instances belong to this generator and keep their attributes between calls, so
     * calls on one generator share that state.
     */
    TestWrapperGenerator() {
        group = new STGroupFile("templates/testWrapper.stg");
        templateForClass = group.getInstanceOf("TestClassWrapper");
        templateForClass.add(WRAPPER_PREFIX_ATTRIBUTE, TESTCLASS_WRAPPER_PREFIX);
        templateForTestMethod = group.getInstanceOf("TestMethodWrapper");
        templateForTestMethod.add(WRAPPER_PREFIX_ATTRIBUTE, TESTMETHOD_WRAPPER_PREFIX);
        templateForRepeatedTestMethod = group.getInstanceOf("RepeatedTestMethodWrapper");
        templateForRepeatedTestMethod.add(WRAPPER_PREFIX_ATTRIBUTE, TESTMETHOD_WRAPPER_PREFIX);
    }

    /**
     * The whole-class wrapper is written only when the class has at least one simple or repeated
     * test; with empty lists the two loops below write nothing, so a class without tests produces
     * no file.
     */
    public void generate(List<String> imports, TestClass testClass, File outputFolder) throws IOException {
        // Create full test class wrapper
        if ((!testClass.getSimpleTestMethods().isEmpty()) || (!testClass.getRepeatedTestMethods().isEmpty())) {
            generateFullTestClassWrappers(imports, testClass, outputFolder);
        }

        // Create test wrappers for repeated tests
        templateForRepeatedTestMethod.remove(IMPORTS_ATTRIBUTE);
        // ST.add on an attribute that is already set appends to a multi-valued list, so without
        // the remove above the second class's imports would render after the first class's.
        templateForRepeatedTestMethod.add(IMPORTS_ATTRIBUTE, imports);
        templateForRepeatedTestMethod.remove(TESTCLASS_ATTRIBUTE);
        templateForRepeatedTestMethod.add(TESTCLASS_ATTRIBUTE, testClass);
        for (RepeatedTestMethod m : testClass.getRepeatedTestMethods()) {
            // The imports and testClass set above stay in place for every iteration, and each
            // method sets its own attribute before rendering.
            m.generatePerMethodTestClassWrappers(testClass, outputFolder, templateForRepeatedTestMethod);
        }

        // Create test wrappers for single tests
        templateForTestMethod.remove(IMPORTS_ATTRIBUTE);
        templateForTestMethod.add(IMPORTS_ATTRIBUTE, imports);
        templateForTestMethod.remove(TESTCLASS_ATTRIBUTE);
        templateForTestMethod.add(TESTCLASS_ATTRIBUTE, testClass);
        for (SimpleTestMethod m : testClass.getSimpleTestMethods()) {
            m.generatePerMethodTestClassWrappers(testClass, outputFolder, templateForTestMethod);
        }
    }

    private void generateFullTestClassWrappers(List<String> imports, TestClass testClass, File outputFolder)
            throws FileNotFoundException {
        File file = getGeneratedFile(imports, testClass, outputFolder);
        // The mkdirs result is ignored; if the directories can't be created, the PrintWriter
        // constructor fails with FileNotFoundException.
        file.getParentFile().mkdirs();
        try (PrintWriter pw = new PrintWriter(file)) {
            templateForClass.remove(IMPORTS_ATTRIBUTE);
            templateForClass.add(IMPORTS_ATTRIBUTE, imports);
            templateForClass.remove(TESTCLASS_ATTRIBUTE);
            templateForClass.add(TESTCLASS_ATTRIBUTE, testClass);
            String src = templateForClass.render();
            pw.print(src);
        }
    }

    private File getGeneratedFile(List<String> imports, TestClass testClass, File outputFolder) {
        // Example: package "a.b" and class "FooTest" give "a/b/_AllTests_FooTest.java" where the
        // separator is '/', resolved under the absolute output folder.
        String path = testClass.getPackageName().replace('.', File.separatorChar) + File.separator;
        path += TESTCLASS_WRAPPER_PREFIX + testClass.getClassName() + TESTCLASS_WRAPPER_EXTENSION;
        Message.info("Generate full test class wrapper: " + path);
        return new File(outputFolder.getAbsolutePath() + File.separator + path);
    }

    /**
     * Accepts names that start with "_AllTests_" and end with ".java"; per-method wrappers start
     * with "_SingleTest_" and are not matched.
     */
    public static IOFileFilter getFileFilter() {
        return new AndFileFilter(new PrefixFileFilter(TESTCLASS_WRAPPER_PREFIX),
                new SuffixFileFilter(TESTCLASS_WRAPPER_EXTENSION));
    }

}
