package example.selenium;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.chrome.ChromeOptions;

/** Chromium options for this machine, and a page with a known title. */
final class HeadlessChrome {

    /**
     * No instances; only the static helpers are used.
     */
    private HeadlessChrome() {
    }

    static ChromeOptions options() {
        ChromeOptions options = new ChromeOptions();
        // Headless with no sandbox or /dev/shm use; the remaining flags cut background traffic and
        // first-run setup.
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        return options;
    }

    /** A data: URL of an HTML page titled {@code title}. */
    static String page(String title) {
        String html = "<html><head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>";
        // URLEncoder writes spaces as "+", which a data: URL keeps as is; %20 decodes to a space.
        return "data:text/html;charset=utf-8," + URLEncoder.encode(html, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
