package com.mellatix.jp_agent.transformation;

import com.mellatix.jp_agent.manager.LogManager;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class MellatixMethodsAdviceAdapter extends AdviceAdapter {
	
    private Label startScope 				= new Label();
    
    private String strClassName				= null;
    private String strMethodName			= null;
    private String strMethodDescription		= null;
    private Type[] argumentTypes			= null;
    private String strMethodSignature		= null;
    private String[] saMethodException		= null;
    
    
    /**
     * MellatixMethodsAdviceAdapter - constructor class to capture information during method visit
     * 
     * @param mv
     * @param access
     * @param strClassName
     * @param strName
     * @param strDescription
     * @param strSignature
     * @param saException
     */
    public MellatixMethodsAdviceAdapter(MethodVisitor mv, int access, String strClassName, String strName, String strDescription,
    			String strSignature, String[] saException) {
    	
    	// The adapter is bound to the ASM5 API level; visitors reporting a newer level are not
    	// handled here.
    	super(Opcodes.ASM5, mv, access, strName, strDescription);
    	
    	this.strClassName 					= strClassName;
    	
    	this.strMethodName 					= strName;
    	this.strMethodDescription 			= strDescription;
    	this.argumentTypes    				= Type.getArgumentTypes(strDescription);
    	this.strMethodSignature 			= strSignature;
    	this.saMethodException 				= saException;
    }
    
    /**
     * Note here that visitCode is something 
     * 	which will execute before anything in the method. 
     * 
     * Marks the start of the method's scope.
     */
    @Override
    public void visitCode() {
      super.visitCode();
      
      // Marks the first instruction so the scope can be passed along in visitMaxs.
      mv.visitLabel(startScope);
    }
    
    
    /**
     * Method onMethodEnter - the overrided method by implementing org.objectweb.asm.commons.AdviceAdapter
     * 
     * We want to call out to our method first.
     */
    @Override
    protected void onMethodEnter() {
    	try {
    		// push strClassName as a string (the class name)
    		super.visitLdcInsn(strClassName);
    		
    		// push strMethodName as a string (the method name)
    		super.visitLdcInsn(strMethodName);
    		
    		// push strMethodDescription as a string (The descriptor of the method)
    		super.visitLdcInsn(strMethodDescription);
    		
    		// The stack order must match the callback descriptor: three strings, then the thread
    		// id as a long, then nanoTime as a long.
    		super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);
    		super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J", false);
    		
    		super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
    		
    		// finish with our callback to the method with this info
    		super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/mellatix/jp_agent/manager/ServiceHandler", 
    				"notifyMethodCallStarting", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ)V", false);
    	} catch(Throwable e) {
			// Exceptions while emitting code are logged, and the method then keeps whatever
			// instructions were already written.
			LogManager.errorLog("Exception in MethodsAdviceAdapter.onMethodExit: "+e.getMessage());
			
		}
    }

    /**
     * onMethodExit - the overrided method by implementing org.objectweb.asm.commons.AdviceAdapter
     * 	This method will be invoked before any instruction that terminates the execution of the method 
     * 	such as xRETURN or ATHROW.
     * 
     */
    @Override
    protected void onMethodExit(int opcode) {
    	try {
			// exception throws are not reported as method endings
    		if(opcode != Opcodes.ATHROW) {
    			// The ending call pushes the same values as the start call. Opcodes go to mv
    			// directly rather than through the adapter.
    			mv.visitLdcInsn(strClassName);
    			
    			// push strMethodName as a string (the method name)
    			mv.visitLdcInsn(strMethodName);
				
				// push strMethodDescription as a string (The descriptor of the method)
				mv.visitLdcInsn(strMethodDescription);
				
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J", false);
				
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
				
				// finish with our callback to the method with this info
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/mellatix/jp_agent/manager/ServiceHandler", 
						"notifyMethodCallEnding", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ)V", false);
    		}
    	} catch(Throwable e) {
			LogManager.errorLog("Exception in MasterAdviceAdapter.onMethodExit: "+e.getMessage());
			
		}
    }      

    /**
     * Method visitMaxs - the overrided method by implement org.objectweb.asm.MethodVisitor 
     */
    @Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// A new end label is made per method. Sizes are handled by MasterAdviceAdapter, and
		// super.visitMaxs is not called here.
		Label endScope = new Label();
		
		MasterAdviceAdapter.visitMaxs(maxStack, maxLocals, startScope, 
				endScope, mv, strClassName, strMethodName, strMethodDescription);
	}
}
