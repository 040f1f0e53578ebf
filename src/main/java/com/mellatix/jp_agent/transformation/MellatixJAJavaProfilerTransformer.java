/*
 * Rewrites classes with Javassist as the JVM loads them, so that running code reports timings,
 * queries and exceptions to static methods of ServiceHandler. Exactly one of three branches can
 * apply to a class. Classes whose names start with the driver's StatementImpl have their execute
 * methods report the SQL. JSP classes have _jspService wrapped with start, end and exception
 * reports. Classes that AgentManager allows get servlet, Struts-action and Restlet-resource entry
 * points wrapped, and their calls to Statement and to other profilable classes wrapped. Each
 * rewritten method gets a long local holding a number from the shared map in Constants, keyed by
 * class, name and signature.
 */
package com.mellatix.jp_agent.transformation;

import com.mellatix.jp_agent.manager.AgentManager;
import com.mellatix.jp_agent.manager.ServiceHandler;
import com.mellatix.jp_agent.utils.Constants;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.expr.MethodCall;

/**
 * Mellatix Java Profiler Agent's Instrumentation / Trandformation class
 */
public class MellatixJAJavaProfilerTransformer implements ClassFileTransformer {

	/**
	 * Dotted name of the handler class whose static methods the injected source calls; the source
	 * strings spell the name out inline.
	 */
	public final String strMellatixProfilerHandler = "com.mellatix.jp_agent.manager.ServiceHandler";
	/**
	 * Shared across instances, and bumped once per transform call for every class offered, whether
	 * or not any branch rewrites it.
	 */
	public static long lClassCount = 0;

	/**
	 * Any exception from populateProfilablePackages propagates and stops construction of the
	 * transformer.
	 */
	public MellatixJAJavaProfilerTransformer() throws Exception {
		AgentManager.populateProfilablePackages();
	}

	/**
	 * className arrives in slash form (for example "com/foo/Bar"), which is why the prefix tests
	 * use slashes. byteCode starts as the buffer passed in and is replaced only after toBytecode
	 * succeeds. A class that matches no branch, or any failure before that point, therefore
	 * returns the incoming bytes unchanged.
	 */
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		byte byteCode[] = classfileBuffer;
		
		ClassPool clPool = null;
		CtClass ctClass = null;
		CtMethod[] methods = null;
		CtMethod method = null;
		
		String strParentClassParam = null;
		String strRequestParamName = null;
		String strRequestURI = null;
		String strRefererURL = null;
		String strRefererHost = null;
		
		// Starts false on every call, so each branch's block of Class.forName calls runs for every
		// class that branch rewrites. Those calls load and initialize the handler classes through
		// this transformer's own loader.
		boolean bJPhandlerLoaded = false;

		boolean bDoInstrumentationAgain = false;
		// Collects the Javassist long name of each method in the profilable-class branch whose
		// rewriting threw.
		ArrayList<String> alInstrumentAgainMethods = new ArrayList<String>();

			// Counted before any branch test, so skipped classes are included.
			lClassCount+=1;

