/*
 * Checks how TestNG results are reported, with one test that passes and one that fails on purpose.
 * Each test prints its own stdout line between the lines printed by the before-method and
 * after-method hooks. The passing test also sets a custom tag and uploads a temporary file before
 * asserting.
 */
package example.testng;

import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FileUploader;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One passing and one failing test, with hooks, stdout lines, a custom tag and an attachment. */
public class PassFailTest {

    @BeforeMethod
    public void setUp() {
        System.out.println("testng before method");
    }

    @AfterMethod
    public void tearDown() {
        System.out.println("testng after method");
    }

    @Test
    public void passingTest() throws Exception {
        System.out.println("testng log line from passingTest");
        CustomTagManager.setCustomTag("example-tag", "testng, passing", false);
        File attachment = File.createTempFile("testng-attachment-", ".txt");
        Files.write(attachment.toPath(), "attachment from passingTest\n".getBytes(StandardCharsets.UTF_8));
        // The file already holds the written line when it is uploaded.
        FileUploader.uploadFile(attachment.getAbsolutePath());
        Assert.assertEquals(1 + 1, 2);
    }

    @Test
    public void failingTest() {
        System.out.println("testng log line from failingTest");
        // TestNG's order is actual, expected, message: "actual" differs from "expected", so the
        // test fails with "meant to fail".
        Assert.assertEquals("actual", "expected", "meant to fail");
    }
}
