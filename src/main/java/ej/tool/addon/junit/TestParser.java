/*
 * Turns a method carrying the Test annotation into a SimpleTestMethod that holds its name and, if
 * given, the expected exception as annotation text. Methods also marked Ignore are skipped.
 */
package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import ej.tool.addon.junit.model.SimpleTestMethod;
import ej.tool.addon.junit.model.TestClass;

public class TestParser extends JUnitAnnotationParser {

	private static final String EMPTY_STRING = "";
	/**
	 * This is a regex, not a literal: the dot matches any character and $ anchors at the end, so
	 * "IOException.class" becomes "IOException".
	 */
	private static final String CLASS_EXTENSION = ".class$";

	@Override
	public void process(CompilationUnit cu, MethodDeclaration method, AnnotationExpr annotation, TestClass testClass) {
		// Ignore annotation is considered:
		if (IgnoreAnnotationHelper.hasIgnoreAnnotation(method.getAnnotations()))
			return;

		// Stays null when the annotation has no arguments or no expected pair, such as a bare Test
		// annotation or one with only a timeout.
		String expected = null;
		// Expected property can be added as an attribute or single member expression depending on the case.
		if (annotation instanceof NormalAnnotationExpr) {
			if (((NormalAnnotationExpr)annotation).getPairs() != null) {
				for (MemberValuePair pair : ((NormalAnnotationExpr)annotation).getPairs()) {
					if ("expected".equals(pair.getName())) {
						// Comments inside the value are dropped before the suffix is removed, and
						// only the first expected pair is used.
						expected = pair.getValue().toStringWithoutComments().replaceAll(CLASS_EXTENSION, EMPTY_STRING);
						break;
					}
				}
			}
		}
		// If it is a single-member, then get the expected expression.
		else if (annotation instanceof SingleMemberAnnotationExpr) {
			expected = ((SingleMemberAnnotationExpr)annotation).getMemberValue().toStringWithoutComments();
		}
		
		testClass.addTestMethod(new SimpleTestMethod(method.getName(), expected));
		
	}

}
