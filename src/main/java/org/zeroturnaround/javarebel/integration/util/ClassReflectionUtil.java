package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A collection of helper methods that help dealing with Java reflection.
 */
public abstract class ClassReflectionUtil {

    /**
     * Similar to {@link #getClassHierarchies(Collection)} but only one root class.
     *
     * @see #getClassHierarchies(Collection)
     */
    public static Set<Class<?>> getClassHierarchy(Class<?> klass) {
        return getClassHierarchies(Collections.singleton(klass));
    }

    /**
     * Similar to {@link #getClassHierarchies(Collection)} but an array of root classes.
     *
     * @see #getClassHierarchies(Collection)
     */
    public static Set<Class<?>> getClassHierarchies(Class<?>[] classes) {
        return getClassHierarchies(Arrays.asList(classes));
    }

    /**
     * Collects all superclasses and implemented interfaces for given classes.
     *
     * @param classes - root classes
     *
     * @return All superclasses and implemented interfaces for given classes
     *   including these classes themselves.
     */
    public static Set<Class<?>> getClassHierarchies(Collection<? extends Class<?>> classes) {
        // Work list consumed from the front. The contains checks only prune, so a class queued
        // twice before it is processed is visited twice, and the Set absorbs the duplicate.
        List<Class<?>> stack = new LinkedList<Class<?>>(classes);
        Set<Class<?>> result = new HashSet<Class<?>>();

        while(!stack.isEmpty()) {

            Class<?> klass = stack.remove(0);
            if (klass == null) {
                // null entries among the given root classes are skipped
                continue;
            }

            result.add(klass);

            // Null for Object, interfaces, primitives and void, so the walk stops there.
            Class<?> superClass = klass.getSuperclass();
            if(superClass != null && !result.contains(superClass)) {
                stack.add(superClass);
            }

            Class<?>[] interfaces = klass.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; i++) {
                    Class<?> iface = interfaces[i];
                    if(!result.contains(iface)) {
                        stack.add(iface);
                    }
                }
            }

        }

        return result;
    }

    /**
     * Collects the interfaces directly implemented by the given classes.
     *
     * @param classes - root classes
     *
     * @return Interfaces directly implemented by the given classes,
     *   or null if the given collection is null.
     */
    public static Set<Class<?>> getInterfaces(Collection<Class<?>> classes) {
        // Null in gives null out, and an empty collection gives an empty set. Only directly
        // declared interfaces are collected, not those of superclasses or superinterfaces.
        if(classes == null) {
            return null;
        } else {
            Set<Class<?>> result = new HashSet<Class<?>>();
            for(Class<?> klass : classes) {
                if (klass != null) {
                    result.addAll(Arrays.asList(klass.getInterfaces()));
                }
            }
            return result;
        }
    }

    /**
     * Sets the instance field of the given object using reflection.
     *
     * @param instance - class instance which field should be set.
     * @param field - name of the field to set.
     * @param value - value that the field should be set to.
     * @throws NoSuchFieldException if can't find the field 'field'.
     * @throws IllegalAccessException if does not have permission to set the field.
     */
    public static void setDeclaredInstanceField(Object instance, String field, Object value)
        throws NoSuchFieldException, IllegalAccessException
    {
        Class<?> cur = instance.getClass();

        // getDeclaredField searches only the runtime class itself. A field declared in a
        // superclass causes NoSuchFieldException.
        Field declaredField = cur.getDeclaredField(field);
        declaredField.setAccessible(true);
        declaredField.set(instance, value);

    }

}
