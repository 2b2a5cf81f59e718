/*
 * Resolves resource ids at run time by type and name inside the context's own package name;
 * getResourceId is an alias that passes straight to getResId.
 */
package com.galravio.mgamesdk.util;

import android.content.Context;

/**
 * 按名字查找资源id(资源在宿主应用的包中)
 */
public class ResourceUtil {

    /**
     * @param type 资源类型,如 "layout"、"id"、"string"
     * @param name 资源名
     * @return 资源id,找不到时为0
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResourceId(Context context, String type, String name) {
        return getResId(context, type, name);
    }
}
