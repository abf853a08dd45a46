/*
 * Reports the program's name from a system property, its version from the jar manifest and its
 * code location from the protection domain. Each value is read again on every call.
 */
package ucd.pacc.main;

import java.net.URL;

/**
 * The name, version and location of the running program, printed in usage texts and in debug mode.
 */
class ProgramInfo {

    /**
     * Set by the bin/cac launcher to the command name it was called by.
     */
    private static final String NAME_PROPERTY = "cac.program.name";

    private static final String DEFAULT_NAME = "cac";

    /**
     * The command name, such as download-application-process, or "cac" when the program was
     * started without the launcher.
     */
    public String getName() {
        // Read on every call, so a value of the property set after startup is also seen.
        return System.getProperty(NAME_PROPERTY, DEFAULT_NAME);
    }

    /**
     * The Implementation-Version of the jar manifest, or null when the classes are run from a
     * folder rather than the built jar.
     */
    public String getVersion() {
        // Comes from the manifest of the jar that holds this package.
        return ProgramInfo.class.getPackage().getImplementationVersion();
    }

    /**
     * The jar or class folder the program was loaded from.
     */
    public URL getLocation() {
        // Points at the code source of this class, so it names whatever jar or folder holds
        // ProgramInfo.
        return ProgramInfo.class.getProtectionDomain().getCodeSource().getLocation();
    }
}
