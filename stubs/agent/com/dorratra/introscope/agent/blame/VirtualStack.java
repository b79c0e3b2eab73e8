/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.ArrayDeque;
import java.util.Deque;

/** This thread's blame stack: the blame-point calls now running on it, innermost on top. */
public class VirtualStack {

	private static final ThreadLocal<Deque<InvocationData>> STACK = new ThreadLocal<Deque<InvocationData>>() {
		protected Deque<InvocationData> initialValue() {
			return new ArrayDeque<InvocationData>();
		}
	};

	private final InvocationData cursor;

	public VirtualStack(IAgent agent) {
		this.cursor = null;
	}

	/** The virtual cursor of a call: the top of the blame stack, or the call itself when the stack is empty. */
	public VirtualStack(InvocationData cursor) {
		this.cursor = cursor;
	}

	public boolean IBlameStack_isEmpty() {
		return STACK.get().isEmpty();
	}

	public IStackElement getTopOfStack() {
		InvocationData top = STACK.get().peek();
		return top == null ? cursor : top;
	}

	public static boolean staticHasFrontBoundary() {
		for (InvocationData data : STACK.get()) {
			if (data.hasFrontBoundary()) {
				return true;
			}
		}
		return false;
	}

	public static void push(InvocationData data) {
		STACK.get().push(data);
	}

	public static void pop(InvocationData data) {
		STACK.get().remove(data);
	}

	public static void clear() {
		STACK.get().clear();
	}
}
