/*
 * Parses one Java source file and builds a TestClass for each top-level class or interface in it,
 * keyed by fully qualified name. Each TestClass gets the file's imports as text and its extended
 * types resolved to qualified names by looking them up in the imports, falling back to the file's
 * own package. Method-level processing is left to TestClass. A read or parse failure is logged and
 * added as an error marker, and the map is then returned empty. Equality and hashing are by the
 * wrapped File.
 */
package ej.tool.addon.junit.model;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseException;
import com.github.javaparser.TokenMgrError;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import ej.tool.addon.Marker;
import ej.tool.addon.util.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestFile {

    private static final String EMPTY_STRING = "";
    private static final String PACKAGE_SEPARATOR = ".";

    final private File file;

    public TestFile(File file) {
        this.file = file;
    }

    /**
     * Parse the file and collect the test classes it declares.
     *
     * @param outputFolder
     *            The output folder in which to generate the test class wrappers
     * @param markers
     *            The list to which parsing errors are added
     * @return the test classes found, by full class name
     */
    public Map<String, TestClass> processFile(File outputFolder, List<Marker> markers) {
        Map<String, TestClass> testClasses = new HashMap<>();
        try {
            // Parses the whole file with the charset name "UTF8". A failure here leaves
            // testClasses empty, because no declaration has been visited yet.
            CompilationUnit cu = JavaParser.parse(file, "UTF8");
            // The override doesn't call super.visit, so nested class declarations are not
            // collected; only top-level ones are.
            new VoidVisitorAdapter<Void>() {
                // Testing classes
                @Override
                public void visit(ClassOrInterfaceDeclaration c, Void arg) {
                    Message.info("Process test class " + c.getName());
                    createEmptyTestClass(cu, c, testClasses);
                }

            }.visit(cu, null);
        } catch (ParseException e) {
            Message.error("Error parsing " + file.getName() + ": " + e.getMessage());
            // The same error marker is built for all three failures, with only the message and
            // exception differing.
            markers.add(new Marker(e.getMessage(), this.file, -1, e, Marker.MarkerLevel.Error));
        } catch (TokenMgrError e) {
            Message.error("Error parsing " + file.getName() + ": " + e.getMessage());
            markers.add(new Marker(e.getMessage(), this.file, -1, e, Marker.MarkerLevel.Error));
        } catch (IOException e) {
            Message.error("Error parsing " + file.getName() + ": " + e.getMessage());
            markers.add(new Marker(e.getMessage(), this.file, -1, e, Marker.MarkerLevel.Error));
        }
        return testClasses;
    }

    private void createEmptyTestClass(CompilationUnit cu, ClassOrInterfaceDeclaration classOrInterfaceDeclaration,
            Map<String, TestClass> testClasses) {
        String className = classOrInterfaceDeclaration.getName();
        PackageDeclaration packageDeclaration = cu.getPackage();
        // Example: package "a.b" and class "FooTest" give the key "a.b.FooTest" and packageName
        // "a.b". With no package declaration, the key is "FooTest" and packageName is "".
        String fullName = className;
        String packageName = EMPTY_STRING;
        if (packageDeclaration != null) {
            packageName = packageDeclaration.getName().toStringWithoutComments();
            fullName = packageName + '.' + fullName;
        }
        // If two declarations resolve to the same full name, the first wins and the second is
        // skipped entirely, including its imports and parents.
        TestClass testClass = testClasses.get(fullName);
        if (testClass == null) {
            testClass = new TestClass(packageName, classOrInterfaceDeclaration, cu);
            testClasses.put(fullName, testClass);
            List<ImportDeclaration> importStatements = cu.getImports();
            List<String> imports = new ArrayList<>();
            if (importStatements != null) {
                for (ImportDeclaration i : importStatements) {
                    // Each import is kept as its statement text without comments, and the same
                    // list is given to every class in the file.
                    imports.add(i.toStringWithoutComments());
                }
            }
            testClass.addImports(imports);

            processParentClassName(testClass, cu, classOrInterfaceDeclaration);
        }
    }

    private void processParentClassName(TestClass testClass, CompilationUnit cu,
            ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        List<ClassOrInterfaceType> extendedClasses = classOrInterfaceDeclaration.getExtends();
        if (extendedClasses != null) {
            List<ImportDeclaration> imports = cu.getImports();
            for (ClassOrInterfaceType parent : extendedClasses) {
                String parentPackageName = EMPTY_STRING;
                // getName gives the extended type's name as written, which is then matched against
                // the last name of each import.
                String parentClassName = parent.getName();
                // To know the package of the parent class we have to check imports: only one whose
                // last name is the parent's simple name.
                if (imports != null) {
                    for (ImportDeclaration i : imports) {
                        String importName = i.getName().toString();
                        // Example: import "x.y.Base" with parent "Base" gives "x.y". The leading
                        // separator stops "x.y.MyBase" from matching, and a wildcard import never
                        // matches.
                        if (importName.endsWith(PACKAGE_SEPARATOR + parentClassName)) {
                            parentPackageName = importName.substring(0, importName.length() - parentClassName.length() - 1);
                            break;
                        }
                    }
                }
                // With no matching import, the parent is assumed to be in the same package as the
                // child.
                if (parentPackageName.equals(EMPTY_STRING)) {
                    PackageDeclaration packageDeclaration = cu.getPackage();
                    if (packageDeclaration != null) {
                        parentPackageName = packageDeclaration.getName().toStringWithoutComments();
                    }
                }
                // In the default package with no matching import, the parent keeps its bare name.
                testClass.addParentClass(parentPackageName.equals(EMPTY_STRING) ? parentClassName
                        : parentPackageName + PACKAGE_SEPARATOR + parentClassName);
            }
        }

    }

    /**
     * Returns null when the canonical path can't be resolved.
     */
    public String getPath() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isFile(File file) {
        // Compares File objects as given, without canonicalizing; equals and hashCode both rely on
        // it.
        return this.file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TestFile) {
            TestFile otherTestFile = (TestFile) other;
            return isFile(otherTestFile.file);
        }
        return false;
    }

}
