/*
 * Stand-in for Chaquopy's Python entry point (com.chaquo.python.Python), which is not served by any
 * registry: only the members the app calls. There is no interpreter; getModule("engine_boot") gives
 * the Java stand-in of the till engine (engine_boot.EngineBoot), whose functions PyObject.callAttr
 * calls by name.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

public final class Python
{
    private static Python instance;

    private Python()
    {
    }

    public static synchronized boolean isStarted()
    {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform)
    {
        if(instance != null) throw new IllegalStateException("Python is already started");
        instance = new Python();
    }

    public static synchronized Python getInstance()
    {
        if(instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name)
    {
        if(!"engine_boot".equals(name)) throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
        return new PyObject(engine_boot.EngineBoot.class);
    }
}
