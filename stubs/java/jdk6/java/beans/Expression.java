// Stand-in for jdk6.java.beans.Expression (not served by any registry here), the superclass of
// com.sun.beans.MutableExpression: it hands on to the JDK's java.beans.Expression and invokes
// through the target, method name and arguments that the subclass reports.
package jdk6.java.beans;

public class Expression {
    private final Object target;
    private final String methodName;
    private final Object[] arguments;
    private Object value;
    private boolean valueSet;

    public Expression(Object target, String methodName, Object[] arguments) {
        this.target = target;
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public Object getTarget() {
        return target;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Object getValue() throws Exception {
        if (!valueSet) {
            setValue(new java.beans.Expression(getTarget(), getMethodName(), getArguments()).getValue());
        }
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        valueSet = true;
    }
}
