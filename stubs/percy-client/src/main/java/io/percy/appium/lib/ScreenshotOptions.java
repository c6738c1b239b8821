// Stand-in for the visual-testing client's screenshot options (see io.percy.appium.AppPercy).
package io.percy.appium.lib;

public class ScreenshotOptions {
}
