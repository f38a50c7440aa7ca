/*
 * Dispatches each JUnit annotation found on a method to a handler chosen by the annotation's
 * simple name. The public process method runs that handler, then marks the test class non-empty so
 * that a wrapper is generated for it.
 */
package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;

import ej.tool.addon.junit.model.TestClass;

import java.util.HashMap;
import java.util.Map;

public abstract class JUnitAnnotationParser {
	
	/**
	 * The keys are simple names without '@'. One shared instance serves every file, so handlers
	 * keep no per-file state.
	 */
	private static final Map<String, JUnitAnnotationParser> PARSERS;
	
	static {
		PARSERS = new HashMap<>();
		PARSERS.put("AfterClass", new AfterClassParser());
		PARSERS.put("After", new AfterParser());
		PARSERS.put("BeforeClass", new BeforeClassParser());
		PARSERS.put("Before", new BeforeParser());
		PARSERS.put("RepeatedTest", new RepeatedTestParser());
		PARSERS.put("Test", new TestParser());
	}

	/**
	 * Returns null for any name not in the table, such as Ignore, so callers check the result
	 * before calling process.
	 */
	public static JUnitAnnotationParser getInstance(String annotationName) {
		return PARSERS.get(annotationName);
	}
	
	public void process(
			CompilationUnit cu,
			ClassOrInterfaceDeclaration classOrInterfaceDeclaration,
			MethodDeclaration method,
			AnnotationExpr annotation,
			TestClass testClass) {
		
		process(cu, method, annotation, testClass);
		// This runs even when the handler returns early. For example, a Test method also marked
		// Ignore still makes its class non-empty.
		testClass.setEmptyClass(false);
	}
	
	protected abstract void process(
			CompilationUnit cu,
			MethodDeclaration method,
			AnnotationExpr annotation,
			TestClass testClass);

}
