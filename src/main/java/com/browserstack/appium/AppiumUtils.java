package com.browserstack.appium;

import io.appium.java_client.MobileCommand;

import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;

public class AppiumUtils {

    /**
     * The Appium command table, for the AppiumCommandExecutor that patched drivers point at the
     * hub. The field is read reflectively, so the lookup does not depend on the field's declared
     * type in the java-client version the tests use.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, CommandInfo> getMobileCommands() throws ReflectiveOperationException {
        // get(null) reads the field as a static one. A missing field throws NoSuchFieldException,
        // and a value that is not a Map fails this cast with ClassCastException.
        return (Map<String, CommandInfo>) MobileCommand.class.getField("commandRepository").get(null);
    }
}
