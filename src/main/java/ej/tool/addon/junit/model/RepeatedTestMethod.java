package ej.tool.addon.junit.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import org.stringtemplate.v4.ST;

public class RepeatedTestMethod extends AbstractTestMethod {

  private final static String REPEATEDTESTMETHOD_ATTRIBUTE = "repeatedTestMethod";

  final private String repetitionValue;

  /**
   * The counter is the count's source text, kept as given with no check on its range; the wrapper
   * evaluates it.
   */
  public RepeatedTestMethod(String name, String counter) {
    super(name);
    this.repetitionValue = counter;
  }

  public String getRepetitionValue() {
    return repetitionValue;
  }

  /**
   * Generate the wrapper for this test method in form
   * <code>_SingleTest_(test_class_name)_(test_method_name).java</code>.
   *
   * @param testClass
   *          The test class for which we need to generate the test method wrapper.
   * @param outputFolder
   *          The output folder in which the wrapper will be created.
   * @param templateForRepeatedTestMethod
   *          The StringTemplate template from which we generate the test wrapper.
   * @throws FileNotFoundException
   */
  @Override
  public void generatePerMethodTestClassWrappers(TestClass testClass, File outputFolder,
      ST templateForRepeatedTestMethod) throws FileNotFoundException {
    // The file is named after the method only, so repeated and simple methods with the same name
    // would write to the same file.
    File file = getSingleTestFile(testClass, outputFolder, getName());
    try (PrintWriter pw = new PrintWriter(file)) {
      // The template is shared across calls, so the previous method is removed first; otherwise
      // ST.add would append and the template would render both methods.
      templateForRepeatedTestMethod.remove(REPEATEDTESTMETHOD_ATTRIBUTE);
      templateForRepeatedTestMethod.add(REPEATEDTESTMETHOD_ATTRIBUTE, this);
      String src = templateForRepeatedTestMethod.render();
      pw.print(src);
    }
  }

}
