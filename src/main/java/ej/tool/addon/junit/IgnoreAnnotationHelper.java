package ej.tool.addon.junit;

import com.github.javaparser.ast.expr.AnnotationExpr;

import java.util.List;

/**
 * Tells whether a class or method is marked to be skipped.
 */
public class IgnoreAnnotationHelper {

	private static final String IGNORE_ANNOTATION = "Ignore";

	/**
	 * True when one of the annotations is @Ignore, matched by simple name.
	 */
	public static boolean hasIgnoreAnnotation(List<AnnotationExpr> annotations) {
		for (AnnotationExpr annotation : annotations) {
			// Matched by name alone, so any annotation called Ignore counts; an empty list gives
			// false.
			if (IGNORE_ANNOTATION.equals(annotation.getName().getName())) {
				return true;
			}
		}
		return false;
	}

}
