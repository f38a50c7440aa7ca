package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import ej.tool.addon.junit.model.RepeatedTestMethod;
import ej.tool.addon.junit.model.TestClass;

public class RepeatedTestParser extends JUnitAnnotationParser {

	@Override
	protected void process(CompilationUnit cu, MethodDeclaration method, AnnotationExpr annotation, TestClass testClass) {
		// Ignore annotation is considered:
		if (IgnoreAnnotationHelper.hasIgnoreAnnotation(method.getAnnotations()))
			return;

		// Stays 0 when the annotation gives no value, for example a marker annotation or no value
		// pair.
		int value = 0;
		// Value property can be added as an attribute or single member expression depending on the case.
		if (annotation instanceof NormalAnnotationExpr) {
			if (((NormalAnnotationExpr)annotation).getPairs() != null) {
				for (MemberValuePair pair : ((NormalAnnotationExpr)annotation).getPairs()) {
					if ("value".equals(pair.getName())) {
						// Integer.parseInt throws NumberFormatException unless the value text is a
						// plain integer, so a constant name fails here.
						value = Integer.parseInt(pair.getValue().toStringWithoutComments());
						break;
					}
				}
			}
		}
		// If it is a single-member, then get the value expression.
		else if (annotation instanceof SingleMemberAnnotationExpr) {
			value = Integer.parseInt(((SingleMemberAnnotationExpr)annotation).getMemberValue().toStringWithoutComments());
		}
		
		// The entry is added directly to the list returned by the test class.
		testClass.getRepeatedTestMethods().add(new RepeatedTestMethod(method.getName(), value));
	}

}
