/*
 * Turns screenshot data, given either as Base64 text or as raw bytes, into a temporary PNG file
 * and returns its absolute path, with an empty string signalling empty input or failure;
 * deleteIfExists lets callers remove the file before the JVM-exit cleanup that deleteOnExit
 * arranges.
 */
package com.browserstack.v2.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public final class ScreenshotFileUtils {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ScreenshotFileUtils.class);

    private ScreenshotFileUtils() {}

    /**
     * Decodes Base64 into a temp PNG; returns the absolute path after {@link File#deleteOnExit()}.
     */
    public static String writeBase64ScreenshotToTempFile(String base64Screenshot) {
        // Null or empty input returns "" without touching the disk, the same value returned when
        // decoding or writing fails.
        if (base64Screenshot == null || base64Screenshot.isEmpty()) {
            return "";
        }
        try {
            // The basic decoder rejects characters outside the Base64 alphabet, including line
            // breaks, by throwing IllegalArgumentException.
            byte[] decoded = Base64.getDecoder().decode(base64Screenshot);
            return writeScreenshotBytesToTempFile(decoded);
        } catch (IllegalArgumentException e) {
            logger.warn("writeBase64ScreenshotToTempFile: Invalid base64 screenshot payload", e);
            return "";
        }
    }

    /**
     * Writes raw PNG bytes to a temp file that is removed when the JVM exits.
     */
    public static String writeScreenshotBytesToTempFile(byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length == 0) {
            return "";
        }
        try {
            // Each call creates a new, uniquely named file, so screenshots written one after
            // another do not overwrite each other.
            Path tempFile = Files.createTempFile("browserstack-o11y-screenshot-", ".png");
            Files.write(tempFile, imageBytes);
            File file = tempFile.toFile();
            file.deleteOnExit();
            return file.getAbsolutePath();
        } catch (IOException e) {
            logger.warn("writeScreenshotBytesToTempFile: Failed to persist screenshot", e);
            return "";
        }
    }

    public static void deleteIfExists(String screenshotImagePath) {
        if (screenshotImagePath == null || screenshotImagePath.isEmpty()) {
            return;
        }
        try {
            // A path that is already gone is not an error; other I/O failures are logged at debug
            // level and otherwise ignored.
            Files.deleteIfExists(Paths.get(screenshotImagePath));
        } catch (IOException e) {
            logger.debug("deleteIfExists: Failed to delete temporary screenshot {}", screenshotImagePath, e);
        }
    }
}
