package com.mellatix.jp_agent.transformation;

import com.mellatix.jp_agent.manager.LogManager;
import com.mellatix.jp_agent.utils.Constants;
import com.mellatix.jp_agent.utils.UtilsFactory;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class visitor which connects to the method's visitor and find the class declared
 *   i). EJB Controller
 *  ii). JSP Page
 * iii). Servlet
 *  iv). Cached Class from Method Counter
 * 
 */
public class MellatixClassVisitor extends ClassVisitor {
	/**
	 * Internal name with slashes, as in "com/mysql/jdbc/StatementImpl", matching the string tests
	 * in visitMethod.
	 */
	private String strClassName = null;
	private String strParentClassName = null;
	
	/**
	 * Set by any matching class annotation; class annotations are visited before methods, so the
	 * flag is final by the time visitMethod runs.
	 */
	private boolean bEJBStarting = false;
	
	/**
	 * Constructor to set the ClassWriter
	 * @param cw ClassWriter hold the all class visitors in this.cv of super class
	 */
	public MellatixClassVisitor(ClassVisitor cw, String className) {
		super(Opcodes.ASM5, cw);
		
		// keeping the current class name for method call profiler
		strClassName = className;
	}
	
	/**
	 * Capturing the Annotation
	 * Eg) EJB Controller, WebService Controller
	 */
	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		if( UtilsFactory.isExists(Constants.saEJBControllerAnnotations, desc) ) {
			bEJBStarting = true;
		}
		
		return super.visitAnnotation(desc, visible);
	}
	
	/**
	 * Visit the class to know the parent class
	 */
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// superName is null only for java/lang/Object; the equals calls on strParentClassName
		// below would then throw and be caught, leaving the method unwrapped.
		strParentClassName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}
	
	/**
	 * Capture the method, which are inside the class
	 * And to map the Method Adviser (Before, Around and After)
	 * @return MethodVisitor
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exception) {
		MethodVisitor mvReturn = null;
		// 'mv' is the method writer from the super class
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exception);
		
		try {
			// Skip the Constructor and Static Class Constructor
			if( name.equals("<clinit>") || name.equals("<init>") ) {
				
			} else if( bEJBStarting ) {// Find the EJB Controller Method
				// 'mvReturn' is the child method writer of the super method writer
				mvReturn = new EJBServiceAdviceAdapter(mv, access, strParentClassName, strClassName, name, desc, signature, exception);
			} else if( strClassName.endsWith("_jsp") && name.equals("_jspService") ) {// Find the JSP Page Method
				// Only the _jspService method of classes whose name ends in "_jsp" is profiled.
				mvReturn = new JSPServiceAdviceAdapter(mv, access, strParentClassName, strClassName, name, desc, signature, exception);
			} else if(
					strParentClassName.equals("javax/servlet/http/HttpServlet")
						&&
					UtilsFactory.isExists(Constants.saHttpServletMethods, name)
						&&
					desc.equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")
				) { // Find the Servlet Method - doGet, doPost, service
				mvReturn = new ServletServiceAdviceAdapter(mv, access, strParentClassName, strClassName, name, desc, signature, exception);
			} else if(
					( strParentClassName.equals("org/apache/struts/actions/DispatchAction")
							||
						(strParentClassName.equals("org/apache/struts/action/Action")
								&&
							name.equals("execute")
						)
					)
						&&
					desc.equals("(Lorg/apache/struts/action/ActionMapping;Lorg/apache/struts/action/ActionForm;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)Lorg/apache/struts/action/ActionForward;")
				) {
				// Struts Method: DispatchActionMethod or Action.execute
				mvReturn = new StrutsServiceAdviceAdapter(mv, access, strParentClassName, strClassName, name, desc, signature, exception);
 			} else if(
					strParentClassName.equals("org/restlet/resource/Resource")
						&&
					( (name.equals("represent")
							&&
						(desc.equals("()Lorg/restlet/resource/Representation;")
								||
						desc.equals("(Lorg/restlet/resource/Variant;)Lorg/restlet/resource/Representation;")
						)
	 				)
					||
					(
					name.equals("acceptRepresentation")
						&&
					desc.equals("(Lorg/restlet/resource/Representation;)V")
					)
					||
					(
					name.equals("storeRepresentation")
						&&
					desc.equals("(Lorg/restlet/resource/Representation;)V")
					)
					||
					(
					name.equals("removeRepresentations")
						&&
					desc.equals("()V")
					)
					)
				) {
				mvReturn = new RestletServiceAdviceAdapter(mv, access, strParentClassName, strClassName, name, desc, signature, exception);
			} else if( strClassName.startsWith("com/mysql/jdbc/StatementImpl") ) {
				if( name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate") ) {
					mvReturn = new MySQLExecutionAdviceAdapter(mv, access, strClassName, name, desc, signature, exception);
				}
			} else {
				// Else for the Cached Class - Method Counter
				mvReturn = new MellatixMethodsAdviceAdapter(mv, access, strClassName, name, desc, signature, exception);
			}
		
		} catch (Throwable t) {
			LogManager.errorLog("Exception in ClassVisitor.visitMethod: "+t.getMessage());
			t.printStackTrace();
		}
		
		// Falls back to the plain writer when no adapter applies or construction threw, so the
		// method is always copied.
		if(mvReturn == null)
			mvReturn = mv;
		
		return mvReturn;
	}
	
}
