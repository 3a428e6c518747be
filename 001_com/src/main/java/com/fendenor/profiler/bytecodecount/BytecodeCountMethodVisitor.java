/*
 * Instruments one method for the bytecode-count profiler. As a MethodNode it first collects the
 * whole method body as a tree; visitEnd then rewrites that tree and replays it into the next
 * visitor, mv. Before every node in the body it inserts a constant string and a static
 * LogProcessor call, so a log line is written as control passes each node. Depending on the
 * configured project name, it also adds transaction start calls at entry and end calls before
 * returns in the configured filter or message-driven class, and logs JMS correlation ids. Settings
 * come from BytecodeCountContext, which must already be built.
 */
package com.fendenor.profiler.bytecodecount;

import agent.org.objectweb.asm.MethodVisitor;
import agent.org.objectweb.asm.Opcodes;
import agent.org.objectweb.asm.Type;
import agent.org.objectweb.asm.tree.AbstractInsnNode;
import agent.org.objectweb.asm.tree.InsnList;
import agent.org.objectweb.asm.tree.LdcInsnNode;
import agent.org.objectweb.asm.tree.LineNumberNode;
import agent.org.objectweb.asm.tree.MethodInsnNode;
import agent.org.objectweb.asm.tree.MethodNode;
import agent.org.objectweb.asm.tree.TypeInsnNode;
import agent.org.objectweb.asm.tree.VarInsnNode;
import agent.org.objectweb.asm.util.Printer;
import agent.org.objectweb.asm.util.Textifier;
import agent.org.objectweb.asm.util.TraceMethodVisitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ListIterator;
import java.util.Map;

/**
 * Extends MethodNode rather than forwarding each visit, because the insertions need the complete
 * instruction list: the node before each call site and the position of every return.
 */
public class BytecodeCountMethodVisitor extends MethodNode {
	private String className;
	/**
	 * Name of the LogProcessor method that the per-node calls target. The constructor picks it by
	 * exact, case-sensitive project name; for any other name it stays null.
	 */
	private String writeLineMethodName;

