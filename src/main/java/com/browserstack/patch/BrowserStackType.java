package com.browserstack.patch;

/**
 * Names one patch target: a class, given as base package, sub-package and simple name, and one of
 * its methods. For example ("org.openqa.selenium", "remote", "HttpCommandExecutor", "execute")
 * names org/openqa/selenium/remote/HttpCommandExecutor.execute.
 */
public class BrowserStackType {
    private final String basePackage;
    private final String subPackage;
    private final String className;
    private final String methodName;

    public BrowserStackType(String basePackage, String subPackage, String className, String methodName) {
        this.basePackage = basePackage;
        this.subPackage = subPackage;
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * The class name in the slash-separated internal form the transformer receives. An empty or
     * null sub-package is left out.
     */
    public String getSlashClassName() {
        // basePackage must not be null; its dots become slashes.
        StringBuilder name = new StringBuilder(basePackage.replace('.', '/'));
        if (subPackage != null && !subPackage.isEmpty()) {
            name.append('/').append(subPackage.replace('.', '/'));
        }
        // ("com.a", null, "B") gives "com/a/B"; ("com.a", "x.y", "B") gives "com/a/x/y/B".
        return name.append('/').append(className).toString();
    }

    public String getMethodName() {
        return methodName;
    }
}
