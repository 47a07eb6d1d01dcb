/*
 * Maps the key names to the labels and the one formatted text that make up a support-information
 * report, which the base bundle reads through getContents.
 */
package com.wm.app.b2b.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Key names and the Java version text of the support information SupportInfo builds.
 */
public class SupportInfoBundle extends B2BListResourceBundle
{
    /**
     * "JavaVersion" holds two placeholders, {0} and {1}, which the caller fills in order with the
     * version and the class file version; each "Key…" entry is a plain label.
     */
    static final Object[][] contents = {
        {"JavaVersion", "{0} (class file version {1})"},
        {"KeyJavaVersion", "Java Version"},
        {"KeyJavaVendor", "Java Vendor"},
        {"KeyJavaHome", "Java Home"},
        {"KeyJavaClasspath", "Java Classpath"},
        {"KeyOS", "OS"},
        {"KeyOSPlatform", "OS Platform"},
        {"KeyOSVersion", "OS Version"},
        {"KeyCurrentUser", "Current User"},
        {"KeyWorkingDir", "Working Directory"},
        {"KeyPathSeparator", "Path Separator"},
        {"KeyLocale", "Locale"},
        {"KeyClasspath", "Classpath"},
        {"KeyLoadedPlugIns", "Loaded Plug-ins"}
    };

    /**
     * Returns the shared static array, not a copy.
     */
    protected Object[][] getContents()
    {
        return contents;
    }
}
