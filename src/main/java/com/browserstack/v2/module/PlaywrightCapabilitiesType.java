package com.browserstack.v2.module;

import browserstack.shaded.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * Target type for reading the capabilities JSON the CLI returns on driver init. Jackson fills a
 * Map target with a LinkedHashMap, which PlaywrightUtils.getPlaywrightCaps expects.
 */
class PlaywrightCapabilitiesType extends TypeReference<Map<String, Object>> {
    /**
     * Only stored. Jackson takes the target type from the superclass's type argument.
     */
    final PlaywrightModule module;

    PlaywrightCapabilitiesType(PlaywrightModule module) {
        this.module = module;
    }
}
