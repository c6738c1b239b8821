package example.playwright;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A plain local launch(); the agent turns it into a connect() to the Playwright hub it builds. */
class PlaywrightLaunchTest {

    private Playwright playwright;
    private Browser browser;

    @BeforeEach
    void launch() {
        playwright = Playwright.create();
        // A plain launch() with no options; no hub address appears in the test.
        browser = playwright.chromium().launch();
    }

    @Test
    void readsPageTitleThroughHub() {
        Page page = browser.newPage();
        page.navigate(page("Playwright hub page"));
        assertEquals("Playwright hub page", page.title());
        // Skipped when the title check fails; closing the browser in close() covers that case.
        page.close();
    }

    @AfterEach
    void close() {
        // Null checks cover a create() or launch() that threw; the browser closes before its
        // Playwright.
        if (browser != null) {
            browser.close();
        }
        if (playwright != null) {
            playwright.close();
        }
    }

    /** A data: URL of an HTML page titled {@code title}. */
    private static String page(String title) {
        String html = "<html><head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>";
        // "+" becomes %20 because a data: URL does not decode "+" to a space.
        return "data:text/html;charset=utf-8," + URLEncoder.encode(html, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
