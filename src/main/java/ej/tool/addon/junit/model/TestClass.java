/*
 * Records one parsed class's name, package, declared parent names, imports, fixture method names
 * and test methods, which wrapper generation then reads. processMethods walks the class's method
 * declarations and lets a JUnitAnnotationParser, chosen by each annotation's simple name, record
 * into this object through the public add methods. updateTestAnnotatedMethods then merges entries
 * inherited from parents found among all parsed classes, bringing each parent up to date first.
 * Equality and hashing use only class and package name.
 */
package ej.tool.addon.junit.model;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import ej.tool.addon.junit.IgnoreAnnotationHelper;
import ej.tool.addon.junit.JUnitAnnotationParser;
import ej.tool.addon.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class keeps track of the test methods and fixture methods of a test class.
 *
 */
public class TestClass {

	//Attributes for file modification
	private final List<String> imports;
	private final String className;
	private final String packageName;
	/**
	 * Holds parent names as resolved by TestFile; they are matched against getFullClassName of the
	 * other parsed classes.
	 */
	private final List<String> parentClasses;
	// Modifiers methods name
	private final List<String> beforeClassMethodNames;
	/**
	 * These name lists act as ordered sets, because their add methods reject a name that is
	 * already present.
	 */
	private final List<String> afterClassMethodNames;
	private final List<String> beforeMethodNames;
	private final List<String> afterMethodNames;
	/**
	 * Simple tests are deduplicated by name in addTestMethod. Repeated tests have no add method
	 * here, are changed only through the returned list, and are not inherited from parents.
	 */
	private final List<SimpleTestMethod> simpleTestMethods;
	private final List<RepeatedTestMethod> repeatedTestMethods;
	//Parsed objects
	private final CompilationUnit cu;
	private final ClassOrInterfaceDeclaration classOrInterfaceDeclaration;
	//State
	private boolean emptyClass;
	/**
	 * Set once the parent merge has run, so later calls to updateTestAnnotatedMethods do nothing.
	 */
	private boolean updated;

	/**
	 * packageName is "" for the default package when built by TestFile. emptyClass starts true,
	 * and updated starts false until the merge.
	 */
	public TestClass(String packageName,
			ClassOrInterfaceDeclaration classOrInterfaceDeclaration, CompilationUnit cu) {
		this.packageName = packageName;
		this.classOrInterfaceDeclaration = classOrInterfaceDeclaration;
		this.cu=cu;
		this.className = classOrInterfaceDeclaration.getName();
		this.parentClasses = new ArrayList<String>();
		this.imports = new ArrayList<>();
		this.beforeClassMethodNames = new ArrayList<String>();
		this.afterClassMethodNames = new ArrayList<String>();
		this.beforeMethodNames = new ArrayList<String>();
		this.afterMethodNames = new ArrayList<String>();
		this.simpleTestMethods = new ArrayList<SimpleTestMethod>();
		this.repeatedTestMethods = new ArrayList<RepeatedTestMethod>();
		this.emptyClass=true;
		this.updated=false;
	}

	public List<String> getBeforeClassMethodNames() {
		return beforeClassMethodNames;
	}

	public List<String> getAfterClassMethodNames() {
		return afterClassMethodNames;
	}

	public List<String> getBeforeMethodNames() {
		return beforeMethodNames;
	}

