/*
 * Stand-in for Chaquopy's AndroidPlatform: the Android context that Python.start is given.
 */
package com.chaquo.python.android;

import android.content.Context;

public final class AndroidPlatform
{
    public final Context context;

    public AndroidPlatform(Context context)
    {
        this.context = context;
    }
}
