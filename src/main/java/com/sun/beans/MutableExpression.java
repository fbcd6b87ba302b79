/*
 * Builds up a java.beans.Expression after construction. The target, method name or property, and
 * the arguments are set one by one, and getMethodName derives a getter or setter name from the
 * property and the argument count.
 */
package com.sun.beans;

import java.util.Vector;

import java.beans.Expression;

class MutableExpression extends Expression 
{
	private String					methodName;
	private Object					property;
	private Object					target;
	private Vector					argV = new Vector();

	public MutableExpression(){
		super(null, null, null);
	}

	private String capitalize(String s){
		return s.length() == 0 ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public Object[] getArguments(){
		return argV.toArray();
	}

	/**
	 * With a String property, one argument gives set plus the capitalized name and any other count
	 * gives get: "width" with one argument gives "setWidth". Any other property gives a bare "set"
	 * with two arguments, else "get".
	 */
	public String getMethodName(){
		String stem, finalName;
		int nargs;

		if (property == null)
			finalName = methodName;
		else {
			stem = "";
			if (property instanceof String)
				nargs = 1;
			else
				nargs = 2;
			if (argV.size() == nargs)
				stem = "set";
			else
				stem = "get";
			if (property instanceof String)
				stem += capitalize((String)property);
			finalName = stem;
		}
		return finalName;
	}

	public void addArg(Object arg){
		argV.add(arg);
	}

	public void setTarget(Object t){
		target = t;
	}

	public Object getTarget(){
		return target;
	}

	public void setMethodName(String name){
		methodName = name;
	}

	public void setProperty(Object prop){
		property = prop;
	}

	public void setValue(Object newValue){
		super.setValue(newValue);
	}

	public Object getValue() throws Exception{
		return super.getValue();
	}
}
