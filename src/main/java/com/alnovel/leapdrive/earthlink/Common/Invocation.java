package com.alnovel.leapdrive.earthlink.Common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * This will have everything required to call a method
 */
public class Invocation implements InvocationHandler {

	/** The selector to be used on the target. */
	private Method selector;

	/** The target to receive the selector. */
	private Object target;

	/** The arguments to the selector. */
	private Object[] arguments;



	public void SetSelector(Method sel){
		this.selector=sel;
	}

	public void SetTarget(Object targ){
		this.target=targ;
	}
	public void SetArgument(Object arg,int index){

		if (this.arguments == null || index >= this.arguments.length)
			this.arguments = Arrays.copyOf(this.arguments == null ? new Object[0] : this.arguments, index + 1);
		this.arguments[index]=arg;

	}
	public Object invoke() throws Throwable{
		return this.selector.invoke(this.target,this.arguments);
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return method.invoke(target, args);
	}


}
