// Stands in for the J2ME-on-Android runtime: its DeviceManager, here only the resource loader
// (the class path).
package org.meteoroid.core123;

import java.io.InputStream;

public class DeviceManager {

    public static DeviceManager device = new DeviceManager();

    /** The class-path resource called name (a leading "/" is optional), or null if there is none. */
    public InputStream getResourceAsStream(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = DeviceManager.class.getClassLoader();
        return loader != null ? loader.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
    }
}
