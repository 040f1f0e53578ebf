package com.mellatix.jp_agent.transformation;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps MySQL's StatementImpl execute, executeQuery and executeUpdate(String sql, ...) in
 * ServiceHandler.notifyQueryExecuteStarting and notifyQueryExecuteEnding.
 */
public class MySQLExecutionAdviceAdapter extends MasterAdviceAdapter {
	
	/**
	 * MySQLExecutionAdviceAdapter - constructor to capture information during method visit
	 */
	public MySQLExecutionAdviceAdapter(MethodVisitor mv, int access, String strClassName, String strName, String strDescription,
			String strSignature, String[] saException) {
		// This adapter takes no parent class name, so it is null.
		super(mv, access, null, strClassName, strName, strDescription);
	}
	
	/**
	 * Emits ServiceHandler.notifyQueryExecuteStarting(class, method, signature, -1, -1, thread id, sql, nanoTime)
	 */
	@Override
	protected void visitMethodStarting() {
		visitClassMethodDescription();
		// Two long -1 constants fill the first two long slots of the descriptor ahead of the
		// thread id; a Long constant pushes a two-slot long.
		mv.visitLdcInsn(-1l);
		mv.visitLdcInsn(-1l);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J", false);
		// Argument 0 is the SQL text, so only methods whose first parameter is the String sql fit
		// the descriptor's String slot.
		loadArg(0);
		// nanoTime comes last, after the SQL, as the descriptor orders it.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, "notifyQueryExecuteStarting",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJJLjava/lang/String;J)V", false);
	}
	
	/**
	 * Emits ServiceHandler.notifyQueryExecuteEnding(class, method, signature, thread id, nanoTime)
	 */
	@Override
	protected void visitMethodEnding() {
		visitClassMethodDescription();
		visitThreadIdNanoTime();
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, SERVICE_HANDLER, "notifyQueryExecuteEnding", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ)V", false);
	}
}
