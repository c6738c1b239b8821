/*
 * Checks how JUnit 5 results are reported, with one test that passes and one that fails on
 * purpose. Each test prints its own stdout line between the lines printed by the before-each and
 * after-each hooks. The passing test also sets a custom tag and uploads a temporary file before
 * asserting.
 */
package example.junit5;

import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FileUploader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One passing and one failing test, with hooks, stdout lines, a custom tag and an attachment. */
public class PassFailJunit5Test {

    @BeforeEach
    public void setUp() {
        System.out.println("junit5 before each");
    }

    @AfterEach
    public void tearDown() {
        System.out.println("junit5 after each");
    }

    @Test
    public void passingTest() throws Exception {
        System.out.println("junit5 log line from passingTest");
        CustomTagManager.setCustomTag("example-tag", "junit5, passing", false);
        File attachment = File.createTempFile("junit5-attachment-", ".txt");
        // The line is written before the upload, so the uploaded file holds just that text.
        Files.write(attachment.toPath(), "attachment from passingTest\n".getBytes(StandardCharsets.UTF_8));
        FileUploader.uploadFile(attachment.getAbsolutePath());
        Assertions.assertEquals(2, 1 + 1);
    }

    @Test
    public void failingTest() {
        System.out.println("junit5 log line from failingTest");
        // JUnit 5 puts the message last, unlike JUnit 4, so "expected" and "actual" are compared
        // and differ, failing with "meant to fail".
        Assertions.assertEquals("expected", "actual", "meant to fail");
    }
}
