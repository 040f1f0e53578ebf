package com.mellatix.jp_agent.transformation;

import com.mellatix.jp_agent.utils.Constants;
import com.mellatix.jp_agent.utils.UtilsFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Properties;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;

/**
 * This class used to instrument a class.
 * 
 */
public class MellatixJAJavaProfilerTransformer_methodInstrumentation implements ClassFileTransformer {
	
	String[] profileIncludePackage = {};
	/**
	 * These are prefix matches on slash-separated class names. A class in the general branch is
	 * profiled only if it matches an include prefix and no exclude prefix, so with no includes
	 * configured nothing there is instrumented.
	 */
	String[] profileExcludePackage = {"com/mellatix/ss_profiler/", "com/mellatix/jp_agent/", 
			"java/", "javax/", "sun/", "commons/", "org/", 
			"net/", "websocket/", "com/sun/", "com/mysql/", "com/postgresql/", "com/noelios/",
			"com/mellatix/jp_agent/"};
	
	long lClassCount = 0;
	
	
	// constructor
	public MellatixJAJavaProfilerTransformer_methodInstrumentation() throws Exception {
		// Reads the profiler properties file. If it can't be read, the exception propagates and
		// the transformer is not created.
		populateProfilablePackages();
	}
	
	/**
	 * Method transform - the overrided method by implement java.lang.instrument.ClassFileTransformer 
	 * 
	 * It will be called when a class is getting loaded.
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		byte[] byteCode = classfileBuffer;
		ClassPool classPool = null;
		CtClass ctClass = null;
		CtMethod[] methods = null;
		CtMethod method = null;
		String strParentClassParam = null;
		String strRequestParam = null;
		
		boolean bDoInstrumentationAgain = false;
		ArrayList<String> instrumentAgainMethods = new ArrayList<String>();
		
		// Counts every call to transform, including classes that are returned unchanged.
		lClassCount++;
		
		try {
			// handler class to be called while instrumentation
			String strMellatixJPHandler = "com.mellatix.jp_agent.manager.ServiceHandler";
			
			// Each pass parses the class afresh. A pass repeats only when a method in the general
			// branch failed for the first time, after the class named in the error has been loaded;
			// a method that fails again on a later pass is left unchanged and makes no further pass.
			do {
				if(bDoInstrumentationAgain) {
					System.out.println("Another attmept to instrument "+className);
					
					bDoInstrumentationAgain = false;
				}
				
				// construct a classpool, parse the loaded class's byte array. The pool holds the
				// system path and the path of the loader that defines the class, so the
				// application's own classes resolve too.
				classPool = new ClassPool(true);
				classPool.appendClassPath(new LoaderClassPath(loader));
				// byteCode still holds the untouched buffer here, so a retry starts from the
				// original bytes rather than partly instrumented ones.
				ctClass = classPool.makeClass(new ByteArrayInputStream(byteCode));
				methods = ctClass.getDeclaredMethods();
				
				// This is a prefix match, so any class whose name starts with this also gets the
				// query hooks.
				if(className.startsWith("com/mysql/jdbc/StatementImpl")) {
					System.out.println("Loading class: "+className);
					
					for (int i = 0; i < methods.length; ++i) {
						method = methods[i];
						
						if (method.getName().equals("execute") || method.getName().equals("executeQuery") || method.getName().equals("executeUpdate")) {
							try {
								// The inserted source refers to a variable named sql. Only
								// overloads where that name is visible compile; the rest throw,
								// are logged and left unchanged.
								method.insertBefore(
										strMellatixJPHandler+".notifyQueryExecuteStarting(\""+className+"\", \""+
												method.getName()+"\", \""+method.getSignature()+
												"\", -1l, -1l, Thread.currentThread().getId(), sql, System.nanoTime());"
											);
								
								method.insertAfter(
										strMellatixJPHandler+".notifyQueryExecuteEnding(\""+className+"\", \""+
												method.getName()+"\", \""+method.getSignature()+
												"\", Thread.currentThread().getId(), System.nanoTime());"
											);
							} catch (Throwable e) {
								System.out.println("Exception while Instrumentation msg: "+e.getMessage());
								System.out.println("Exception while Instrumentation: "+e);
								System.out.println("Throwable in class-query-method: "+className+" <> ");
								System.out.println("in method: "+method.getName()+" <> "+method.getSignature());
								// Expected compile failures (bad bytecode or an unresolved name)
								// are logged without a stack trace.
								if(!String.valueOf(e.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(e.getMessage()).startsWith("cannot find")) {
									e.printStackTrace();
								}
							}
						}
					}
					
					System.out.println("Instrumentation completed.");
				} else if(className.endsWith("_jsp")) {
					System.out.println("Loading class: "+className);
					
					for (int i = 0; i < methods.length; ++i) {
						method = methods[i];
						
						// The inserted code uses a variable named request, so it compiles only
						// where _jspService has that name in scope.
						if (method.getName().equals("_jspService")) {
							try {
								method.insertBefore(
										strMellatixJPHandler+".notifyJSPCallStarting("
											+ "(request).getRequestURI(), request.getHeader(\"referer\"), request.getHeader(\"host\"), Thread.currentThread().getId(), System.nanoTime(), Thread.currentThread().getStackTrace());"
										);
								
								method.insertAfter(
										strMellatixJPHandler+".notifyJSPCallEnding("
											+ "(request).getRequestURI(), Thread.currentThread().getId(), System.nanoTime());"
										);
							} catch (Throwable e) {
								System.out.println("Exception while Instrumentation msg: "+e.getMessage());
								System.out.println("Exception while Instrumentation: "+e);
								System.out.println("Throwable in class-JSP: "+className+" <> ");
								System.out.println("in method: "+method.getName()+" <> "+method.getSignature());
								
								if(!String.valueOf(e.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(e.getMessage()).startsWith("cannot find")) {
									e.printStackTrace();
								}
							}
						}
					}
					
					System.out.println("Instrumentation completed.");
				} else {
					// if the class is to be profiled
					if(isClassAllowedToProfile(className)) {
						// This is to nullify insertion of handler functions for the below types of classes
						if (!ctClass.isAnnotation() && !ctClass.isArray() && !ctClass.isEnum() && !ctClass.isFrozen() && !ctClass.isInterface() && !ctClass.isPrimitive()) {
							System.out.println("Loading class: "+className);
							
							for (int i = 0; i < methods.length; ++i) {
								method = methods[i];
								
								try {
									// This is the servlet request and response shape; the request
									// is parameter 1 (1-based).
									if(method.getSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")) {
										strParentClassParam = "this.getClass().getSuperclass().getName()";
										// Gives for example "request.getRequestURI(), request.getHeader(\"referer\"), ...". Without a
										// local variable table, the name is replaced by the
										// positional reference, e.g. "$1".
										strRequestParam = requestDetailsFor(parameterNameFor(method, 1));
									} else if(method.getSignature().equals("(Lorg/apache/struts/action/ActionMapping;Lorg/apache/struts/action/ActionForm;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)Lorg/apache/struts/action/ActionForward;")) {
										strParentClassParam = "this.getClass().getSuperclass().getName()";
										strRequestParam = requestDetailsFor(parameterNameFor(method, 3));
									} else {
										// A literal null is passed as source text, so the same
										// handler calls compile for every other method.
										strParentClassParam = "null";
										strRequestParam = "null, null, null";
									}
									
									method.insertBefore(
											strMellatixJPHandler+".notifyFunctionCallStarting(\""+className+"\", \""+
													method.getName()+"\", \""+method.getSignature()+
													"\", "+strParentClassParam+", "+strRequestParam+
													", -1l, Thread.currentThread().getId(), System.nanoTime() );"
												);
									
									// The ending call runs on normal return only, not when the
									// method throws.
									method.insertAfter(
											strMellatixJPHandler+".notifyFunctionCallEnding(\""+className+"\", \""+
													method.getName()+"\", \""+method.getSignature()+
													"\", "+strParentClassParam+", "+
													"Thread.currentThread().getId(), System.nanoTime() );"
												);
								} catch (Throwable e) {
									System.out.println("Exception-before while Instrumentation msg: "+e.getMessage());
									System.out.println("Exception-before while Instrumentation: "+e);
									System.out.println("Throwable-before in class-method: "+className);
									System.out.println("in method: "+method.getName()+" <> "+method.getSignature());
									
									if(!String.valueOf(e.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(e.getMessage()).startsWith("cannot find")) {
										e.printStackTrace();
									}
									
									// extract the missing class name from the message and try to load it before retrying
									String strMissingClass = String.valueOf(e.getMessage());
									// Takes the text after "cannot find " as the class name, e.g.
									// "cannot find com.x.Y" gives "com.x.Y". A message without it
									// names no class, and nothing is loaded.
									strMissingClass = strMissingClass.contains("cannot find ") ? strMissingClass.substring(strMissingClass.indexOf("cannot find ")+"cannot find ".length(), strMissingClass.length()) : null;
									System.out.println("missing class: "+strMissingClass+"$");
									
									// A method's first failure in this branch triggers one more
									// full pass over the class.
									bDoInstrumentationAgain = bDoInstrumentationAgain || !instrumentAgainMethods.contains(method.getLongName());
									System.out.println("method.getLongName(): "+method.getLongName());
									instrumentAgainMethods.add(method.getLongName());
									if(strMissingClass == null) {
										continue;
									}
									
									try {
										// Four independent attempts, in dotted and slash form and
										// through two loaders, so one failing does not skip the
										// others.
										Class.forName(strMissingClass);
									} catch (Throwable e2) {
										System.out.println("Throwable in c.f "+e2.getMessage());
									}
									
									try {
										ClassLoader.getSystemClassLoader().loadClass(strMissingClass);
									} catch (Throwable e2) {
										System.out.println("Throwable in cl.f/ "+e2.getMessage());
									}
									
									try {
										Class.forName(strMissingClass.replaceAll("\\.", "/"));
									} catch (Throwable e2) {
										System.out.println("Throwable in c.f/ "+e2.getMessage());
									}
									
									try {
										ClassLoader.getSystemClassLoader().loadClass(strMissingClass.replaceAll("\\.", "/"));
									} catch (Throwable e2) {
										System.out.println("Throwable in c.f "+e2.getMessage());
									}
								}
							}
						}
						
						System.out.println("Instrumentation completed for "+className);
					}
				}
			} while(bDoInstrumentationAgain);
			
			// convert the instrumented code to byte array
			byteCode = ctClass.toBytecode();
			// Removes the class from the pool of this transform.
			ctClass.detach();
		} catch (NullPointerException e) {
			System.out.println("NullPointerException while Instrumentation msg: "+e.getMessage());
			System.out.println("NullPointerException while Instrumentation: "+e);
			
			e.printStackTrace();
			
			System.out.println("NullPointerException in class: "+className+" <> ");
			System.out.println("in method: "+(method == null ? null : method.getName()+" <> "+method.getSignature()));
		} catch (Throwable e) {
			System.out.println("Exception while Instrumentation msg: "+e.getMessage());
			System.out.println("Exception while Instrumentation: "+e);
			
			if(!String.valueOf(e.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(e.getMessage()).startsWith("cannot find")) {
				e.printStackTrace();
			}
			
			System.out.println("Throwable in class: "+className+" <> ");
			System.out.println("in method: "+(method == null ? null : method.getName()+" <> "+method.getSignature()));
		} finally {
			// case to load struts classes
			try {
				// When ActionForward loads, ActionMapping and ActionForm are loaded through the
				// same loader. This runs whether or not instrumentation succeeded.
				if("org/apache/struts/action/ActionForward".equals(className)) {
					loader.loadClass("org.apache.struts.action.ActionMapping");
					loader.loadClass("org.apache.struts.action.ActionForm");
				}
			} catch (Exception e) {
				System.out.println("Exception in class: structs load.");
			}
		}
		
		// byteCode is replaced only after toBytecode succeeds, so on any failure the original
		// buffer is returned.
		return byteCode;
	}
	
	/**
	 * The request URI, referer and host header expressions of the named request variable.
	 * 
	 * @param strRequestName
	 * @return the three expressions, comma-separated
	 */
	private String requestDetailsFor(String strRequestName) {
		return strRequestName+".getRequestURI(), "+strRequestName+".getHeader(\"referer\"), "+strRequestName+".getHeader(\"host\")";
	}
	
