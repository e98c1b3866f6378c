package com.alnovel.leapdrive.earthlink.Common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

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

		this.arguments[index]=arg;

	}
	public Object invoke() throws Throwable{
		return this.selector.invoke(this.target,this.arguments);
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return method.invoke(proxy, args);
	}


}
