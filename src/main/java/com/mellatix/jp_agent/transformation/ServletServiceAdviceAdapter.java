package com.mellatix.jp_agent.transformation;

import org.objectweb.asm.MethodVisitor;

/**
 * Wraps the doGet, doPost, service... methods of direct HttpServlet subclasses in
 * ServiceHandler.notifyServletCallStarting and notifyServletCallEnding.
 */
public class ServletServiceAdviceAdapter extends MasterAdviceAdapter {
	
	/**
	 * ServletServiceAdviceAdapter - constructor to capture information during method visit
	 */
	public ServletServiceAdviceAdapter(MethodVisitor mv, int access, String strParentClassName, String strClassName, String strName, String strDescription,
			String strSignature, String[] saException) {
		// There are no overrides, so the base's servlet notifications apply and the request comes
		// from the method's argument. The signature and exceptions are dropped.
		super(mv, access, strParentClassName, strClassName, strName, strDescription);
	}
}
