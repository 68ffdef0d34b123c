/*
 * Two calls: init prepares the manager, then isSupport answers true or false for a name.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

/**
 * A manager over one kind of plugin: found on init, asked per method name.
 */
public interface IPlugins {
    void init();

    boolean isSupport(String name);
}
