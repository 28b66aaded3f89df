/*
 * Small reflection helpers. The two callMethod overloads call a public method by name, either on
 * an object or statically on a class named by a string, and build the parameter-type list from the
 * runtime types of the arguments. ZhanXun uses the static form to reach platform methods such as
 * PhoneFactory.getServiceName and TelephonyManager.getDefaultSim. The show* methods print a
 * class's public fields or methods to standard output.
 */
package com.velvinor.iydtelephoneinfo;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射常用方法
 */
public class Tools {

    /**
     * Invokes a public instance method, inherited ones included, since Class.getMethod finds
     * those. Every exception, including a method not found, is printed and turned into null, so a
     * null result cannot be told apart from a method that itself returned null.
     */
    public static Object callMethod(Object obj, String methodName,
                                    Object... objects) {
        Class myclass = obj.getClass();
        // Parameter types come from the arguments. An Integer becomes int.class so that int
        // parameters match, any Context becomes Context.class so a subclass instance still matches
        // a Context parameter, and anything else uses its exact runtime class. Each argument must
        // be non-null, and a method declared with Integer or with a supertype of an argument's
        // class is not found. Example: ("phone", 0) looks up m(String, int).
        Class arrayclass[] = new Class[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Integer) {
                arrayclass[i] = int.class;
            } else if (objects[i] instanceof Context) {
                arrayclass[i] = Context.class;
            } else {
                arrayclass[i] = objects[i].getClass();
            }
        }
        try {
            Method method = myclass.getMethod(methodName, arrayclass);
            return method.invoke(obj, objects);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 反射静态方法
     *
     * @param className  类的路径
     * @param methodName 要执行的方法名
     * @param objects    传递的参数
     */
    public static Object callMethod(String className, String methodName,
                                    Object... objects) {
        Class myclass = null;
        try {
            // A class or method that cannot be found returns null quietly, while other failures,
            // such as the target throwing, are printed first. invoke receives null as the target,
            // so only static methods can succeed.
            myclass = Class.forName(className);
        } catch (ClassNotFoundException e1) {
            return null;
        }
        Class arrayclass[] = new Class[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Integer) {
                arrayclass[i] = int.class;
            } else if (objects[i] instanceof Context) {
                arrayclass[i] = Context.class;
            } else {
                arrayclass[i] = objects[i].getClass();
            }
        }
        try {
            Method method = myclass.getMethod(methodName, arrayclass);
            return method.invoke(null, objects);
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 打印类中所有的字段信息
     */
    public static void showField(Class clazz) {
        System.out.println("showField------------------" + clazz + "----------------------");
        // Only public fields are listed, inherited ones included, one per line as type then name.
        Field[] field = clazz.getFields();
        for (int i = 0; i < field.length; i++) {
            System.out.println(field[i].getType() + "  " + field[i].getName());
        }
    }

    /**
     * 打印类中所有的方法
     */
    public static void showMethod(Class obj) {
        System.out.println("-----------" + obj + "-----------");
        if (obj != null) {
            // getMethods returns public methods, inherited ones included, in no guaranteed order,
            // so the printed index is just the array position.
            Method[] method = obj.getMethods();
            for (int i = 0; i < method.length; i++) {
                String type = "";
                String param = "";
                Class cc = method[i].getReturnType();
                if (cc == null) {
                    type = "void";
                } else {
                    type = cc.getName();
                }
                Class[] paramTypes = method[i].getParameterTypes();
                if (paramTypes != null && paramTypes.length > 0) {
                    for (int j = 0; j < paramTypes.length; j++) {
                        param = param + " " + paramTypes[j].getName();
                    }
                }
                System.out.println(i + ": " + method[i].getName());
                System.out.println("\treturn:" + type);
                System.out.println("\tparam:" + param);
            }
        }
    }

    /**
     * 打印对象的类中所有的方法
     */
    public static void showMethod(Object obj) {
        // The header prints obj.toString(). The overload is chosen by static type, so a Class
        // passed as Object lands here and lists the methods of Class itself rather than those of
        // the class it names.
        System.out.println("-----------" + obj + "-----------");
        if (obj != null) {
            Method[] method = obj.getClass().getMethods();
            for (int i = 0; i < method.length; i++) {
                String type = "";
                String param = "";
                Class cc = method[i].getReturnType();
                if (cc == null) {
                    type = "void";
                } else {
                    type = cc.getName();
                }
                Class[] paramTypes = method[i].getParameterTypes();
                if (paramTypes != null && paramTypes.length > 0) {
                    for (int j = 0; j < paramTypes.length; j++) {
                        param = param + " " + paramTypes[j].getName();
                    }
                }
                System.out.println(i + ": " + method[i].getName());
                System.out.println("\treturn:" + type);
                System.out.println("\tparam:" + param);
            }
        }
    }
}
