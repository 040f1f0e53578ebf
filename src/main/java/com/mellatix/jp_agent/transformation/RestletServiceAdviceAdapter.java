package com.mellatix.jp_agent.transformation;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps the Restlet resource methods (represent, acceptRepresentation, storeRepresentation,
 * removeRepresentations) in the servlet calls of ServiceHandler. The request details are read
 * through the resource's getRequest(); there is no referer.
 */
public class RestletServiceAdviceAdapter extends MasterAdviceAdapter {
	
	/**
	 * RestletServiceAdviceAdapter - constructor to capture information during method visit
	 */
	public RestletServiceAdviceAdapter(MethodVisitor mv, int access, String strParentClassName, String strClassName, String strName, String strDescription,
			String strSignature, String[] saException) {
		super(mv, access, strParentClassName, strClassName, strName, strDescription);
	}
	
	/**
	 * Pushes getRequest().getOriginalRef().getPath(), null and getRequest().getClientInfo().getAddress()
	 */
	@Override
	protected void visitRequestDetails() {
		// The request is read through this, so only instance methods of Resource subclasses can
		// take this advice; a static method has no this.
		loadThis();
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/restlet/resource/Resource", "getRequest", "()Lorg/restlet/data/Request;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/restlet/data/Request", "getOriginalRef", "()Lorg/restlet/data/Reference;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/restlet/data/Reference", "getPath", "()Ljava/lang/String;", false);
		
		// Null in the referer slot keeps the three strings that the servlet descriptor expects.
		mv.visitInsn(Opcodes.ACONST_NULL);
		
		// The client address fills the host slot.
		loadThis();
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/restlet/resource/Resource", "getRequest", "()Lorg/restlet/data/Request;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/restlet/data/Request", "getClientInfo", "()Lorg/restlet/data/ClientInfo;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/restlet/data/ClientInfo", "getAddress", "()Ljava/lang/String;", false);
	}
}
