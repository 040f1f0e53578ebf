package com.mellatix.jp_agent.transformation;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps the methods of EJB annotated classes in ServiceHandler.notifyEJBCallStarting and
 * notifyEJBCallEnding.
 */
public class EJBServiceAdviceAdapter extends MasterAdviceAdapter {
	
	/**
	 * EJBServiceAdviceAdapter - constructor to capture information during method visit
	 */
	public EJBServiceAdviceAdapter(MethodVisitor mv, int access, String strParentClassName, String strClassName, String strName, String strDescription,
			String strSignature, String[] saException) {
		// The signature and exception list are accepted but not passed on; the base needs only the
		// names and the descriptor.
		super(mv, access, strParentClassName, strClassName, strName, strDescription);
	}
	
	/**
	 * Emits ServiceHandler.notifyEJBCallStarting(class, method, signature, thread id, nanoTime, stack trace)
	 */
	@Override
	protected void visitMethodStarting() {
		visitEJBCall("notifyEJBCallStarting");
	}
	
	/**
	 * Emits ServiceHandler.notifyEJBCallEnding(class, method, signature, thread id, nanoTime, stack trace)
	 */
	@Override
	protected void visitMethodEnding() {
		visitEJBCall("notifyEJBCallEnding");
	}
	
	/**
	 * Emits the given EJB notification, both of which take the same arguments.
	 */
	private void visitEJBCall(String strHandlerMethod) {
		visitClassMethodDescription();
		visitThreadIdNanoTime();
		visitStackTrace();
		
		// The descriptor follows the stack order built above: class, method name and descriptor as
		// three strings, then thread id and nanoTime as two longs, then the stack trace array.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, strHandlerMethod,
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ[Ljava/lang/StackTraceElement;)V", false);
	}
}
