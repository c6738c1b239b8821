/*
 * Heals failed Selenium locators and feeds successful ones to the CLI service. The constructor
 * registers onAfterExecute for EXECUTE/POST events. Each findElement or findElements that
 * succeeded is re-resolved in the page and its description is sent with aISelfHealStep. A single
 * findElement that failed with NoSuchElementException sends the page source with
 * aISelfHealGetResult. The returned locator is tried on the driver, and the first match is wrapped
 * in a success Response. That Response is kept in a thread-local until getHealingResponse hands it
 * out once. The busy flag keeps the module's own browser calls out of this loop.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.DriverCommand;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

/**
 * AI self-healing of locators. The catch block patched into RemoteWebDriver.execute tracks the
 * failed command as an EXECUTE/POST event and then returns {@link #getHealingResponse()} instead of
 * rethrowing when it is non-null.
 *
 * <p>After each findElement(s) that found something, the element the locator matched is described
 * to the binary (AISelfHealStep). When a findElement fails with NoSuchElementException, the binary
 * is asked for a healed locator (AISelfHealGetResult, with the page source); the element found
 * with it becomes the response of the failed command.
 */
public class AIModule extends BaseModule {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AIModule.class);
    public static final String MODULE_NAME = "AIModule";

    /** Healed response for the command that just failed on this thread. */
    private static final ThreadLocal<Object> healingResponse = new ThreadLocal<>();
    /** Set while the module drives the browser itself, so its own commands are neither recorded nor healed. */
    private static final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Finds the element a W3C locator names and describes it: tag, attributes and text. */
    private static final String SNAPSHOT_SCRIPT =
            "var using = arguments[0], value = arguments[1], el = null;"
            + "if (using === 'css selector') { el = document.querySelector(value); }"
            + "else if (using === 'xpath') { el = document.evaluate(value, document, null, 9, null).singleNodeValue; }"
            + "else if (using === 'id') { el = document.getElementById(value); }"
            + "else if (using === 'name') { el = document.getElementsByName(value)[0]; }"
            + "else if (using === 'class name') { el = document.getElementsByClassName(value)[0]; }"
            + "else if (using === 'tag name') { el = document.getElementsByTagName(value)[0]; }"
            + "else if (using === 'link text' || using === 'partial link text') {"
            + "  var links = document.getElementsByTagName('a');"
            + "  for (var i = 0; i < links.length && !el; i++) { var t = (links[i].innerText || '').trim();"
            + "    if (using === 'link text' ? t === value : t.indexOf(value) >= 0) { el = links[i]; } } }"
            + "if (!el || el.nodeType !== 1) { return null; }"
            + "var attributes = {};"
            + "for (var j = 0; j < el.attributes.length; j++) { attributes[el.attributes[j].name] = el.attributes[j].value; }"
            + "return {tag: el.tagName.toLowerCase(), attributes: attributes,"
            + "  text: (el.innerText || el.textContent || '').trim().substring(0, 200)};";

    /**
     * Used only to turn the script's snapshot map into JSON bytes for the step request.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public AIModule() {
        // onAfterExecute then runs after every command the patched execute reports, so it must
        // filter quickly and never throw.
        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.POST, this::onAfterExecute);
    }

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
        // Removing the value, not just reading it, keeps a healed element from being returned for
        // a later failure on the same, possibly pooled, thread.
        healingResponse.remove();
        return response;
    }

    /** Records a findElement(s) that succeeded, or heals a findElement that found nothing. */
    public void onAfterExecute(Event event) {
        Map<String, Object> data = event.getData();
        Object commandObj = data.get("command");
        Object driverObj = data.get("driver");
        // busy is checked first: the executeScript, getPageSource and findElements calls below go
        // through the same patched execute and would otherwise re-enter this method.
        if (busy.get() || !(commandObj instanceof Command) || !(driverObj instanceof RemoteWebDriver)) {
            return;
        }
        Command command = (Command) commandObj;
        // Only a single findElement is healed, since the healed Response carries exactly one
        // element.
        boolean single = DriverCommand.FIND_ELEMENT.equals(command.getName());
        if (!single && !DriverCommand.FIND_ELEMENTS.equals(command.getName())) {
            return;
        }
        Object using = command.getParameters().get("using");
        Object value = command.getParameters().get("value");
        if (using == null || value == null) {
            return;
        }
        RemoteWebDriver driver = (RemoteWebDriver) driverObj;
        Object instanceObj = data.get("instance");
        // The platform index comes from the tracked instance when the event carries one, else from
        // the platform this process is running.
        int platformIndex = instanceObj instanceof AutomationFrameworkInstance
                ? ((AutomationFrameworkInstance) instanceObj).getPlatformIndex() : UtilityMethods.getRunningPlatformIndex();
        Object exception = data.get("exception");
        // The flag is set before ensureBinSession, so every browser call in the try is skipped by
        // the check above. The finally clears it even when a call fails, so later commands on this
        // thread are handled again.
        busy.set(Boolean.TRUE);
        try {
            ensureBinSession();
            // A null exception means the command succeeded. For example, findElements that matched
            // nothing still reaches recordStep, where the script then returns null and the step is
            // not sent.
            if (exception == null) {
                recordStep(driver, platformIndex, using.toString(), value.toString());
            } else if (single && exception instanceof NoSuchElementException) {
                heal(driver, platformIndex, using.toString(), value.toString());
            }
        } catch (Throwable t) {
            logger.debug("onAfterExecute: self-heal for {} {}={} failed: {}", command.getName(), using, value,
                    UtilityMethods.getStackTraceAsString(t));
        } finally {
            busy.set(Boolean.FALSE);
        }
    }

    @Measured(event = Events.SDK_AI_SELF_HEAL_STEP, stage = Stage.SINGLE)
    private void recordStep(RemoteWebDriver driver, int platformIndex, String using, String value) throws Exception {
        // The locator is resolved again inside the page, and for findElements only the first match
        // is described. A returned JavaScript object arrives as a Map. Null or any other type
        // means nothing to describe.
        Object snapshot = driver.executeScript(SNAPSHOT_SCRIPT, using, value);
        if (!(snapshot instanceof Map)) {
            logger.debug("recordStep: no element to describe for {}={}", using, value);
            return;
        }
        Sdk.AISelfHealStepRequest request = Sdk.AISelfHealStepRequest.newBuilder()
                .setBinSessionId(binSessionId)
                .setPlatformIndex(platformIndex)
                .setFrameworkSessionId(String.valueOf(driver.getSessionId()))
                .setUsing(using)
                .setValue(value)
                .setElementSnapshot(ByteString.copyFrom(mapper.writeValueAsBytes(snapshot)))
                .setClientWorkerId(String.valueOf(Thread.currentThread().getId()))
                .build();
        Sdk.AISelfHealStepResponse response = service.aISelfHealStep(request);
        logger.debug("recordStep: {}={} recorded, success={}", using, value, response.getSuccess());
    }

    @Measured(event = Events.SDK_AI_SELF_HEAL_GET_RESULT, stage = Stage.SINGLE)
    private void heal(RemoteWebDriver driver, int platformIndex, String using, String value) {
        // A null page source is sent as empty bytes, never as a missing field.
        String pageSource = driver.getPageSource();
        Sdk.AISelfHealGetResultRequest request = Sdk.AISelfHealGetResultRequest.newBuilder()
                .setBinSessionId(binSessionId)
                .setPlatformIndex(platformIndex)
                .setFrameworkSessionId(String.valueOf(driver.getSessionId()))
                .setUsing(using)
                .setValue(value)
                .setClientWorkerId(String.valueOf(Thread.currentThread().getId()))
                .setPageSource(ByteString.copyFrom(pageSource != null ? pageSource : "", StandardCharsets.UTF_8))
                .build();
        Sdk.AISelfHealGetResultResponse result = service.aISelfHealGetResult(request);
        // On any of these answers nothing is stored, so getHealingResponse yields null and the
        // original failure is rethrown.
        if (!result.getSuccess() || UtilityMethods.isNullOrEmpty(result.getUsing())
                || UtilityMethods.isNullOrEmpty(result.getValue())) {
            logger.debug("heal: no healed locator for {}={}", using, value);
            return;
        }
        // toBy accepts only the eight W3C strategy names, matched exactly and case-sensitively.
        // Any other name, such as "CSS selector", gives null.
        By healed = toBy(result.getUsing(), result.getValue());
        if (healed == null) {
            logger.debug("heal: unknown locator strategy {} answered for {}={}", result.getUsing(), using, value);
            return;
        }
        // findElements is used, not findElement, so a healed locator that matches nothing gives an
        // empty list instead of another NoSuchElementException.
        List<WebElement> found = driver.findElements(healed);
        if (found.isEmpty()) {
            logger.debug("heal: healed locator {} finds nothing either", healed);
            return;
        }
        // The Response stands in for the failed command's result: status 0 with state "success".
        // If the healed locator matches three elements, the first becomes the value.
        Response response = new Response(driver.getSessionId());
        response.setStatus(0);
        response.setState("success");
        response.setValue(found.get(0));
        // This is the last step, so a Response is stored only when every check above passed.
        healingResponse.set(response);
        logger.info("Self-healed locator {}={} with {}={}", using, value, result.getUsing(), result.getValue());
    }

    /**
     * The caller has already rejected null or empty strategy names, so the switch never receives
     * null.
     */
    private static By toBy(String using, String value) {
        switch (using) {
            case "css selector":
                return By.cssSelector(value);
            case "xpath":
                return By.xpath(value);
            case "id":
                return By.id(value);
            case "name":
                return By.name(value);
            case "class name":
                return By.className(value);
            case "tag name":
                return By.tagName(value);
            case "link text":
                return By.linkText(value);
            case "partial link text":
                return By.partialLinkText(value);
            default:
                return null;
        }
    }
}