		try {
			if( bDoInstrumentationAgain == true ) {
				System.out.println("Another attmept to instrument "+ className);
				alInstrumentAgainMethods.clear();
				bDoInstrumentationAgain = false;
			}

			// A prefix test, so nested classes such as "com/mysql/jdbc/StatementImpl$1" also enter
			// this branch.
			if( className.startsWith("com/mysql/jdbc/StatementImpl") ) {
				System.out.println("Loading class: "+ className);
				
				// A pool of this transform: the system path, then the path of the loader that
				// defines the class, so the application's own classes resolve too.
				clPool = new ClassPool(true);
				clPool.appendClassPath(new LoaderClassPath(loader));
				// Parses the bytes being defined instead of looking the class up by name, so edits
				// apply to exactly this class file, including changes made by any earlier
				// transformer.
				ctClass = clPool.makeClass(new java.io.ByteArrayInputStream(byteCode));
				// Declared methods only: constructors and inherited methods are not rewritten.
				methods = ctClass.getDeclaredMethods();
	            
				if( !bJPhandlerLoaded ) {
					Class.forName( "com.mellatix.jp_agent.manager.ServiceHandler" );
					Class.forName( "com.mellatix.jp_agent.manager.ProfilerStackTimerManager" );
					Class.forName( "com.mellatix.jp_agent.utils.Constants$PROFILER_KEY" );
					Class.forName( "com.mellatix.jp_agent.utils.Constants" );
					Class.forName( "com.mellatix.jp_agent.utils.UtilsFactory" );
					
					bJPhandlerLoaded = true;
				}
	            
	            for( int i=0; i < methods.length; i++ ) {
	            	method = methods[i];
					this.declareMethodIdVarible(method, className);

					// Only these three names get the query report, whatever their signature; every
					// other declared method still gets the id local and its assignment.
					if( method.getName().equals("execute") ||
							method.getName().equals("executeQuery") ||
							method.getName().equals("executeUpdate") ) {
						try {
							// The injected call reads a name sql. If the compiler cannot resolve
							// it in this method, insertBefore throws, the catch below logs it, and
							// the method keeps only its id local and assignment.
							method.insertBefore( "com.mellatix.jp_agent.manager.ServiceHandler.updateQueryInNotification(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", Thread.currentThread().getId(), sql, System.nanoTime());" );
						
							// Adds one handler per declared exception type. Each handler reports
							// and then rethrows the same exception object, bound to __execption by
							// addCatch's third argument, so callers still see the original throw.
							for( int nException = 0; nException < method.getExceptionTypes().length; nException++ ) {
								System.out.println( "handling in "+ className +"."+ method.getName() +": "+ method.getExceptionTypes()[nException].getName() );
								method.addCatch(  "com.mellatix.jp_agent.manager.ServiceHandler.handleException(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", Thread.currentThread().getId(), System.nanoTime()); throw __execption;" , method.getExceptionTypes()[nException], "__execption" );
							}
						} catch( Throwable ex ) {
							System.out.println( "Exception while Instrumentation msg: "+ ex.getMessage() );
							System.out.println( "Exception while Instrumentation: "+ ex );
							System.out.println("Throwable in class-query-method: " + className +" <> ");
							System.out.println("in method: "+ method.getName()+" <> "+ method.getSignature() );
							
							// String.valueOf turns a null message into "null", so startsWith
							// cannot throw. Failures whose message starts with either prefix are
							// logged without a stack trace.
							if( !String.valueOf(ex.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(ex.getMessage()).startsWith("cannot find") ) {
								ex.printStackTrace();
							}
						}
					}
					
					// Runs outside the try, so the id assignment is added even when the query
					// instrumentation above failed.
					this.initalizeMethodIdVarible(method, className);
				}
	            
				// toBytecode compiles every edit into a new class file and freezes the CtClass, so
				// no edit can follow it.
				byteCode = ctClass.toBytecode();
				// Detaching removes the CtClass from the ClassPool of this transform.
				ctClass.detach();
				System.out.println( "Instrumentation completed." );
			} else if( className.endsWith( "_jsp" ) ) {
				System.out.println( "Loading class: "+ className );
				
				if( !bJPhandlerLoaded ) {
					Class.forName( "com.mellatix.jp_agent.manager.ServiceHandler" );
					Class.forName( "com.mellatix.jp_agent.manager.ProfilerStackTimerManager" );
					Class.forName( "com.mellatix.jp_agent.utils.Constants$PROFILER_KEY" );
					Class.forName( "com.mellatix.jp_agent.utils.Constants" );
					Class.forName( "com.mellatix.jp_agent.utils.UtilsFactory" );
					
					bJPhandlerLoaded = true;
				}

				clPool = new ClassPool(true);
				clPool.appendClassPath(new LoaderClassPath(loader));
				ctClass = clPool.makeClass(new java.io.ByteArrayInputStream(byteCode));
				methods = ctClass.getDeclaredMethods();
	            
	            for( int i=0; i < methods.length; i++ ) {
	            	method = methods[i];
					this.declareMethodIdVarible(method, className);

					if( method.getName().equals("_jspService") ) {
						try {
							// Inner calls are wrapped before the entry, catch and exit code is
							// added, so the editor never visits the handler calls that this branch
							// inserts.
							this.instrumentFunctionCall(method);
							// The entry report reads the URI, referer and host headers from the
							// request name, plus a captured stack trace, at the start of every
							// _jspService call.
							method.insertBefore( "com.mellatix.jp_agent.manager.ServiceHandler.notifyJSPCallStarting(request.getRequestURI(), request.getHeader(\"referer\"), request.getHeader(\"host\"), Thread.currentThread().getId(), System.nanoTime(), Thread.currentThread().getStackTrace());" );

							for( int nException = 0; nException < method.getExceptionTypes().length; nException++ ) {
								System.out.println( "handling in "+ className +"."+ method.getName() +": "+ method.getExceptionTypes()[nException].getName() );
								method.addCatch(  "com.mellatix.jp_agent.manager.ServiceHandler.handleException(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", Thread.currentThread().getId(), System.nanoTime()); throw __execption;" , method.getExceptionTypes()[nException], "__execption" );
							}
							// A final catch for Throwable follows the declared types, so unchecked
							// exceptions and errors are also reported before they are rethrown.
							method.addCatch(  "com.mellatix.jp_agent.manager.ServiceHandler.handleException(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", Thread.currentThread().getId(), System.nanoTime()); throw __execption;" , clPool.get("java.lang.Throwable"), "__execption" );

							// insertAfter without the finally flag runs only on a normal return. A
							// thrown exception reaches handleException instead of
							// notifyJSPCallEnding.
							method.insertAfter( "com.mellatix.jp_agent.manager.ServiceHandler.notifyJSPCallEnding((request).getRequestURI(), Thread.currentThread().getId(), System.nanoTime());" );
						} catch( Throwable ex ) {
							System.out.println( "Exception while Instrumentation msg: "+ ex.getMessage() );
							System.out.println( "Exception while Instrumentation: "+ ex );
							System.out.println("Throwable in class-JSP: " + className +" <> ");
							System.out.println("in method: "+ method.getName()+" <> "+ method.getSignature() );
							
							if( !String.valueOf(ex.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(ex.getMessage()).startsWith("cannot find") ) {
								ex.printStackTrace();
							}
						}
					}
					
					this.initalizeMethodIdVarible(method, className);
	            }
	            
				byteCode = ctClass.toBytecode();
				ctClass.detach();
				System.out.println( "Instrumentation completed." );
			} else if( AgentManager.isClassAllowedToProfile( className ) ) {
				clPool = new ClassPool(true);
				clPool.appendClassPath(new LoaderClassPath(loader));
				ctClass = clPool.makeClass(new java.io.ByteArrayInputStream(byteCode));
				methods = ctClass.getDeclaredMethods();
				
				// Only concrete, unfrozen class types are edited. For a class rejected here, the
				// loop is skipped but the bytes are still regenerated at the end.
				if(		!ctClass.isAnnotation() &&
						!ctClass.isArray() &&
						!ctClass.isEnum() &&
						!ctClass.isFrozen() &&
						!ctClass.isInterface() &&
						!ctClass.isPrimitive() ) {
					System.out.println( "Loading class: "+ className );
					
					if( !bJPhandlerLoaded ) {
						Class.forName( "com.mellatix.jp_agent.manager.ServiceHandler" );
						Class.forName( "com.mellatix.jp_agent.manager.ProfilerStackTimerManager" );
						Class.forName( "com.mellatix.jp_agent.utils.Constants$PROFILER_KEY" );
						Class.forName( "com.mellatix.jp_agent.utils.Constants" );
						Class.forName( "com.mellatix.jp_agent.utils.UtilsFactory" );
						
						bJPhandlerLoaded = true;
					}

		            for( int i=0; i < methods.length; i++ ) {
		            	
		            	method = methods[i];
		            	// Extra logging of every method name and signature, for classes whose
		            	// names contain SDFResource.
		            	if( className.contains("SDFResource") ) {
			            	System.out.println( "SDFResource method.getName(): "+ method.getName() +" <> "+ method.getSignature() );
		            	}
		            	
						// Each method has its own try, so a failure in one method does not stop
						// the rest. Edits already applied to the failing method stay in place, and
						// unlike the other branches the id assignment sits inside this try.
						try {
							this.declareMethodIdVarible(method, className);
							this.instrumentFunctionCall(method);

							// Matches any method named anything that takes (HttpServletRequest,
							// HttpServletResponse) and returns void, for example doGet or service.
							// The request is parameter 1.
							if( method.getSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V") ) {
								// Source text, not a value: it is compiled into the method and
								// evaluated at run time on the actual object.
								strParentClassParam = "this.getClass().getSuperclass().getName()";
								// Yields either the debug name of the parameter or a positional
								// reference such as "$1". The URI, referer and host strings below
								// are built from it as source text.
								strRequestParamName = this.parameterNameFor(method, 1);
								strRequestURI = strRequestParamName+".getRequestURI()";
								strRefererURL = strRequestParamName+".getHeader(\"referer\")";
								strRefererHost = strRequestParamName+".getHeader(\"host\")";
								
								// The reports carry the class, name and signature as literals,
								// plus __MELLATIX_METHOD_ID. Because of the insertion order, the
								// id is already assigned when these run.
								method.insertBefore( "com.mellatix.jp_agent.manager.ServiceHandler.notifyFunctionCallStarting(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", "+ strParentClassParam +", "+ strRequestURI +", "+ strRefererURL +", "+ strRefererHost +", __MELLATIX_METHOD_ID, Thread.currentThread().getId(), System.nanoTime() );" );
								// Runs only on a normal return. No catch is added in this branch,
								// so a thrown exception produces no ending report.
								method.insertAfter( "com.mellatix.jp_agent.manager.ServiceHandler.notifyFunctionCallEnding(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", "+ strParentClassParam +", Thread.currentThread().getId(), System.nanoTime() );" );
							} else if( method.getSignature().equals("(Lorg/apache/struts/action/ActionMapping;Lorg/apache/struts/action/ActionForm;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)Lorg/apache/struts/action/ActionForward;") ) {
								strParentClassParam = "this.getClass().getSuperclass().getName()";
								strRequestParamName = this.parameterNameFor(method, 3);
								strRequestURI = strRequestParamName+".getRequestURI()";
								strRefererURL = strRequestParamName+".getHeader(\"referer\")";
								strRefererHost = strRequestParamName+".getHeader(\"host\")";
								
								method.insertBefore( "com.mellatix.jp_agent.manager.ServiceHandler.notifyFunctionCallStarting(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", "+ strParentClassParam +", "+ strRequestURI +", "+ strRefererURL +", "+ strRefererHost +", __MELLATIX_METHOD_ID, Thread.currentThread().getId(), System.nanoTime() );" );
								method.insertAfter( "com.mellatix.jp_agent.manager.ServiceHandler.notifyFunctionCallEnding(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", "+ strParentClassParam +", Thread.currentThread().getId(), System.nanoTime() );" );
							} else if(
								method.getName().equals("represent") && ( method.getSignature().equals("()Lorg/restlet/resource/Representation;") || method.getSignature().equals("(Lorg/restlet/resource/Variant;)Lorg/restlet/resource/Representation;") ) ||
								method.getName().equals("acceptRepresentation") && method.getSignature().equals("(Lorg/restlet/resource/Representation;)V") ||
								method.getName().equals("storeRepresentation") && method.getSignature().equals("(Lorg/restlet/resource/Representation;)V") ||
								method.getName().equals("removeRepresentations") && method.getSignature().equals("()V")
							) {
								// No parameter of these four resource methods carries the request,
								// so the source calls getRequest() on the resource itself. The URI
								// comes from the path of the original reference, the host slot
								// gets the client address, and the referer slot gets the literal
								// null.
								strParentClassParam = "this.getClass().getSuperclass().getName()";
								strRequestURI = "getRequest().getOriginalRef().getPath()";
								strRefererURL = "null";
								strRefererHost = "getRequest().getClientInfo().getAddress()";

								method.insertBefore( "com.mellatix.jp_agent.manager.ServiceHandler.notifyFunctionCallStarting(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", "+ strParentClassParam +", "+ strRequestURI +", "+ strRefererURL +", "+ strRefererHost +", __MELLATIX_METHOD_ID, Thread.currentThread().getId(), System.nanoTime() );" );
								method.insertAfter( "com.mellatix.jp_agent.manager.ServiceHandler.notifyFunctionCallEnding(\""+className+"\", \""+method.getName()+"\", \""+method.getSignature()+"\", "+ strParentClassParam +", Thread.currentThread().getId(), System.nanoTime() );" );
							}
							
							// Added last, so that, by Javassist's insertion order, it becomes the
							// first statement the method runs.
							this.initalizeMethodIdVarible(method, className);
						} catch( Throwable ex ) {
							System.out.println( "Exception-before while Instrumentation msg: "+ ex.getMessage() );
							System.out.println( "Exception-before while Instrumentation: "+ ex );
							System.out.println("Throwable-before in class-method: " + className );
							System.out.println("in method: "+ method.getName()+" <> "+ method.getSignature() );
							
							if( !String.valueOf(ex.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(ex.getMessage()).startsWith("cannot find") ) {
								ex.printStackTrace();
							}

							String strMissingClass = String.valueOf(ex.getMessage());
							// Keeps the text that follows "cannot find ". The load attempts below
							// use it both in dotted form and in slash form. A message without it
							// names no class, and nothing is loaded.
							strMissingClass = strMissingClass.contains("cannot find ") ? strMissingClass.substring( (strMissingClass.indexOf("cannot find ")+"cannot find ".length()), strMissingClass.length() ) : null;
							
							System.out.println("missing class: "+ strMissingClass +"$");
							
							// Marks a failure; the method is still not retried within this call.
							bDoInstrumentationAgain = true;
							System.out.println( "method.getLongName(): "+ method.getLongName() );
							alInstrumentAgainMethods.add( method.getLongName() );
							// With no class named in the message there is nothing to load, so the
							// loop goes on to the next method.
							if( strMissingClass == null ) {
								continue;
							}

							// Each of the four load attempts is independent: a failure is printed
							// and the next attempt still runs. None of them re-instruments the
							// method that failed.
							try {
								Class.forName( strMissingClass );
							} catch( Throwable e ) {
								System.out.println("Throwable in c.f "+e.getMessage());
							}
							
							try {
								ClassLoader.getSystemClassLoader().loadClass( strMissingClass );
							} catch( Throwable e ) {
								System.out.println("Throwable in cl.f/ "+e.getMessage());
							}
							
							try {
								Class.forName( strMissingClass.replaceAll("\\.", "/") );
							} catch( Throwable e ) {
								System.out.println("Throwable in c.f/ "+e.getMessage());
							}
							
							try {
								ClassLoader.getSystemClassLoader().loadClass( strMissingClass.replaceAll("\\.", "/") );
							} catch( Throwable e ) {
								System.out.println("Throwable in c.f "+e.getMessage());
							}
						}
		            }
				}
		            
				// Runs even when the type filter above rejected the class, so an interface or enum
				// also passes through toBytecode unedited.
				byteCode = ctClass.toBytecode();
				ctClass.detach();
				System.out.println( "Instrumentation completed for "+ className );
			}
		} catch( ClassNotFoundException ex ) {
			System.out.println( "ClassNotFoundException while Instrumentation msg: "+ ex.getMessage() );
			System.out.println( "ClassNotFoundException while Instrumentation: "+ ex );
			ex.printStackTrace();
			System.out.println("ClassNotFoundException in class: " + className +" <> ");
			// The method variable is still null if the failure came before the method loop.
			System.out.println("in method: "+ (method == null ? null : method.getName()+" <> "+ method.getSignature()) );
		} catch( NullPointerException ex ) {
			System.out.println( "NullPointerException while Instrumentation msg: "+ ex.getMessage() );
			System.out.println( "NullPointerException while Instrumentation: "+ ex );
			ex.printStackTrace();
			System.out.println("NullPointerException in class: " + className +" <> ");
			System.out.println("in method: "+ (method == null ? null : method.getName()+" <> "+ method.getSignature()) );
		} catch( Throwable ex ) {
			System.out.println( "Exception while Instrumentation msg: "+ ex.getMessage() );
			System.out.println( "Exception while Instrumentation: "+ ex );
			
			if( !String.valueOf(ex.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(ex.getMessage()).startsWith("cannot find") ) {
				ex.printStackTrace();
			}
			System.out.println("Throwable in class: " + className +" <> ");
			System.out.println("in method: "+ (method == null ? null : method.getName()+" <> "+ method.getSignature()) );
		} finally {
			// Runs whichever branch was taken. While ActionForward is being defined, it loads
			// ActionMapping and ActionForm through the same loader. A null loader, as for
			// bootstrap classes, throws NullPointerException, which the catch turns into one log
			// line.
			try {
				if( "org/apache/struts/action/ActionForward".equals(className) ) {
					loader.loadClass("org.apache.struts.action.ActionMapping");
					loader.loadClass("org.apache.struts.action.ActionForm");
				}
			} catch( Exception e ) {
				System.out.println( "Exception in class: struts load." );
			}
		}
		
		return byteCode;
	}
	
	/**
	 * Function to declare a varible which will keep the ID of method, which will be used throughout method execution tracking
	 * @param method
	 * @param strClassName
	 * @throws CannotCompileException
	 */
	private void declareMethodIdVarible(CtMethod method, String strClassName) throws CannotCompileException {
		// The local has to exist before instrumentFunctionCall or insertBefore compiles source
		// that names __MELLATIX_METHOD_ID, or the compile fails. That is why every branch calls this
		// first for each method.
		method.addLocalVariable("__MELLATIX_METHOD_ID", CtClass.longType );
	}
	
	/**
	 * Function to put the declared method id varible with method's unique number.
	 * @param method
	 * @param strClassName
	 * @throws CannotCompileException
	 */
	private void initalizeMethodIdVarible(CtMethod method, String strClassName) throws CannotCompileException {
		// Javassist's insertBefore puts each new block ahead of earlier ones, so this assignment,
		// added last, runs first at method entry. That way __MELLATIX_METHOD_ID holds its number
		// before any start notification or wrapped inner call reads it. Moving this call before
		// the other insertBefore calls would make them read the default 0.
		method.insertBefore( "__MELLATIX_METHOD_ID = "+ getMethodUniqueNumber( strClassName + "/" + method.getName() + method.getSignature() ) +"l;" );
	}
	
	/**
	 * Visits every method-call expression in the body and replaces chosen calls with a block in
	 * which $proceed($$) makes the original call and $_ keeps its result. Calls whose declared
	 * type name starts with java/sql/Statement are reported as queries, tagged with the caller's
	 * id and an id for the callee. Calls on profilable classes are reported as plain method calls.
	 * The outer method must already have the __MELLATIX_METHOD_ID local.
	 */
	private void instrumentFunctionCall(CtBehavior methodOuter) throws Exception {
		methodOuter.instrument(
			new javassist.expr.ExprEditor() {
				/**
				 * Functon which checks for an method call statement and transform it.
				 * @param methodInner the method call
				 */
				public void edit( MethodCall methodInner ) throws CannotCompileException {
					// getClassName gives the dotted static type at the call site. Converting it to
					// slash form lets it match the same form that transform and AgentManager use.
					String strInnerClassName = methodInner.getClassName().replaceAll("\\.", "/");
					String strInnerMethodName = methodInner.getMethodName();

					// Extra logging for calls to a method named ContactsDAO.
					if( strInnerMethodName.equals("ContactsDAO") ) {
						System.out.println( "strInnerClassName: "+ strInnerClassName +" <> "+ strInnerMethodName );
					}
					
					// Prefix test on the static type: a call made through a
					// java/sql/PreparedStatement reference does not start with java/sql/Statement
					// and falls to the profilable-class test instead.
					if( strInnerClassName.startsWith("java/sql/Statement") ) {
						if( strInnerMethodName.equals("execute") ||
								strInnerMethodName.equals("executeQuery") ||
								strInnerMethodName.equals("executeUpdate") ) {
							try {
								// The callee id key is class, slash, name and signature, for
								// example
								// "java/sql/Statement/executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;".
								// An empty string takes the place of the query text. If the real
								// call throws, the ending report is skipped.
								methodInner.replace( "{"+
									"com.mellatix.jp_agent.manager.ServiceHandler"+
									".notifyQueryExecuteStarting("+
										"\""+strInnerClassName+"\", "+
										"\""+strInnerMethodName+"\", "+
										"\""+methodInner.getSignature()+"\", "+
										"__MELLATIX_METHOD_ID, "+
										""+ getMethodUniqueNumber( strInnerClassName + "/" + strInnerMethodName + methodInner.getSignature() ) +"l, "+
										"Thread.currentThread().getId(), "+
										"\"\", "+
										"System.nanoTime() );"+
									"$_ = $proceed($$);"+
									"com.mellatix.jp_agent.manager.ServiceHandler"+
									".notifyQueryExecuteEnding("+
										"\""+strInnerClassName+"\", "+
										"\""+strInnerMethodName+"\", "+
										"\""+methodInner.getSignature()+"\", "+
										"Thread.currentThread().getId(), "+
										"System.nanoTime() );"+
									"}"
								);
							} catch( Throwable ex ) {
								System.out.println( "Exception while Instrumentation msg: "+ ex.getMessage() );
								System.out.println( "Exception while Instrumentation: "+ ex );
								System.out.println("Throwable in class-query-method: " + strInnerClassName +" <> ");
								System.out.println("in method: "+ strInnerMethodName +" <> "+ methodInner.getSignature() );
								
								if( !String.valueOf(ex.getMessage()).startsWith("by javassist.bytecode.BadBytecode") && !String.valueOf(ex.getMessage()).startsWith("cannot find") ) {
									ex.printStackTrace();
								}
							}
						}
					} else if( AgentManager.isClassAllowedToProfile( strInnerClassName ) ) {
						try {
							methodInner.replace( "{"+
								"com.mellatix.jp_agent.manager.ServiceHandler"+
								".notifyMethodCallStarting("+
									"\""+strInnerClassName+"\", "+
									"\""+strInnerMethodName+"\", "+
									"\""+methodInner.getSignature()+"\", "+
									"Thread.currentThread().getId(), "+
									"System.nanoTime() );"+
								"$_ = $proceed($$);"+
								"com.mellatix.jp_agent.manager.ServiceHandler"+
								".notifyMethodCallEnding("+
									"\""+strInnerClassName+"\", "+
									"\""+strInnerMethodName+"\", "+
									"\""+methodInner.getSignature()+"\", "+
									"Thread.currentThread().getId(), "+
									"System.nanoTime() );"+
								"}"
							);
						} catch( CannotCompileException cce ) {
							// Only a missing-class failure is absorbed: the name after "no such
							// class: " is loaded if possible, and the call stays unwrapped. Any
							// other compile failure is rethrown out of instrument, to the caller's
							// catch in transform.
							if( cce.getMessage().contains("no such class: ") ) {

								System.out.println( "Exception in methodInstrument: "+ cce.getMessage() );

								String strMissingClass = cce.getMessage();
								strMissingClass = strMissingClass.substring( (strMissingClass.indexOf("no such class: ")+"no such class: ".length()), strMissingClass.length() );
								
								System.out.println("missing class: "+ strMissingClass +"$");
								
								try {
									Class.forName( strMissingClass );
								} catch( Throwable e ) {
									System.out.println("Throwable in c.f "+e.getMessage());
								}
							} else {
								throw cce;
							}
						}
					}
				}
			}
		);
	}

	/**
	 * Function, which returns the unique number of a method, assigning the next number on its first use.
	 * The key is the concat of class, method name and signature.
	 * @param strMethodLongName Concat of Class, Method and Signature
	 * @return the unique number of the method
	 */
	private static synchronized long getMethodUniqueNumber( String strMethodLongName ) {
		// Synchronized, because transform can run on several loading threads at once. Within this
		// class, that keeps a key from receiving two numbers and two keys from sharing one. The
		// counter is incremented before it is stored, so a new key gets one more than the last
		// number handed out. A repeated key, such as the same method in a class loaded again, gets
		// its stored number back and consumes none.
		if( Constants.hmMethodUniqueKey.containsKey( strMethodLongName ) ) {
			return Constants.hmMethodUniqueKey.get(strMethodLongName);
		} else {
			Constants.lMethodUniqueKey++;
			Constants.hmMethodUniqueKey.put( strMethodLongName, Constants.lMethodUniqueKey );
			return Constants.lMethodUniqueKey;
		}
	}
	
	/**
	 * Function to Return the name in the method varible table
	 * @param method the method to be tested.
	 * @param nParamIndex the method param index number.
	 * @return the name.
	 */
	private String parameterNameFor(CtBehavior method, int nParamIndex) {
		// Callers pass a 1-based parameter position, and it is turned into a 0-based index here.
		// Example: 3 becomes 2.
		--nParamIndex;

		String strVariableName = null;
		
		CtClass[] parameterTypes = null;
		CodeAttribute codeAttribute = null;
		LocalVariableAttribute locals = null;
		
		try {
		    parameterTypes = method.getParameterTypes();
			codeAttribute = method.getMethodInfo().getCodeAttribute();
			
	        // Abstract and native methods have no code attribute, so locals stays null and the
	        // positional reference is used.
	        if( codeAttribute != null ) {
	            javassist.bytecode.AttributeInfo attribute = codeAttribute.getAttribute(LocalVariableAttribute.tag);
	            locals = (LocalVariableAttribute)attribute;
	        }
	        
			// A position beyond the parameter count returns null.
			if (nParamIndex >= parameterTypes.length) {
			    return strVariableName;
			} else if (locals != null) {
				int modifiers = method.getModifiers();

				// A synchronized method takes no slot of its own.
				int j = nParamIndex;
				// For an instance method, entry 0 of the table is this, so the lookup moves one
				// place on. Example: the Struts execute case passes 3, the index becomes 2, and
				// the lookup reads entry 3.
				if (!Modifier.isStatic(modifiers)) {
					j++;
				}
				// For a class compiled without a table, declareMethodIdVarible has made one that
				// holds no parameter: the lookup throws, and the positional reference stands in.
				try {
					strVariableName = locals.variableNameByIndex(j);
				} catch (ArrayIndexOutOfBoundsException ex) {
					strVariableName = "$" + (nParamIndex + 1);
				}
				return strVariableName;
			} else {
				// Without a local variable table, this returns Javassist's positional reference
				// to the parameter, for example "$1".
				return "$" + (nParamIndex + 1);
			}
		} catch( Throwable ex ) {
			// On any failure the message is logged and the name is null, unless the lookup had
			// already set it.
			System.out.println("Exception in parameterNameFor: "+ ex.getMessage() );
			ex.printStackTrace();
		}
		return strVariableName;
	}

	/**
	 * Testing purpose main
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints the location of the jar or directory from which ServiceHandler was loaded, as a
		// URI.
		try {
			System.out.println( "getClass().getProtectionDomain().getCodeSource().getLocation().toURI(): "+ ServiceHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