	public List<String> getAfterMethodNames() {
		return afterMethodNames;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Example: package "" gives "FooTest", and "a.b" gives "a.b.FooTest".
	 */
	public String getFullClassName() {
		if("".equals(packageName)) {
			return this.className;
		}
		return this.packageName + '.' + this.className;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public boolean hasPackage() {
		// Treats null or whitespace-only as no package, while getFullClassName only checks for
		// exactly "".
		if(this.packageName!=null && !this.packageName.trim().isEmpty()) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * These getters return the live lists, so callers that change them change this object.
	 */
	public List<SimpleTestMethod> getSimpleTestMethods() {
		return simpleTestMethods;
	}

	public List<RepeatedTestMethod> getRepeatedTestMethods() {
		return repeatedTestMethods;
	}

	public List<String> getParentClasses(){
		return this.parentClasses;
	}
	
	public void addParentClass(String parentClassName) {
		this.parentClasses.add(parentClassName);
	}
	
	public void addImports(List<String> imports) {
		this.imports.addAll(imports);
	}
	
	public List<String> getImports(){
		return this.imports;
	}
	
	/**
	 * May run more than once for the same class, since each child's merge calls it on its parent.
	 * The name-based add methods drop repeated names, so fixture names and simple tests added
	 * through them are not duplicated.
	 */
	public void processMethods() {
		Message.info("Update test methods of " + getClassName());
		VoidVisitorAdapter<Void> methodVisitor = new VoidVisitorAdapter<Void>() {
			@Override
			public void visit(MethodDeclaration method, Void arg) {
				// The ignore check is on the class's annotations, not the method's, so an ignored
				// class records nothing for any method.
				if(IgnoreAnnotationHelper.hasIgnoreAnnotation(classOrInterfaceDeclaration.getAnnotations())){
					return;
				}
				List<AnnotationExpr> methodAnnotations=method.getAnnotations();
				for (AnnotationExpr annotation : methodAnnotations) {
					String annotationName = annotation.getName().getName();
					// getInstance gives null for annotations that have no parser, and those
					// annotations are skipped.
					JUnitAnnotationParser annotationParser=JUnitAnnotationParser.getInstance(annotationName);
					if(annotationParser!=null) annotationParser.process(cu, classOrInterfaceDeclaration,method,annotation,TestClass.this);
				}
			}
		};
		// Visits every MethodDeclaration beneath the class declaration, including those of nested
		// types.
		methodVisitor.visit(classOrInterfaceDeclaration, null);
	}
	
	/**
	 * Example: B extends A, A has before methods [setUpA] and B has [setUpB], so B ends with
	 * [setUpA, setUpB]. For after methods, B's own come first, then A's. Each parent is updated
	 * before merging, so grandparent entries reach B through A.
	 */
	public void updateTestAnnotatedMethods(Collection<TestClass> allTestClasses) {
		if(!updated) {
			if(!this.parentClasses.isEmpty()){
				for(TestClass testClass : allTestClasses){
					for(String parent : this.parentClasses) {
						// A parent that is not among allTestClasses is ignored, so nothing is
						// inherited from it.
						if(testClass.getFullClassName().equals(parent)) {
							// Process the parent's methods recursively and merge its annotated methods
							testClass.processMethods();
							testClass.updateTestAnnotatedMethods(allTestClasses);
							updateBeforeClassMethodNames(testClass);
							updateBeforeMethodNames(testClass);
							updateAfterMethodNames(testClass);
							updateAfterClassMethodNames(testClass);
							updateTestMethod(testClass);
						}
					}
				}
			}
			// Set even when the class has no parents, so repeated calls are cheap.
			updated=true;
		}
	}
	
	/**
	 * Puts the parent's names first, then re-adds the class's own names, skipping any name the
	 * parent already has.
	 */
	private void updateBeforeClassMethodNames(TestClass parentClass) {
		// Parent methods come first, then the class's own
		ArrayList<String> ownBeforeClassMethodNames=new ArrayList<>();
		ownBeforeClassMethodNames.addAll(this.beforeClassMethodNames);
		this.beforeClassMethodNames.clear();
		this.beforeClassMethodNames.addAll(parentClass.getBeforeClassMethodNames());
		for(String method : ownBeforeClassMethodNames) {
			this.addBeforeClassMethodNames(method);
		}
	}

	public boolean addBeforeClassMethodNames(String methodName) {
		if(!this.beforeClassMethodNames.contains(methodName)) {
			return this.beforeClassMethodNames.add(methodName);
		}
		return false;
	}

	/**
	 * Keeps the class's own names first and appends the parent's missing ones, so teardown runs
	 * child before parent.
	 */
	private void updateAfterClassMethodNames(TestClass parentClass) {
		for(String method : parentClass.getAfterClassMethodNames()) {
			this.addAfterClassMethodNames(method);
		}
	}

	public boolean addAfterClassMethodNames(String methodName) {
		if(!this.afterClassMethodNames.contains(methodName)) {
			return this.afterClassMethodNames.add(methodName);
		}
		return false;
	}

	private void updateBeforeMethodNames(TestClass parentClass) {
		// Parent methods come first, then the class's own
		ArrayList<String> ownBeforeMethodNames=new ArrayList<>();
		ownBeforeMethodNames.addAll(this.beforeMethodNames);

		this.beforeMethodNames.clear();
		this.beforeMethodNames.addAll(parentClass.getBeforeMethodNames());

		for(String method : ownBeforeMethodNames) {
			this.addBeforeMethodNames(method);
		}
	}

	public boolean addBeforeMethodNames(String methodName) {
		if(!this.beforeMethodNames.contains(methodName)) {
			return this.beforeMethodNames.add(methodName);
		}
		return false;
	}

	private void updateAfterMethodNames(TestClass parentClass) {
		for(String method : parentClass.getAfterMethodNames()) {
			this.addAfterMethodNames(method);
		}
	}

	public boolean addAfterMethodNames(String methodName) {
		if(!this.afterMethodNames.contains(methodName)) {
			return this.afterMethodNames.add(methodName);
		}
		return false;
	}

	/**
	 * Only simple tests are inherited. A child method with the same name as a parent method keeps
	 * the child's entry.
	 */
	private void updateTestMethod(TestClass parentClass) {
		for(SimpleTestMethod method : parentClass.getSimpleTestMethods()) {
			this.addTestMethod(method);
		}
	}

	/**
	 * Compares by name only and stores the parent's SimpleTestMethod object itself, so the parent
	 * and child share it. Returns true only if the method was added.
	 */
	public boolean addTestMethod(SimpleTestMethod method) {
		boolean exist=false;
		for(SimpleTestMethod ownMethod : this.simpleTestMethods) {
			if(ownMethod.getName().equals(method.getName())) {
				exist=true;
				break;
			}
		}
		if(!exist){
			this.simpleTestMethods.add(method);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Compares against full names, the same way updateTestAnnotatedMethods matches parents.
	 */
	public boolean hasParent(TestClass testClassParent) {
		return this.parentClasses.contains(testClassParent.getFullClassName());
	}

	public boolean isEmptyClass() {
		return emptyClass;
	}

	public void setEmptyClass(boolean emptyClass) {
		this.emptyClass = emptyClass;
	}
	
	/**
	 * Uses the same two fields as equals, so equal instances hash alike.
	 */
	@Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((className == null) ? 0 : className.hashCode());
        result = 31 * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestClass other = (TestClass) obj;
        if (className == null) {
            if (other.className != null)
                return false;
        } else if (!className.equals(other.className))
            return false;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        return true;
    }

}
