package ej.tool.addon.junit.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import org.stringtemplate.v4.ST;

public class SimpleTestMethod extends AbstractTestMethod {

    private final static String TESTMETHOD_ATTRIBUTE = "testMethod";

    final private String expected;

    public SimpleTestMethod(String name) {
        // A null expected value marks a test with no expected type.
        this(name, null);
    }

    public SimpleTestMethod(String name, String expected) {
        super(name);
        this.expected = expected;
    }

    public String getExpected() {
        return expected;
    }

    /**
     * Generate the wrapper for this test method in form
     * <code>_SingleTest_(test_class_name)_(test_method_name).java</code>.
     *
     * @param testClass
     *            The test class for which we need to generate the test method wrapper.
     * @param outputFolder
     *            The output folder in which the wrapper will be created.
     * @param templateForTestMethod
     *            The StringTemplate template from which we generate the test wrapper.
     * @throws FileNotFoundException
     */
    @Override
    public void generatePerMethodTestClassWrappers(TestClass testClass, File outputFolder, ST templateForTestMethod)
            throws FileNotFoundException {
        // The folders are created by getSingleTestFile before the file is opened.
        File file = getSingleTestFile(testClass, outputFolder, getName());
        try (PrintWriter pw = new PrintWriter(file)) {
            // The template is shared by every simple method of every class, so the previous method
            // must be removed before this one is added; ST.add would otherwise accumulate methods.
            templateForTestMethod.remove(TESTMETHOD_ATTRIBUTE);
            templateForTestMethod.add(TESTMETHOD_ATTRIBUTE, this);
            String src = templateForTestMethod.render();
            pw.print(src);
        }
    }

}
