package app.rootcheck;

/**
 * Holds the settings that RootDetector reads: the XPath expressions that select the rules in the
 * decrypted payload, the layout of the process directory it scans, and the class and method it
 * calls by reflection to read system properties.
 * <p>
 * These values belong to the rule set that the signed and encrypted asset conf/signature carries,
 * and they are not in this source. The asset's keys in RootDetector are empty placeholders, so
 * the payload never passes the signature check or decryption: checkRoot returns its own error
 * code before any setting is read, and every setting stays null.
 */
final class RootCheckSettings {

    /**
     * These fields are private and this class never assigns them, so every getter returns null. A
     * reader must not use any value until checkRoot has passed the signature check and decryption.
     */
    private static String procDirectory;
    private static String procPath;
    private static String ppidPrefix;
    private static String uidPrefix;
    private static String pidPrefix;
    private static String statusFileSuffix;
    private static String cmdlineSuffix;
    private static String suSuffix;
    private static String reflectionClassName;
    private static String reflectionMethodName;
    /**
     * The XPath getters return null as well, so an expression must not be compiled or evaluated
     * unless the payload has been opened.
     */
    private static String sdkVersionXPath;
    private static String prefixXPath;
    private static String processNameXPath;
    private static String permissionXPath;
    private static String commandXPath;
    private static String propertyXPath;
    private static String propertyContainsXPath;
    private static String writablePathXPath;
    private static String readablePathXPath;
    private static String suPathXPath;
    private static String testKeysXPath;

    /**
     * This class only holds static values and is never instantiated.
     */
    private RootCheckSettings() {
    }

    /** The directory whose numeric entries are the running process ids. */
    static String getProcDirectory() {
        return procDirectory;
    }

    /** The path placed before a process id to reach that process's files. */
    static String getProcPath() {
        return procPath;
    }

    /** The start of the status-file line that holds the parent process id. */
    static String getPpidPrefix() {
        return ppidPrefix;
    }

    /** The start of the status-file line that holds the user id. */
    static String getUidPrefix() {
        return uidPrefix;
    }

    /** The start of the status-file line that holds the process id. */
    static String getPidPrefix() {
        return pidPrefix;
    }

    /** The file name placed after a process id to reach its status file. */
    static String getStatusFileSuffix() {
        // This suffix is only usable together with getProcPath and a process id. With either one
        // null, no path to a status file can be formed.
        return statusFileSuffix;
    }

    /** The file name placed after a process id to reach its command line. */
    static String getCmdlineSuffix() {
        return cmdlineSuffix;
    }

    /** The ending of an su binary's name, before which numbered variants are tried. */
    static String getSuSuffix() {
        return suSuffix;
    }

    /** The class that reads system properties, loaded by reflection. */
    static String getReflectionClassName() {
        return reflectionClassName;
    }

    /** The method of that class that returns a property's value for its name. */
    static String getReflectionMethodName() {
        return reflectionMethodName;
    }

    /** Selects the lowest Android version that the rules handle. */
    static String getSdkVersionXPath() {
        return sdkVersionXPath;
    }

    /** Selects the package-name prefixes of known root apps. */
    static String getPrefixXPath() {
        return prefixXPath;
    }

    /** Selects the process names of known root tools. */
    static String getProcessNameXPath() {
        return processNameXPath;
    }

    /** Selects the permissions that root apps declare. */
    static String getPermissionXPath() {
        return permissionXPath;
    }

    /** Selects the commands to run, each with the exit code that reveals root. */
    static String getCommandXPath() {
        return commandXPath;
    }

    /** Selects the system properties, each with its tampered value. */
    static String getPropertyXPath() {
        return propertyXPath;
    }

    /** Selects the system properties, each with a text that a tampered value contains. */
    static String getPropertyContainsXPath() {
        return propertyContainsXPath;
    }

    /** Selects the paths that must not be writable. */
    static String getWritablePathXPath() {
        return writablePathXPath;
    }

    /** Selects the paths that must not be readable. */
    static String getReadablePathXPath() {
        return readablePathXPath;
    }

    /** Selects the paths of su binaries. */
    static String getSuPathXPath() {
        return suPathXPath;
    }

    /** Selects the build tags of test builds. */
    static String getTestKeysXPath() {
        return testKeysXPath;
    }
}
