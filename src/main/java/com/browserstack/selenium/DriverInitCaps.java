package com.browserstack.selenium;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;

/**
 * What beforeDriverInit hands back to the patched driver constructor: the executor and the
 * capabilities the constructor goes on with (read by inserted source as
 * driverInitCaps.capabilities).
 */
public class DriverInitCaps {
    public final CommandExecutor command;
    public final Capabilities capabilities;

    public DriverInitCaps(CommandExecutor command, Capabilities capabilities) {
        this.command = command;
        this.capabilities = capabilities;
    }
}
