/*
 * Subclassing TypeToken keeps ArrayList<ConfigSection> visible to Gson at runtime despite generic
 * type erasure.
 */
package com.brileria.ppa.utils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class ConfigSectionListType extends TypeToken<ArrayList<ConfigSection>> {
    public ConfigSectionListType(final ConfigManager configManager) {
        super();
    }
}
