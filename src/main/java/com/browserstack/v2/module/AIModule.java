package com.browserstack.v2.module;

/**
 * AI self-healing of locators. The catch block patched into RemoteWebDriver.execute tracks the
 * failed command as an EXECUTE/POST event and then returns {@link #getHealingResponse()} instead of
 * rethrowing when it is non-null.
 *
 * <p>The healed response is produced per thread by the module's observer from the binary's answer.
 * The protocol (sdk.proto) does not declare the self-heal calls yet, so SdkCLI does not load this
 * module and no healed response is ever stored: the failed command is rethrown as before.
 */
public class AIModule extends BaseModule {
    public static final String MODULE_NAME = "AIModule";

    /** Healed response for the command that just failed on this thread. */
    private static final ThreadLocal<Object> healingResponse = new ThreadLocal<>();

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Returns, and clears, the healed response stored for the calling thread; null when the failed
     * command was not healed.
     */
    public static Object getHealingResponse() {
        Object response = healingResponse.get();
        healingResponse.remove();
        return response;
    }
}
