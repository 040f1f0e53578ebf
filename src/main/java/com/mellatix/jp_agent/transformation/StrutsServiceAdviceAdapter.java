package com.mellatix.jp_agent.transformation;

import org.objectweb.asm.MethodVisitor;

/**
 * Wraps Struts' Action.execute and DispatchAction methods in the servlet calls of ServiceHandler;
 * their request is the third argument.
 */
public class StrutsServiceAdviceAdapter extends MasterAdviceAdapter {
	
	/**
	 * StrutsServiceAdviceAdapter - constructor to capture information during method visit
	 */
	public StrutsServiceAdviceAdapter(MethodVisitor mv, int access, String strParentClassName, String strClassName, String strName, String strDescription,
			String strSignature, String[] saException) {
		// The base finds the request as the first HttpServletRequest argument by descriptor, which
		// for execute is the third. The signature and exceptions are dropped.
		super(mv, access, strParentClassName, strClassName, strName, strDescription);
	}
}
