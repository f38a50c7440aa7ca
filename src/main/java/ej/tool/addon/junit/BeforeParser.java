/*
 * Records the simple name of a method carrying the Before annotation in the test class model,
 * without the class prefix the class-level hooks get.
 */
package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;

import ej.tool.addon.junit.model.TestClass;

public class BeforeParser extends JUnitAnnotationParser {

	@Override
	protected void process(CompilationUnit cu, MethodDeclaration method, AnnotationExpr annotation, TestClass testClass) {
		testClass.addBeforeMethodNames(method.getName());
	}

}
