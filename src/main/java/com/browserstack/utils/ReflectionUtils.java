package com.browserstack.utils;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.SerializationFeature;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes members of test-framework objects that their API does not expose. Field and
 * method lookups walk up the class hierarchy, so a member declared in a superclass is found too.
 */
public class ReflectionUtils {
    /**
     * Turns framework objects into JSON trees through their getters; objects without any getter
     * become an empty object rather than an error.
     */
    public static ObjectMapper objectMapper = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * The value of the named field, looked up from the target's own class upwards.
     */
    public static Object getDeclaredField(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(target.getClass(), fieldName);
        return field.get(target);
    }

    /**
     * The value of the named field, looked up from the target's superclass upwards (for fields a
     * framework class inherits from an abstract base).
     */
    public static Object getFieldFromSuperClass(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        Class<?> superClass = target.getClass().getSuperclass();
        // Object, interfaces and primitive types have no superclass, so the field is reported as
        // missing instead of failing on null.
        if (superClass == null) {
            throw new NoSuchFieldException(fieldName);
        }
        Field field = findField(superClass, fieldName);
        return field.get(target);
    }

    /**
     * Sets the named field, looked up from the target's own class upwards. The nearest declaration
     * wins, so when a subclass hides a superclass field of the same name, the subclass field is
     * the one written.
     */
    public static void setFieldValueRecursively(Object target, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(target.getClass(), fieldName);
        field.set(target, value);
    }

    /**
     * Calls the named public no-argument method, wherever the target's class declares it.
     */
    public static Object invokeMethod(String methodName, Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod finds only public methods, inherited ones included. A non-public method ends
        // in NoSuchMethodException here.
        Method method = target.getClass().getMethod(methodName);
        // Public methods of non-public classes (e.g. framework internals) still need access.
        method.trySetAccessible();
        // An exception thrown by the method itself arrives wrapped in InvocationTargetException.
        return method.invoke(target);
    }

    /**
     * Calls the named no-argument method of any visibility, looked up from the target's own class
     * upwards. Used by injected code.
     */
    public static Object invokePrivateMethodRecursively(Object target, String methodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Class<?> current = target.getClass(); current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(methodName);
                method.trySetAccessible();
                // The first declaration found is invoked, so an override in a subclass hides the
                // superclass version.
                return method.invoke(target);
            } catch (NoSuchMethodException ignore) {
                // Not declared at this level; look in the superclass.
            }
        }
        // Reached only when no class up to Object declares a no-argument method of that name.
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName + "()");
    }

    /**
     * The named field of the target as a JSON tree, or null when the field holds null.
     */
    public static JsonNode objectToJson(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Object value = getDeclaredField(fieldName, target);
        if (value == null) {
            return null;
        }
        return objectMapper.valueToTree(value);
    }

    /**
     * Walks from startClass up to Object, and the nearest declaration wins. When no level declares
     * the field, the exception names the start class.
     */
    private static Field findField(Class<?> startClass, String fieldName) throws NoSuchFieldException {
        for (Class<?> current = startClass; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(fieldName);
                // The return value is not checked. If access cannot be granted, the later get or
                // set throws IllegalAccessException.
                field.trySetAccessible();
                return field;
            } catch (NoSuchFieldException ignore) {
                // Not declared at this level; look in the superclass.
            }
        }
        throw new NoSuchFieldException(startClass.getName() + "." + fieldName);
    }
}