	public BytecodeCountMethodVisitor(final int access, final String name, final String desc, final String signature,
			final String[] exceptions, final MethodVisitor mv, final String className) {
		super(Opcodes.ASM5, access, name, desc, signature, exceptions);
		// mv is only the destination of the final accept in visitEnd. MethodNode records the
		// incoming visits instead of passing them on.
		this.mv = mv;
		this.className = className;
		if (BytecodeCountContext.getInstance().getProjectName().equals("IRIS")) {
			writeLineMethodName = "irisWriteLine";
		} else if (BytecodeCountContext.getInstance().getProjectName().equals("TAFJ")) {
			writeLineMethodName = "tafjWriteLine";
		} else if(BytecodeCountContext.getInstance().getProjectName().equals("MS")){
			writeLineMethodName = "msWriteLine";
		} else if(BytecodeCountContext.getInstance().getProjectName().equals("FCM")){
			writeLineMethodName = "fcmWriteLine";
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
	}

	@Override
	public void visitEnd() {
		
		boolean showFullBytecode = BytecodeCountContext.getInstance().getShowFullBytecode();
		// The iterator has already moved past the node it returns. Code inserted before that node
		// is therefore not visited again, and the loop works on the method's own nodes.
		ListIterator<AbstractInsnNode> itr = instructions.iterator();
		AbstractInsnNode previousNode = null;
		while (itr.hasNext()) {
			AbstractInsnNode node = itr.next();
			
			// "B" is the marker logged for each instruction while showFullBytecode is off; with it
			// on, the node's Textifier text is logged instead.
			String bytecode = "B";
			
			if (showFullBytecode) {
				bytecode = convertByteCodeToText(node);
			}

			// Each pair pushes one String and calls a void static method that consumes it. The
			// operand stack is the same before and after, so the pair can go ahead of any node.
			InsnList printInstructions = new InsnList();
			if (node instanceof LineNumberNode) {
				int line = ((LineNumberNode) node).line;
				
				printInstructions.add(new LdcInsnNode(className + "," + name + "," + "LINE_NO " + line));
				printInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
						"com/fendenor/profiler/bytecodecount/logger/LogProcessor", writeLineMethodName,
						Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)), false));

			} else {
				printInstructions.add(new LdcInsnNode(className + "," + name + "," + bytecode));
				printInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
						"com/fendenor/profiler/bytecodecount/logger/LogProcessor", writeLineMethodName,
						Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)), false));

			}
			// Inserting before the node means the log line is written before a return or throw
			// ends the method.
			instructions.insertBefore(node, printInstructions);
			
			// The correlation-id hook needs the node before the current one. previousNode is
			// updated only in this IRIS branch, after the hook has read it.
			if (BytecodeCountContext.getInstance().getProjectName().equals("IRIS")) {
				recordIRISJMSCorrelationID(node, previousNode);
				previousNode=node;
				recordIRISTAFJTransactionEnd(node);
				recordIRISTransactionEnd(node);
			}
			// The MS check trims the project name, while the IRIS checks compare it as is.
			if (BytecodeCountContext.getInstance().getProjectName().trim().equals("MS")) {
				recordMSTransactionEnd(node);
			}
		}
		// Entry hooks run after the loop, so their instructions get no logging of their own. Each
		// inserts at the head of the list, so they run before the first logging call; if both
		// matched, the one inserted last would run first.
		if(BytecodeCountContext.getInstance().getProjectName().equals("IRIS")){
			recordIRISTAFJTransactionStart();
			recordIRISTransactionStart();
		}
		if(BytecodeCountContext.getInstance().getProjectName().trim().equals("MS")){
			recordMicroServicesTransactionStart();
		}
		// The class writer uses COMPUTE_FRAMES, which also recomputes max stack and max locals.
		// The added stack use and scratch slots 4 to 7 therefore need no bookkeeping here.
		accept(mv);
	}
	
	private void recordFCMTransactionEnd(AbstractInsnNode node) {
		String fcmFilterClass = BytecodeCountContext.getInstance().getFCMFilterClass();
		String filterMethod = "updateWithValue";
		String returnTypeClass = "Response";

		if (className.equals(fcmFilterClass) && name.equals(filterMethod)) {
			if (node.getOpcode() == Opcodes.RETURN) {
				InsnList endTransactionInsts = new InsnList();
				endTransactionInsts.add(
						new MethodInsnNode(Opcodes.INVOKESTATIC, "com/fendenor/profiler/bytecodecount/logger/LogProcessor",
								"recordFcmTransactionEnd", Type.getMethodDescriptor(Type.VOID_TYPE), false));

				instructions.insertBefore(node, endTransactionInsts);
			}
		}
		
		
	}
	
	/**
	 * Matches only invoke methods of the configured class whose descriptor ends in Response;, e.g.
	 * one returning Lpkg/Response;. Reads the request URI and HTTP method from the headers of the
	 * request held by the Context in slot 1, and passes both to microServicesStartTransaction.
	 */
	private void recordMicroServicesTransactionStart() {
		String msFilterClass = BytecodeCountContext.getInstance().getMSFilterClass();
		String filterMethod = "invoke";
		String returnTypeClass = "Response";

		if (className.equals(msFilterClass) && name.equals(filterMethod) && desc.endsWith(returnTypeClass+";")) {
			
			InsnList printInstructions = new InsnList();
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "com/fendenor/microservice/framework/core/function/Context", "getRequest", Type.getMethodDescriptor(Type.getType(Object.class)), true));
			printInstructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "com/fendenor/microservice/framework/core/function/HttpRequest"));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "com/fendenor/microservice/framework/core/function/HttpRequest", "getHeaders", Type.getMethodDescriptor(Type.getType(Map.class)), true));
			// The header map goes to slot 5, the first CamelHttpUri value to slot 6 and the first
			// CamelHttpMethod value to slot 7. If a header is absent, Map.get returns null and the
			// List.get call that follows throws NullPointerException at method entry.
			printInstructions.add(new VarInsnNode(Opcodes.ASTORE, 5));
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 5));
			printInstructions.add(new LdcInsnNode("CamelHttpUri"));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get", Type.getMethodDescriptor(Type.getType(Object.class), Type.getType(Object.class)), true));
			printInstructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/util/List"));
			printInstructions.add(new LdcInsnNode(Integer.valueOf(0)));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "get", Type.getMethodDescriptor(Type.getType(Object.class), Type.INT_TYPE), true));
			printInstructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
			printInstructions.add(new VarInsnNode(Opcodes.ASTORE, 6));
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 5));
			printInstructions.add(new LdcInsnNode("CamelHttpMethod"));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get", Type.getMethodDescriptor(Type.getType(Object.class), Type.getType(Object.class)), true));
			printInstructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/util/List"));
			printInstructions.add(new LdcInsnNode(Integer.valueOf(0)));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "get", Type.getMethodDescriptor(Type.getType(Object.class), Type.INT_TYPE), true));
			printInstructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
			printInstructions.add(new VarInsnNode(Opcodes.ASTORE, 7));
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 6));
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 7));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,"com/fendenor/profiler/bytecodecount/logger/LogProcessor", "microServicesStartTransaction", 
					Type.getMethodDescriptor(Type.VOID_TYPE,Type.getType(String.class), Type.getType(String.class)), false));
			instructions.insert(printInstructions);
		}

	}
	/**
	 * Adds MSTransactionEnd before every ARETURN of the same invoke method matched at entry, so
	 * each normal return path closes the transaction; an exit by exception does not reach it.
	 */
	private void recordMSTransactionEnd(AbstractInsnNode node) {
		String msFilterClass = BytecodeCountContext.getInstance().getMSFilterClass();
		String filterMethod = "invoke";
		String returnTypeClass = "Response";

		if (className.equals(msFilterClass) && name.equals(filterMethod) && desc.endsWith(returnTypeClass + ";")) {
			if (node.getOpcode() == Opcodes.ARETURN) {
				InsnList endTransactionInsts = new InsnList();
				endTransactionInsts.add(
						new MethodInsnNode(Opcodes.INVOKESTATIC, "com/fendenor/profiler/bytecodecount/logger/LogProcessor",
								"MSTransactionEnd", Type.getMethodDescriptor(Type.VOID_TYPE), false));

				instructions.insertBefore(node, endTransactionInsts);
			}
		}
	}
	

	/**
	 * Inserts a call at the start of the IRIS filter's doFilter method that
	 * records the request URI and HTTP method as the start of a transaction.
	 */

	private void recordIRISTransactionStart() {
		String irisFilterClass = BytecodeCountContext.getInstance().getIRISFilterClass();
		String filterMethod = "doFilter";

		if (className.equals(irisFilterClass) && name.equals(filterMethod)) {
			InsnList printInstructions = new InsnList();
			// Slot 1 is doFilter's first argument; any method named doFilter matches, whatever its
			// descriptor. The argument is cast once and kept in slot 4 for both getters. Their two
			// String results stay on the stack, URI first, as the arguments of
			// irisStartTransaction.
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
			printInstructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest"));
			printInstructions.add(new VarInsnNode(Opcodes.ASTORE, 4));
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 4));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
					"javax/servlet/http/HttpServletRequest", "getRequestURI",
					Type.getMethodDescriptor(Type.getType(String.class)), true));
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 4));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
					"javax/servlet/http/HttpServletRequest", "getMethod",
					Type.getMethodDescriptor(Type.getType(String.class)), true));
			printInstructions.add(
					new MethodInsnNode(Opcodes.INVOKESTATIC, "com/fendenor/profiler/bytecodecount/logger/LogProcessor",
							"irisStartTransaction",
							Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class),
									Type.getType(String.class)),
							false));

			instructions.insert(printInstructions);
		}

	}

	/**
	 * Puts irisEndTransaction before each plain RETURN of the filter's doFilter, pairing it with
	 * the call added at entry.
	 */
	private void recordIRISTransactionEnd(AbstractInsnNode node) {
		String irisFilterClass = BytecodeCountContext.getInstance().getIRISFilterClass();
		String filterMethod = "doFilter";

		if (className.equals(irisFilterClass) && name.equals(filterMethod)) {
			if (node.getOpcode() == Opcodes.RETURN) {
				InsnList endTransactionInsts = new InsnList();
				endTransactionInsts.add(
						new MethodInsnNode(Opcodes.INVOKESTATIC, "com/fendenor/profiler/bytecodecount/logger/LogProcessor",
								"irisEndTransaction", Type.getMethodDescriptor(Type.VOID_TYPE), false));

				instructions.insertBefore(node, endTransactionInsts);
			}
		}

	}

	/**
	 * After each TextMessage.setJMSCorrelationID call, reloads the local that previousNode pushed
	 * as the argument and logs it. The argument must come straight from a local-variable load;
	 * otherwise the cast throws ClassCastException, which MainProcessor's transformer catches,
	 * leaving the class uninstrumented.
	 */
	private void recordIRISJMSCorrelationID(AbstractInsnNode node, AbstractInsnNode previousNode) {
		// pattern javax/jms/TextMessage.setJMSCorrelationID
		if (className.startsWith("com/fendenor/irf")
				&& node instanceof MethodInsnNode && 
				node.getOpcode() == Opcodes.INVOKEINTERFACE
				&& ((MethodInsnNode) node).owner.equals("javax/jms/TextMessage")
				&& ((MethodInsnNode) node).name.equals("setJMSCorrelationID")) {
			VarInsnNode jmsCorrIdNode = (VarInsnNode) previousNode;

			InsnList printInstructions = new InsnList();
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, jmsCorrIdNode.var));
			printInstructions.add(
					new MethodInsnNode(Opcodes.INVOKESTATIC, "com/fendenor/profiler/bytecodecount/logger/LogProcessor",
							"writeIRISJMSCorrelationId",
							Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)), false));

			// insert(node, ...) places the code after the call, so the id is logged once
			// setJMSCorrelationID has returned.
			instructions.insert(node, printInstructions);
		}
	}
	
	private void recordIRISTAFJTransactionStart() {
		String tafjMDBClass = BytecodeCountContext.getInstance().getTAFJMDBClass();

		// Matches onMessage by name only. Slot 1 is read as the javax.jms.Message argument, and
		// its correlation id is passed to recordIRISTAFJTransactionStart at entry.
		if (className.equals(tafjMDBClass) && name.equals("onMessage")) {
			InsnList printInstructions = new InsnList();
			printInstructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "javax/jms/Message",
					"getJMSCorrelationID", Type.getMethodDescriptor(Type.getType(String.class)), true));
			printInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
					"com/fendenor/profiler/bytecodecount/logger/LogProcessor", "recordIRISTAFJTransactionStart",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)), false));
			instructions.insert(printInstructions);
		}

	}

	private void recordIRISTAFJTransactionEnd(AbstractInsnNode node) {
		String tafjMDBClass = BytecodeCountContext.getInstance().getTAFJMDBClass();

		if (className.equals(tafjMDBClass) && name.equals("onMessage")) {
			// Only plain RETURN, the return opcode of void methods, gets the end call.
			if (node.getOpcode() == Opcodes.RETURN) {
				InsnList endTransactionInsts = new InsnList();
				endTransactionInsts.add(
						new MethodInsnNode(Opcodes.INVOKESTATIC, "com/fendenor/profiler/bytecodecount/logger/LogProcessor",
								"recordIRISTAFJTransactionEnd", Type.getMethodDescriptor(Type.VOID_TYPE), false));

				instructions.insertBefore(node, endTransactionInsts);
			}
		}

	}

	/**
	 * Builds a new Textifier for each node. The returned text is the single instruction as
	 * Textifier prints it, on one line: a switch's lines are joined by spaces.
	 */
	private String convertByteCodeToText(AbstractInsnNode node) {

		Printer printer = new Textifier();

		TraceMethodVisitor mp = new TraceMethodVisitor(printer);
		node.accept(mp);

		StringWriter sw = new StringWriter();
		printer.print(new PrintWriter(sw));
		printer.getText().clear();
		// trim drops the indentation and the final line break Textifier adds, so the text fits in
		// one comma-separated log field.
		return sw.toString().trim().replaceAll("\\s*\\R\\s*", " ");
	}
}
