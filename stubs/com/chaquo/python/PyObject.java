/*
 * Stand-in for Chaquopy's PyObject: wraps a Java value. For a module (a class standing in for a
 * Python module) callAttr calls its public static function of that name with the arguments and
 * wraps the result; toString gives the value's text, as str() would.
 */
package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PyObject
{
    private final Object value;

    PyObject(Object value)
    {
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args)
    {
        if(!(value instanceof Class)) throw new RuntimeException("AttributeError: " + name);
        for(Method function : ((Class<?>) value).getMethods())
        {
            if(!function.getName().equals(name) || function.getParameterCount() != args.length) continue;
            try
            {
                return new PyObject(function.invoke(null, args));
            }
            catch(InvocationTargetException raised)
            {
                Throwable cause = raised.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            }
            catch(IllegalAccessException | IllegalArgumentException wrongCall)
            {
                throw new RuntimeException("TypeError: " + name, wrongCall);
            }
        }
        throw new RuntimeException("AttributeError: module has no function " + name + " taking " + args.length + " arguments");
    }

    @Override public String toString()
    {
        return String.valueOf(value);
    }
}
