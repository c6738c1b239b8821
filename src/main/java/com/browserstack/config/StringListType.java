package com.browserstack.config;

import browserstack.shaded.jackson.core.type.TypeReference;

import java.util.ArrayList;

// Type token for reading the include/exclude tag lists of an app accessibility session.
class StringListType extends TypeReference<ArrayList<String>> {
    /**
     * The config being filled; kept only because the token is made from inside it.
     */
    final BrowserStackConfig browserStackConfig;

    /**
     * The subclass alone carries ArrayList<String> for Jackson to read; the config argument plays
     * no part in parsing.
     */
    StringListType(final BrowserStackConfig browserStackConfig) {
        this.browserStackConfig = browserStackConfig;
    }
}
