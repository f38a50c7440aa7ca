/*
 * Records each method carrying the AfterClass annotation in the test class model under its
 * qualified name, the class's full name, a dot, then the method name.
 */
package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;

import ej.tool.addon.junit.model.TestClass;

public class AfterClassParser extends JUnitAnnotationParser {

	@Override
	protected void process(CompilationUnit cu, MethodDeclaration method, AnnotationExpr annotation, TestClass testClass) {
		String fullClassName = testClass.getFullClassName();
		// For example, class a.b.FooTest with method cleanUp yields a.b.FooTest.cleanUp.
		String fullMethodName = fullClassName + '.' + method.getName();
		testClass.addAfterClassMethodNames(fullMethodName);
	}
	
	
}
