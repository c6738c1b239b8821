package com.browserstack.patch;

import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.function.BooleanSupplier;

/**
 * Source inserted at the start (prefix) and at the normal end (postfix) of a method. Either part
 * may be null. Each part runs inside its own try/catch, so a failure in it is logged and the host
 * method goes on.
 */
public class BrowserStackPatch {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackPatch.class);

    private final String prefix;
    private final String postfix;
    private final BooleanSupplier condition;

    public BrowserStackPatch(String prefix, String postfix) {
        this(prefix, postfix, null);
    }

    /**
     * The condition is read when the target class is transformed; a patch without one always
     * applies.
     */
    public BrowserStackPatch(String prefix, String postfix, BooleanSupplier condition) {
        this.prefix = prefix;
        this.postfix = postfix;
        this.condition = condition;
    }

    public boolean shouldPatch() {
        return condition == null || condition.getAsBoolean();
    }

    public void applyPrefix(CtMethod ctMethod) {
        if (prefix == null) return;
        try {
            // insertBefore compiles the source; a compile error lands in the catch, and the method
            // is left without this prefix.
            ctMethod.insertBefore(wrapWithExceptionLogging(prefix));
        } catch (Throwable e) {
            logger.error("Could not apply patch prefix to {}: ", ctMethod.getLongName(), e);
        }
    }

    public void applyPostfix(CtMethod ctMethod) {
        if (postfix == null) return;
        try {
            // insertAfter, as called here, runs only on a normal return, not when the method
            // throws.
            ctMethod.insertAfter(wrapWithExceptionLogging(postfix));
        } catch (Throwable e) {
            logger.error("Could not apply patch postfix to {}: ", ctMethod.getLongName(), e);
        }
    }

    private static String wrapWithExceptionLogging(String src) {
        // src is pasted as statements into the try block, so it must be complete statements. Its
        // names are fully qualified because the code compiles inside the target class, where these
        // imports are absent.
        return "try {\n"
                + src
                + "} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n";
    }
}
