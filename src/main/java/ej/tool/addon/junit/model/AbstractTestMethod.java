/*
 * Base for a test method that writes its own wrapper source: it holds the method name and builds
 * the wrapper file path, and each subclass renders a template into that path.
 */
package ej.tool.addon.junit.model;

import java.io.File;
import java.io.FileNotFoundException;

import org.stringtemplate.v4.ST;

public abstract class AbstractTestMethod {

    final public static String TESTMETHOD_WRAPPER_PREFIX = "_SingleTest_";
    final public static String TESTCLASS_WRAPPER_EXTENSION = ".java";
    final public static String UNDERSCORE = "_";

    private final String name;

    public AbstractTestMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: package "a.b", class "FooTest" and name "testX" give
     * "a/b/_SingleTest_FooTest_testX.java" under the absolute output folder. Parent directories
     * are created as a side effect.
     */
    protected File getSingleTestFile(TestClass testClass, File outputFolder, String name) {
        String path = testClass.getPackageName().replace('.', File.separatorChar) + File.separator;
        path += TESTMETHOD_WRAPPER_PREFIX + testClass.getClassName() + UNDERSCORE + name + TESTCLASS_WRAPPER_EXTENSION;
        File file = new File(outputFolder.getAbsolutePath() + File.separator + path);
        file.getParentFile().mkdirs();
        return file;
    }

    abstract public void generatePerMethodTestClassWrappers(TestClass testClass, File outputFolder,
            ST templateForTestMethod) throws FileNotFoundException;
}
