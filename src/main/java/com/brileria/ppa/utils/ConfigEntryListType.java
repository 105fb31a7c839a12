/*
 * Captures the full generic type ArrayList<ConfigEntry> at runtime, so Gson can deserialize typed
 * lists of entries.
 */
package com.brileria.ppa.utils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import model.ConfigEntry;

class ConfigEntryListType extends TypeToken<ArrayList<ConfigEntry>> {
    public ConfigEntryListType(final ConfigManager configManager) {
        super();
    }
}
