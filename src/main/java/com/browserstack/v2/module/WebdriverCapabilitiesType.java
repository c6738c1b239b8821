package com.browserstack.v2.module;

import browserstack.shaded.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * Target type for reading the capabilities JSON the CLI returns on driver init.
 */
class WebdriverCapabilitiesType extends TypeReference<Map<String, Object>> {
    final WebdriverModule module;

    /**
     * Only stored. The target type is the superclass's type argument.
     */
    WebdriverCapabilitiesType(WebdriverModule module) {
        this.module = module;
    }
}
