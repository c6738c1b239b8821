package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class MeasureAspect {
    private static final MeasureAspect INSTANCE = new MeasureAspect();

    /**
     * The one instance. PercySDK and UtilityMethods carry the weaving of their measured methods
     * written out, and call this and the two accessors below; the aspect leaves those two classes
     * out of its pointcut, so each measured method is timed once. Declared here, ajc keeps this
     * aspectOf() and adds none of its own.
     */
    public static MeasureAspect aspectOf() {
        return INSTANCE;
    }

    public static Logger performanceLogger() {
        return PerformanceTester.logger;
    }

    public static Object defaultValueFor(Class<?> returnType) {
        return defaultReturnValue(returnType);
    }

    /**
     * Appends a random hex suffix to the given event name so that each
     * measurement gets its own start/end labels.
     */
    public static String getRandomizedLabel(String eventName) {
        // A new Random is created on each call. The suffix is the hex of any int, including
        // negatives, so "sdk:setup" might become "sdk:setup:1a2b3c" or "sdk:setup:ffffff85".
        Random random = new Random();
        String randomizedLabel = ":" + Integer.toHexString(random.nextInt());
        // With no event name, the result is only the suffix, such as ":7f3e".
        if (eventName == null) {
            return randomizedLabel;
        }
        return eventName + randomizedLabel;
    }

    @Around("execution(* *(..)) && @annotation(com.browserstack.monitoring.Measured) && !within(com.browserstack.PercySDK) && !within(com.browserstack.utils.UtilityMethods)")
    public Object measure(ProceedingJoinPoint pjp) throws Throwable {
        // Non-null placeholder. Every branch that can complete replaces it with the proceeded
        // result or with a typed default.
        Object output = new Object();
        String errorMessage = null;
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();
        Measured measureAnnotation = method.getAnnotation(Measured.class);
        // Falls back to the intercepted method's name when the annotation's event label is empty.
        String event = UtilityMethods.isNullOrEmpty(measureAnnotation.event().toString())
                ? methodSignature.getName() : measureAnnotation.event().toString();
        Stage stage = measureAnnotation.stage();
        String hookType = measureAnnotation.hookType();
        String startEventName = event + ":start";
        String endEventName = event + ":end";
        String randomizedLabel = getRandomizedLabel(event);

        try {
            // START only places a mark, and STOP only closes against that same fixed name. The
            // pair therefore spans two separate calls and does not nest: a second START before its
            // STOP reuses the same label.
            if (stage == Stage.START) {
                PerformanceTester.mark(startEventName);
                output = pjp.proceed();
            } else if (stage == Stage.STOP) {
                output = pjp.proceed();
                PerformanceTester.end(event, startEventName, endEventName, true, errorMessage, hookType, null, null);
            } else if (stage == Stage.SINGLE) {
                // SINGLE uses randomized labels so that concurrent or repeated calls of one method
                // do not overwrite each other's marks.
                startEventName = randomizedLabel + ":start";
                endEventName = randomizedLabel + ":end";
                PerformanceTester.mark(startEventName);
                output = pjp.proceed();
                PerformanceTester.end(event, startEventName, endEventName, true, errorMessage, hookType, null, null);
            }

        } catch (Exception exception) {
            PerformanceTester.logger.warn("Exception in measured method '{}': {}", event,
                    UtilityMethods.getStackTraceAsString(exception));
            errorMessage = exception.getMessage();
            PerformanceTester.end(event, startEventName, endEventName, false, errorMessage, hookType, null, null);
            // The return value after a swallowed failure depends on the declared return type,
            // because primitives cannot be null.
            output = defaultReturnValue(method.getReturnType());
        }

        return output;
    }

    /**
     * Returns a safe default value for a given return type.
     * Handles primitives (void, boolean, char, numeric), CompletableFuture, and objects.
     * - For void/Void: returns null
     * - For CompletableFuture: returns completedFuture(null)
     * - For boolean: false
     * - For char: ' '
     * - For numeric primitives: 0 (0L for long, 0.0f for float, 0.0d for double)
     * - For other types: null
     */
    private static Object defaultReturnValue(Class<?> returnType) {
        // Primitive returns need a boxed, non-null value. Returning null from advice for a
        // primitive would fail at unboxing.
        Class<?> type = returnType;

        // Handle void and Void
        if (type == void.class || type == Void.class) {
            return null;
        }

        // Handle CompletableFuture
        if (CompletableFuture.class.isAssignableFrom(type)) {
            return CompletableFuture.completedFuture(null);
        }

        // Handle primitives
        if (type.isPrimitive()) {
            if (type == boolean.class) {
                return Boolean.FALSE;
            } else if (type == char.class) {
                return Character.valueOf(' ');
            } else if (type == long.class) {
                return Long.valueOf(0L);
            } else if (type == float.class) {
                return Float.valueOf(0.0f);
            } else if (type == double.class) {
                return Double.valueOf(0.0d);
            } else if (type == short.class) {
                return Short.valueOf((short) 0);
            } else if (type == byte.class) {
                return Byte.valueOf((byte)0);
            } else {
                // int
                return Integer.valueOf(0);
            }
        }

        // Default: null for other object types
        return null;
    }
}