	/**
	 * Resolves the local variable name of the given (1-based) parameter of the method.
	 * 
	 * @param method
	 * @param nParamIndex
	 * @return the variable name, the positional reference ($n) when no local variable table exists, or null
	 */
	@SuppressWarnings("deprecation")
	private String parameterNameFor(CtBehavior method, int nParamIndex) {
		
		// Converts the 1-based argument to a 0-based index.
		nParamIndex--;
		String strVariableName = null;
		CtClass[] parameterTypes = null;
		CodeAttribute codeAttribute = null;
		AttributeInfo attribute = null;
		LocalVariableAttribute locals = null;
		int modifiers = -1;
		int j = -1;
		
		try {
			parameterTypes = method.getParameterTypes();
			codeAttribute = method.getMethodInfo().getCodeAttribute();
			
			if (codeAttribute != null) {
				attribute = codeAttribute.getAttribute(LocalVariableAttribute.tag);
				locals = (LocalVariableAttribute)attribute;
			}
			
			/* if the parameter is not in the range of parameterTypes size */
			if(nParamIndex >= parameterTypes.length) {
				return strVariableName;
			}
			
			if (locals != null) {
				/**
				 * This code corrects the mapping of local variables. 
				 * From JVMS3 section 4.7.6, we have the following:
				 * 
				 * For instance methods, every min slot variable 0 
				 * 		contains a reference to the object on which the 
				 * 		method is being is invoked, called this (this is 
				 * 		not legal in the Java programming language but 
				 * 		is present in bytecode). Besides this, the 
				 * 		parameters of higher-level language methods are 
				 * 		mapped in order, in sequence, to subsequent 
				 * 		local-variable slots, beginning with the local-variable at slot 1.
				 * 
				 * So j starts at the parameter index and is shifted
				 * 		for (non-static) methods; synchronized takes no slot.
				 */
				modifiers = method.getModifiers();
				// j is the local-variable slot. Non-static adds one, so for an instance method
				// index 0 is read from slot 1.
				j = nParamIndex;
				if (!Modifier.isStatic(modifiers)) {
					j++; // first param is at index == 1
				}
				strVariableName = locals.variableNameByIndex(j);
			} else {
				// With no local variable table, this returns Javassist's positional reference to
				// the 1-based parameter, e.g. "$2".
				strVariableName = "$" + (nParamIndex + 1);
			}
		} catch(Throwable t) {
			System.out.println("Exception in parameterNameFor: "+t.getMessage());
			t.printStackTrace();
			
			strVariableName = null;
		}
		
		return strVariableName;
	}
	
	
	/**
	 * To load classes those that need to be profiled
	 * 
	 * @throws Exception 
	 */
	private void populateProfilablePackages() throws Exception {
		Properties prop = new Properties();
		String[] saTemp = null;
		
		try {
			// load profiler configuration details
			try (InputStream is = new FileInputStream(Constants.MELLATIX_HOME + File.separator + "profiler_config.properties")) {
				prop.load(is);
			}
			
			String strIncludes = prop.getProperty("PROFILE_INCLUDE_PACKAGE", "");
			// A missing or empty value keeps the built-in list, while a non-empty value is
			// trimmed and appended to it.
			if(strIncludes.length() > 0) {
				saTemp = strIncludes.split(",");
				
				// trim the array
				UtilsFactory.trim(saTemp);
				
				profileIncludePackage = UtilsFactory.addToArray(profileIncludePackage, saTemp);
			}
			
			String strExcludes = prop.getProperty("PROFILE_EXCLUDE_PACKAGE", "");
			if(strExcludes.length() > 0) {
				saTemp = strExcludes.split(",");
				
				// trim the array
				UtilsFactory.trim(saTemp);
				
				profileExcludePackage = UtilsFactory.addToArray(profileExcludePackage, saTemp);
			}
			
			/* display packages to be included */
			for(int i=0; i < profileIncludePackage.length; i++) {
				System.out.println("this.profileIncludePackage[]: "+profileIncludePackage[i]);
			}
			
			/* display packages to be excluded */
			for(int i=0; i < profileExcludePackage.length; i++) {
				System.out.println("this.profileExcludePackage[]: "+profileExcludePackage[i]);
			}
		} catch (Exception e) {
			System.out.println("Exception in loadSessionConstants: "+e.getMessage());
			
			throw e;
		}
	}
	
	/**
	 * Method isClassAllowedToProfile - to decide given class present in include and exclude cases
	 * 
	 * @param strClassName
	 * @return
	 */
	private boolean isClassAllowedToProfile(String strClassName) {
		boolean bIncluded = false, bExcluded = false;
		
		// Exclusion wins over inclusion, so "com/x/" included with "com/x/y/" excluded drops
		// com/x/y/Z.
		bIncluded = UtilsFactory.isStartingWith(profileIncludePackage, strClassName);
		
		bExcluded = UtilsFactory.isStartingWith(profileExcludePackage, strClassName);
		
		if(bIncluded && !bExcluded) {
			return true;
		} else {
			return false;
		}
	}
}
