package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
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
		String value = "0";
		// Value property can be added as an attribute or single member expression depending on the case.
		if (annotation instanceof NormalAnnotationExpr) {
			if (((NormalAnnotationExpr)annotation).getPairs() != null) {
				for (MemberValuePair pair : ((NormalAnnotationExpr)annotation).getPairs()) {
					if ("value".equals(pair.getName())) {
						value = getCount(method, pair.getValue());
						break;
					}
				}
			}
		}
		// If it is a single-member, then get the value expression.
		else if (annotation instanceof SingleMemberAnnotationExpr) {
			value = getCount(method, ((SingleMemberAnnotationExpr)annotation).getMemberValue());
		}
		
		// The entry is added directly to the list returned by the test class.
		testClass.getRepeatedTestMethods().add(new RepeatedTestMethod(method.getName(), value));
	}

	/**
	 * The count is written into the wrapper as it is given, so a literal, an expression or an imported
	 * constant is evaluated there; a constant declared in the method's own class, which the wrapper
	 * can't see, is replaced by its initializer.
	 */
	private String getCount(MethodDeclaration method, Expression count) {
		String text = count.toStringWithoutComments();
		if (method.getParentNode() instanceof TypeDeclaration) {
			for (BodyDeclaration member : ((TypeDeclaration)method.getParentNode()).getMembers()) {
				if (member instanceof FieldDeclaration) {
					for (VariableDeclarator variable : ((FieldDeclaration)member).getVariables()) {
						if (variable.getId().getName().equals(text) && variable.getInit() != null)
							return getCount(method, variable.getInit());
					}
				}
			}
		}
		return text;
	}

}
