package com.browserstack.config;

import browserstack.shaded.jackson.core.type.TypeReference;

import java.util.ArrayList;

// Type token for reading the include/exclude tag lists of an app accessibility session.
class BrowserStackConfigClosure extends TypeReference<ArrayList<String>> {
    /**
     * The config being filled; kept only because the token is made from inside it.
     */
    final BrowserStackConfig browserStackConfig;

    BrowserStackConfigClosure(final BrowserStackConfig browserStackConfig) {
        this.browserStackConfig = browserStackConfig;
    }
}
