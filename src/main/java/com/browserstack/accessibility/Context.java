/*
 * Keeps mutable accessibility state per test thread in a static map keyed by thread id: scan
 * flags, compose-action nesting depth, the open hook window and a cached driver-compatibility
 * verdict. getContext resolves a thread to its own entry, else to its inherited owner thread's
 * entry, so helper threads share the owner's state, and resetContext drops only the calling
 * thread's entry. The accessibility configuration is one static value shared by all threads.
 */
package com.browserstack.accessibility;

import com.browserstack.config.Constants;
import com.browserstack.utils.TestOwnerThread;
import com.browserstack.utils.UtilityMethods;

import java.util.concurrent.ConcurrentHashMap;

public class Context {

	private static ConcurrentHashMap<Integer, Context> contexts = new ConcurrentHashMap<>();
	private static AccessibilityConfiguration accessibilityConfiguration = 
		new AccessibilityConfiguration(Constants.DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT);
	
	// Core scan state management
	private boolean scanRequested = false;
	private boolean a11yScanStarted = false;
	/**
	 * Null means scanning has not been set either way.
	 */
	private Boolean scanningActive = null;
	
	// Compose action tracking
	private int composeActionDepth = 0;

	// Hook scope tracking
	private String hookRunUuid = null;
	private String hookType = null;
	private String hookName = null;

	private Boolean driverCompatible = null;

	public static Context getContext() {
		Integer tId = UtilityMethods.getCurrentThreadId();
		Context context = null;

		if ((context = contexts.get(tId)) != null) {
			return context;
		}

		Integer ownerId = TestOwnerThread.getInheritedOwnerThreadId();

		// A thread with no entry of its own reuses the owner thread's context rather than starting
		// a new, empty one.
		if (ownerId != null && (context = contexts.get(ownerId)) != null) {
			return context;
		}

		context = contexts.computeIfAbsent(tId, k -> new Context());

		return context;
	}

	public static Context resetContext() {
		Integer tId = UtilityMethods.getCurrentThreadId();
		Context context = null;

		// Only the current thread's entry is removed; an owner's context reached through
		// inheritance stays, and null is returned when none existed.
		context = contexts.remove(tId);

		return context;
	}

	public static AccessibilityConfiguration getAccessibilityConfiguration() {
		return accessibilityConfiguration;
	}

	public static void setAccessibilityConfiguration(AccessibilityConfiguration accessibilityConfiguration) {
		Context.accessibilityConfiguration = accessibilityConfiguration;
	}

	public boolean shouldScan() {
		return scanRequested;
	}

	public void setShouldScan(boolean shouldScan) {
		this.scanRequested = shouldScan;
	}

	public boolean isA11yScanStarted() {
		return a11yScanStarted;
	}

	public void setA11yScanStarted(boolean a11yScanStarted) {
		this.a11yScanStarted = a11yScanStarted;
	}

	// Compose action tracking methods
	public boolean enterComposeAction() {
		// Post-increment makes this true only for the outermost entry: depth 0 gives true and
		// becomes 1, while a nested call sees 1 and gets false.
		return (composeActionDepth++) == 0;
	}

	public void exitComposeAction() {
		// The guard keeps depth from going negative when exits outnumber entries.
		if (composeActionDepth > 0) {
			composeActionDepth--;
		}
	}

	public int getComposeActionDepth() {
		return composeActionDepth;
	}

	public Boolean getScanningActive() {
		return this.scanningActive;
	}

	public void setScanningActive(Boolean scanningActive) {
		this.scanningActive = scanningActive;
	}

	// Hook window management
	public void openHookWindow(String hookRunUuid, String hookType, String hookName) {
		this.hookRunUuid = hookRunUuid;
		this.hookType = hookType;
		this.hookName = hookName;
	}

	public void closeHookWindow() {
		this.hookRunUuid = null;
		this.hookType = null;
		this.hookName = null;
	}

	public String getHookRunUuid() {
		return this.hookRunUuid;
	}

	public String getHookType() {
		return this.hookType;
	}

	public String getHookName() {
		return this.hookName;
	}

	public boolean isInHookWindow() {
		return !UtilityMethods.isNullOrEmpty(this.hookRunUuid);
	}

	public boolean isInBeforeHookWindow() {
		return isInHookWindow() && this.hookType != null && this.hookType.startsWith("BEFORE_");
	}

	public void setDriverCompatibleForA11y(Boolean isCompatible) {
		this.driverCompatible = isCompatible;
	}

	public boolean isDriverRejectedForA11y() {
		// Null means compatibility was never recorded, which counts as not rejected; only an
		// explicit false rejects.
		return this.driverCompatible != null && !this.driverCompatible;
	}
}
