package com.mellatix.jp_agent.transformation;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps the _jspService method of JSP pages in ServiceHandler.notifyJSPCallStarting and
 * notifyJSPCallEnding.
 */
public class JSPServiceAdviceAdapter extends MasterAdviceAdapter {
	
	/**
	 * JSPServiceAdviceAdapter - constructor to capture information during method visit
	 */
	public JSPServiceAdviceAdapter(MethodVisitor mv, int access, String strParentClassName, String strClassName, String strName, String strDescription,
			String strSignature, String[] saException) {
		super(mv, access, strParentClassName, strClassName, strName, strDescription);
	}
	
	/**
	 * Emits ServiceHandler.notifyJSPCallStarting(uri, referer, host, thread id, nanoTime, stack trace)
	 */
	@Override
	protected void visitMethodStarting() {
		// The URI, referer and host are read from the method's HttpServletRequest argument, which
		// is found by its descriptor.
		visitRequestDetails();
		visitThreadIdNanoTime();
		visitStackTrace();
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, "notifyJSPCallStarting",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ[Ljava/lang/StackTraceElement;)V", false);
	}
	
	/**
	 * Emits ServiceHandler.notifyJSPCallEnding(uri, thread id, nanoTime)
	 */
	@Override
	protected void visitMethodEnding() {
		// The ending pushes only the URI, with no referer, host or stack trace, so its descriptor
		// is (String, long, long).
		visitRequestURI();
		visitThreadIdNanoTime();
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, "notifyJSPCallEnding", "(Ljava/lang/String;JJ)V", false);
	}
}
