/*
 * Calls a method by name through reflection, choosing the target from the runtime classes of the
 * arguments. Both callMethod overloads end in the three-argument form. That form scans the methods
 * declared by the given class for a matching name and parameter count, then checks each parameter.
 * Primitive parameters are checked through isPrimitiveAlike, which requires an exact wrapper, and
 * reference parameters through isAssignableFrom. The result is the method's non-null return value;
 * true when nothing matched or the call returned null; and false when invoke throws
 * IllegalAccessException or InvocationTargetException.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ReflectUtil {

    /**
     * A null target returns false without any reflection; otherwise the target's own runtime class
     * is searched.
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        if (null == obj) {
            return false;
        }

        return callMethod(obj.getClass(), obj, methodName, args);
    }

    /**
     * 实例化一个或几个调用的方法,最终都会调用到这个方法
     */
    public static Object callMethod(Class objClass, Object obj, String methodName,
            Object... args) {

        // A null varargs array is treated as no arguments, so only zero-parameter methods can
        // match.
        if (null == args) {
            args = new Object[]{};
        }

        // Argument types come from getClass, so every element of args must be non-null; primitives
        // arrive boxed, for example 5 arrives as Integer.
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }

        Method method = null;
        try {
            // getDeclaredMethods lists only methods declared by objClass itself, private ones
            // included and inherited ones not. The first matching entry in that array wins, with
            // no ranking among overloads.
            Method[] methodArr = objClass.getDeclaredMethods();

            // 方法循环匹配查找算法--长度匹配，基本类型匹配(扩展),引用类型匹配（扩展）
            for (Method declaredMethod : methodArr) {

                if (declaredMethod.getName().equals(methodName)) {
                    // 方法参数类型的数组
                    Class[] parameterTypes = declaredMethod.getParameterTypes();

                    // 匹配结果
                    boolean matchMethod = true;

                    // 参数个数不等的时候直接跳出此次循环
                    if (parameterTypes.length != types.length) {
                        continue;
                    }

                    // 逐个匹配参数是否相等
                    for (int i = 0; i < parameterTypes.length; ++i) {
                        // 基本类型的匹配--扩展
                        if (parameterTypes[i].isPrimitive()) {
                            if (!isPrimitiveAlike(parameterTypes[i], types[i])) {
                                matchMethod = false;
                                break;
                            }
                        }
                        // 引用参数匹配--扩展
                        else {
                            if (!parameterTypes[i].isAssignableFrom(types[i])) {
                                matchMethod = false;
                                break;
                            }
                        }
                    }

                    if (matchMethod) {
                        method = declaredMethod;
                        break;
                    }
                }
            }

            if (null != method) {
                // Allows private or otherwise inaccessible declared methods to be invoked.
                method.setAccessible(true);
                Object ret = method.invoke(obj, args);

                // A void method or one returning null falls through to true, the same value
                // returned when no method matched.
                if (null != ret) {
                    return ret;
                }
            }
        } catch (IllegalAccessException e) {
            // Only these two exceptions become false; unchecked ones such as
            // IllegalArgumentException propagate to the caller.
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }

        return true;
    }

    /**
     * 判断基本类型参数与实参类型是否匹配，基本类型与其包装类视为匹配
     */
    private static boolean isPrimitiveAlike(Class<?> typeClass, Class<?> objClass) {
        // Covers an argument type identical to the parameter type.
        if (objClass.isAssignableFrom(typeClass)) {
            return true;
        }

        String typeName = typeClass.getName();
        // No widening is applied: an Integer argument matches an int parameter but not a long one,
        // so a long parameter needs a Long argument.
        if ("int".equals(typeName)) {
            return Integer.class.equals(objClass);
        } else if ("boolean".equals(typeName)) {
            return Boolean.class.equals(objClass);
        } else if ("char".equals(typeName)) {
            return Character.class.equals(objClass);
        } else if ("byte".equals(typeName)) {
            return Byte.class.equals(objClass);
        } else if ("short".equals(typeName)) {
            return Short.class.equals(objClass);
        } else if ("float".equals(typeName)) {
            return Float.class.equals(objClass);
        } else if ("long".equals(typeName)) {
            return Long.class.equals(objClass);
        } else if ("double".equals(typeName)) {
            return Double.class.equals(objClass);
        }

        return false;
    }

    /**
     * Prints str after a fixed prefix to standard output; the other parameters do not affect the
     * output.
     */
    public void test(String str, int i, Map m, boolean b, char c, byte ch, short sh, float f, double d) {
        System.out.println("ReflectUtil " + str);
    }
}
