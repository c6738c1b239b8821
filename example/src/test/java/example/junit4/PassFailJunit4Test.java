/*
 * Checks how JUnit 4 results are reported, with one test that passes and one that fails on
 * purpose. Each test prints its own stdout line between the lines printed by the before and after
 * hooks. The passing test also sets a custom tag and uploads a temporary file before its
 * assertion.
 */
package example.junit4;

import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FileUploader;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One passing and one failing test, with hooks, stdout lines, a custom tag and an attachment. */
public class PassFailJunit4Test {

    @Before
    public void setUp() {
        System.out.println("junit4 before");
    }

    @After
    public void tearDown() {
        System.out.println("junit4 after");
    }

    @Test
    public void passingTest() throws Exception {
        System.out.println("junit4 log line from passingTest");
        CustomTagManager.setCustomTag("example-tag", "junit4, passing", false);
        File attachment = File.createTempFile("junit4-attachment-", ".txt");
        Files.write(attachment.toPath(), "attachment from passingTest\n".getBytes(StandardCharsets.UTF_8));
        // The line is written before the upload, so the uploaded file holds exactly that one line;
        // createTempFile gives each run a new name in the system temp directory.
        FileUploader.uploadFile(attachment.getAbsolutePath());
        Assert.assertEquals(2, 1 + 1);
    }

    @Test
    public void failingTest() {
        System.out.println("junit4 log line from failingTest");
        // JUnit 4 takes the message first, so "expected" is compared with "actual", which differ,
        // and the test fails with "meant to fail".
        Assert.assertEquals("meant to fail", "expected", "actual");
    }
}
