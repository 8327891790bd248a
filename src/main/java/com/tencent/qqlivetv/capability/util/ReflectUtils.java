/*
 * Calls a static method by reflection, private ones included.
 */
package com.tencent.qqlivetv.capability.util;

import java.lang.reflect.Method;

/**
 * reflect util
 */
public class ReflectUtils {

    /**
     * Finds the static method by name and parameter types, and returns what it returns.
     */
    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class<?>[] argTypes,
                                            Object[] args) throws Exception {
        // Searches only methods declared on clazz itself, not inherited ones; a miss throws
        // NoSuchMethodException.
        Method method = clazz.getDeclaredMethod(methodName, argTypes);
        method.setAccessible(true);
        // The null receiver suits static methods. A void method yields null, and exceptions the
        // method throws arrive wrapped in InvocationTargetException.
        return method.invoke(null, args);
    }
}
