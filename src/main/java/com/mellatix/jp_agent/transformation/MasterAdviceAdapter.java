package com.mellatix.jp_agent.transformation;

import com.mellatix.jp_agent.manager.LogManager;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Base of the advice adapters of the request methods (servlet, JSP, Struts, Restlet, EJB, MySQL).
 * By default it wraps the method in the servlet calls of ServiceHandler, reading the request
 * details from the method's HttpServletRequest argument; each adapter changes what differs.
 */
public abstract class MasterAdviceAdapter extends AdviceAdapter {
	
	/**
	 * Internal name with slashes, as bytecode instructions need, not the dotted class name.
	 */
	protected static final String SERVICE_HANDLER = "com/mellatix/jp_agent/manager/ServiceHandler";
	
	/**
	 * Start label of the method's scope; the matching end label is made in visitMaxs.
	 */
	private Label startScope					= new Label();
	
	protected String strParentClassName			= null;
	protected String strClassName				= null;
	protected String strMethodName				= null;
	protected String strMethodDescription		= null;
	
	/**
	 * MasterAdviceAdapter - constructor to capture information during method visit
	 */
	protected MasterAdviceAdapter(MethodVisitor mv, int access, String strParentClassName, String strClassName, String strName, String strDescription) {
		super(Opcodes.ASM5, mv, access, strName, strDescription);
		
		this.strParentClassName					= strParentClassName;
		this.strClassName						= strClassName;
		this.strMethodName						= strName;
		this.strMethodDescription				= strDescription;
	}
	
	/**
	 * Marks the start of the method's scope, after the entry code.
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		
		// Placed after super.visitCode, which for a non-constructor already runs onMethodEnter, so
		// the label follows the entry notification.
		mv.visitLabel(startScope);
	}
	
	/**
	 * Calls the starting notification on method entry.
	 */
	@Override
	protected void onMethodEnter() {
		// A failure while emitting is logged, not thrown, so the class is still transformed;
		// instructions emitted before the failure stay in the method.
		try {
			visitMethodStarting();
		} catch(Throwable e) {
			LogManager.errorLog("Exception in MasterAdviceAdapter.onMethodEnter: "+e.getMessage());
		}
	}
	
	/**
	 * Calls the ending notification before each return; exception throws are not reported as endings.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		try {
			// onMethodExit runs before every return and every athrow; throws are skipped, so a
			// method that ends by exception gets no ending notification.
			if(opcode != Opcodes.ATHROW) {
				visitMethodEnding();
			}
		} catch(Throwable e) {
			LogManager.errorLog("Exception in MasterAdviceAdapter.onMethodExit: "+e.getMessage());
		}
	}
	
	/**
	 * Emits ServiceHandler.notifyServletCallStarting(uri, referer, host, class, method, signature, thread id, nanoTime, stack trace)
	 */
	protected void visitMethodStarting() {
		visitRequestDetails();
		visitClassMethodDescription();
		visitThreadIdNanoTime();
		visitStackTrace();
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, "notifyServletCallStarting",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ[Ljava/lang/StackTraceElement;)V", false);
	}
	
	/**
	 * Emits ServiceHandler.notifyServletCallEnding(class, method, signature, thread id, nanoTime)
	 */
	protected void visitMethodEnding() {
		visitClassMethodDescription();
		visitThreadIdNanoTime();
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, "notifyServletCallEnding", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ)V", false);
	}
	
	/**
	 * Pushes the request URI, the referer header and the host header of the request argument.
	 */
	protected void visitRequestDetails() {
		visitRequestURI();
		
		visitRequestArgument();
		mv.visitLdcInsn("referer");
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;", true);
		
		visitRequestArgument();
		mv.visitLdcInsn("host");
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;", true);
	}
	
	/**
	 * Pushes the request URI of the request argument.
	 */
	protected void visitRequestURI() {
		visitRequestArgument();
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;", true);
	}
	
	/**
	 * Pushes the method's first HttpServletRequest argument.
	 */
	protected void visitRequestArgument() {
		// Only the exact descriptor matches, so a parameter typed as a subtype or as
		// ServletRequest is not found. When nothing matches, nothing is pushed.
		Type[] argumentTypes = Type.getArgumentTypes(strMethodDescription);
		
		for(int i=0; i<argumentTypes.length; i++) {
			if(argumentTypes[i].getDescriptor().equals("Ljavax/servlet/http/HttpServletRequest;")) {
				// loadArg takes the argument index, not the local slot; it skips this and counts
				// long and double as two slots.
				loadArg(i);
				return;
			}
		}
	}
	
	/**
	 * Pushes the class name, method name and method descriptor.
	 */
	protected void visitClassMethodDescription() {
		mv.visitLdcInsn(strClassName);
		mv.visitLdcInsn(strMethodName);
		mv.visitLdcInsn(strMethodDescription);
	}
	
	/**
	 * Pushes Thread.currentThread().getId() and System.nanoTime()
	 */
	protected void visitThreadIdNanoTime() {
		// Thread id first, then nanoTime: this is the order of the two longs (JJ) in every
		// notification descriptor.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J", false);
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
	}
	
	/**
	 * Pushes Thread.currentThread().getStackTrace()
	 */
	protected void visitStackTrace() {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getStackTrace", "()[Ljava/lang/StackTraceElement;", false);
	}
	
	/**
	 * Method visitMaxs - the overrided method by implement org.objectweb.asm.MethodVisitor
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// A fresh end label is made on each call; the start label was placed in visitCode.
		visitMaxs(maxStack, maxLocals, startScope, new Label(), mv, strClassName, strMethodName, strMethodDescription);
	}
	
	/**
	 * Closes the method's scope with the end label and hands the sizes on to the method writer,
	 * which computes them anew (ClassWriter.COMPUTE_MAXS).
	 */
	public static void visitMaxs(int maxStack, int maxLocals, Label startScope, Label endScope, MethodVisitor mv, String strClassName, String strMethodName, String strMethodDescription) {
		try {
			mv.visitLabel(endScope);
			// The sizes pass on unchanged to the next visitor.
			mv.visitMaxs(maxStack, maxLocals);
		} catch(Throwable e) {
			LogManager.errorLog("Exception in MasterAdviceAdapter.visitMaxs: "+strClassName+"."+strMethodName+strMethodDescription+" <> "+e.getMessage());
		}
	}
}
