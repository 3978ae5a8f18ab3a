package app.rootcheck;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Environment;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Performs device integrity verification against a signed and encrypted XML payload.
 *
 * The class validates the signature of the payload, decrypts it and
 * performs a series of checks to determine whether the device is rooted or compromised.
 */
public class RootDetector {
    /**
     * The four key fragments are concatenated in order 1 to 4 by verifySignature, so reordering or
     * resizing any one changes the assembled key and every signature check fails.
     */
    private static byte[] publicKey1 = new byte[]{
        /* placeholder: public key bytes, part 1 */
    };
    private static byte[] publicKey2 = new byte[]{
        /* placeholder: public key bytes, part 2 */
    };

    private static byte[] publicKey3 = new byte[]{
        /* placeholder: public key bytes, part 3 */
    };

    private static byte[] publicKey4 = new byte[]{
        /* placeholder: public key bytes, part 4 */
    };

    /**
     * validationKey is passed to CryptoUtil.unwrapKey together with wrappedValidationKey, and its result feeds
     * decryptPayload.
     */
    private static byte[] validationKey = new byte[]{
        /* placeholder: key bytes */
    };

    private static byte[] wrappedValidationKey = new byte[]{
        /* placeholder: key bytes */
    };

    /**
     * The initialization vector is passed unchanged to every payload decryption.
     */
    private static byte[] initializationVector = new byte[]{
        /* placeholder: IV bytes */
    };

    /**
     * Extracts a value from the specified XML payload using the provided XPath expression.
     *
     * @param xml         the XML content as a string
     * @param expression  the XPath expression to evaluate
     * @return            the string result of the XPath evaluation
     */
    private static String queryXmlString(String xml, String expression)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Each query re-parses the whole XML string, so repeated lookups cost one parse each.
        Document document = parseXml(xml);
        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xpathExpression = xPath.compile(expression);

        // The result is the string value of the expression; if nothing matches, it is an empty
        // string rather than null.
        return (String) xpathExpression.evaluate(document, XPathConstants.STRING);
    }

    /**
     * Returns a list of numeric process IDs based on the contents of the process directory.
     *
     * @return ArrayList<Integer> containing running process IDs
     */
    private static ArrayList<Integer> listProcessIds() {
        // An unreadable or missing process directory yields an empty list, so every PID-based
        // check then finds nothing.
        ArrayList<Integer> pidList = new ArrayList<Integer>();
        File procDir = new File(RootCheckSettings.getProcDirectory());

        if (procDir.canRead() && procDir.isDirectory()) {
            // The pattern is used with matches(), so the whole file name must be digits; entries
            // such as "self" or "net" are skipped.
            String numericRegex = "^[0-9]*";

            // listFiles() is iterated directly, so the directory must stay listable between the
            // canRead check and this call.
            for (File file : procDir.listFiles()) {
                String name = file.getName();
                if (name.matches(numericRegex)) {
                    pidList.add(Integer.valueOf(name));
                }
            }
        }

        return pidList;
    }

    /**
     * Parses the given XML string and returns the corresponding Document instance.
     *
     * @param xmlString the XML content as a string
     * @return the parsed {@link Document}
     */
    private static Document parseXml(String xmlString)
        throws IOException, ParserConfigurationException, SAXException {
        // Every caller that parses the payload goes through this method, so parser settings
        // changed here apply to all checks.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references are not expanded into their replacement text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        InputSource is = new InputSource(new StringReader(xmlString));
        return builder.parse(is);
    }

    /**
     * Checks if the Magisk manager app is installed on the device.
     *
     * @param context the Android context
     * @return true if Magisk is detected, false otherwise
     */
    private static boolean isMagiskInstalled(Context context) {
        // A folder of this name on external storage counts as a hit without consulting the package
        // manager.
        if (new File(Environment.getExternalStorageDirectory(), "MagiskManager").exists()) {
            return true;
        }

        // Packages that were uninstalled but kept their data are included in the label scan.
        int flags = (PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES |
                PackageManager.GET_UNINSTALLED_PACKAGES);
        final PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(flags);

        for (ApplicationInfo app : applications) {
            // Only apps with a non-localized label are checked; the match is case-sensitive and
            // looks for a substring, not equality.
            if (app.nonLocalizedLabel != null && app.nonLocalizedLabel.toString().contains("Magisk")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates over the list of process IDs and checks if any of them correspond
     * to a root process.
     *
     * @param context the Android context
     * @param pidList list of process IDs to inspect
     * @return true if a root process is detected and associated with another visible process
     */
    private static boolean hasRootProcessStatus(Context context, ArrayList<Integer> pidList)
        throws IOException {
        // Tags are read per line with startsWith, and the value is the text after the last tab.
        final String ppidTag = RootCheckSettings.getPpidPrefix();
        final String uidTag = RootCheckSettings.getUidPrefix();
        final String pidTag = RootCheckSettings.getPidPrefix();

        final String statusFile = RootCheckSettings.getStatusFileSuffix();
        final String procDir = RootCheckSettings.getProcPath();
        final PackageManager packageManager = context.getPackageManager();

        final Set<Integer> rootProcesses = new HashSet<Integer>();
        final Set<Integer> mainProcesses = new HashSet<Integer>();

        for (Integer pid : pidList) {
            // Each path is procPath + pid + statusFile; for example, a pid of 42 is placed between
            // the two settings strings.
            File f = new File(procDir + pid + statusFile);
            if (!f.canRead() || !f.isFile()) {
                continue;
            }

            ProcessStatus status = new ProcessStatus();
            // The reader is closed also when an exception thrown while parsing propagates to the
            // caller.
            BufferedReader br = new BufferedReader(new FileReader(f));

            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // If a line has no tab, lastIndexOf returns -1 and the segment is the whole line.
                    String segment = line.substring(line.lastIndexOf('\t') + 1);
                    if (line.startsWith(pidTag)) {
                        // A segment that is not numeric throws NumberFormatException, which
                        // performRootCheck reports as -4600.
                        status.pid = Integer.valueOf(segment);
                        continue;
                    }

                    if (line.startsWith(ppidTag)) {
                        status.parentPid = Integer.valueOf(segment);
                        continue;
                    }

                    if (line.startsWith(uidTag)) {
                        // Only the exact value "0" marks a root UID; the segment used is whatever
                        // follows the last tab on the UID line.
                        status.isRootUid = segment.equals("0");
                        String name = packageManager.getNameForUid(Integer.valueOf(segment));
                        // A UID whose package name contains ':' is not treated as a main process.
                        status.isMainProcess = name != null && !name.contains(":");
                    }
                }
            } finally {
                br.close();
            }

            // A process is counted in at most one set; root processes take priority over main
            // processes.
            if (status.isRootUid) {
                rootProcesses.add(status.parentPid);
            } else if (status.isMainProcess) {
                mainProcesses.add(status.pid);
            }
        }

        // The result is true only when a root entry's parentPid equals a main process's pid.
        for (Integer rootPid : rootProcesses) {
            if (mainProcesses.contains(rootPid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inspects all installed applications for packages whose names match
     * known root prefixes.
     *
     * @param xmlString XML payload containing prefixes
     * @param context   Android context
     * @return true if any prefix matches an installed package
     */
    private static boolean hasRootPackage(String xmlString, Context context)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {

        List<String> prefixes = getXmlValues(xmlString, RootCheckSettings.getPrefixXPath());
        PackageManager pkgManager = context.getPackageManager();
        // Flags of 0 list installed applications without extra metadata; prefix matching is
        // case-sensitive here.
        List<ApplicationInfo> appInfoList = pkgManager.getInstalledApplications(0);

        for (ApplicationInfo appInfo : appInfoList) {
            for (String prefix : prefixes) {
                if (appInfo.packageName.startsWith(prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the cmdline of each running process against patterns provided
     * in the XML payload.
     *
     * @param xmlString XML payload with process names and package prefixes
     * @param pidList   list of running process IDs
     * @return true if any process cmdline matches a known pattern
     */
    private static boolean matchesProcessCmdline(String xmlString, ArrayList<Integer> pidList)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String procPath = RootCheckSettings.getProcPath();
        String cmdlineSuffix = RootCheckSettings.getCmdlineSuffix();
        List<String> processNames = getXmlValues(xmlString, RootCheckSettings.getProcessNameXPath());
        List<String> packagePrefixes = getXmlValues(xmlString, RootCheckSettings.getPrefixXPath());

        for (Integer pid : pidList) {
            try {
                // Read failures for a single process skip only that PID, because processes can
                // exit while the loop is running.
                File cmdlineFile = new File(procPath + pid + cmdlineSuffix);
                if (!cmdlineFile.canRead() || !cmdlineFile.isFile()) {

                    continue;
                }

                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(cmdlineFile));

                try {
                    String line;
                    // readLine drops line terminators, so multi-line content is joined with no
                    // separator.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    reader.close();
                }

                // Both the cmdline and every pattern are lowercased with Locale.US, so matching is
                // case-insensitive and does not depend on the device locale.
                String cmdline = sb.toString().toLowerCase(Locale.US);
                // Empty cmdlines are skipped; with an empty cmdline, an empty pattern would not
                // match, but an empty pattern matches every non-empty cmdline.
                if (cmdline.length() == 0) {
                    continue;
                }

                for (String processName : processNames) {
                    if (cmdline.startsWith(processName.toLowerCase(Locale.US))) {
                        return true;
                    }
                }

                // Package prefixes from the same XPath as hasRootPackage are also compared against
                // process command lines.
                for (String prefix : packagePrefixes) {
                    if (cmdline.startsWith(prefix.toLowerCase(Locale.US))) {
                        return true;
                    }
                }

            } catch (IOException ex) {
                continue;
            }
        }

        return false;
    }

    /**
     * Applies the provided XPath expression against the given XML payload and
     * returns the matching DOM nodes.
     *
     * @param xmlString  XML content
     * @param expression XPath expression
     * @return NodeList resulting from evaluation
     */
    private static NodeList evaluateXPathNodes(String xmlString, String expression)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Document document = parseXml(xmlString);
        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression xpathExpression = xPath.compile(expression);

        // The cast assumes the expression selects nodes; an expression that yields a scalar fails
        // here.
        return (NodeList) xpathExpression.evaluate(document, XPathConstants.NODESET);
    }

    /**
     * Analyzes the current call stack looking for references to known suspicious classes.
     *
     * @param xmlString XML payload containing package prefixes
     * @return true if any stack element corresponds to a suspicious class
     */
    private static boolean isStackTraceSuspicious(String xmlString)
            throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> prefixes = getXmlValues(xmlString, RootCheckSettings.getPrefixXPath());
        // The stack includes getStackTrace and this class's own frames, so a prefix matching these
        // classes would always report true.
        StackTraceElement[] stackFrames = Thread.currentThread().getStackTrace();

        for (StackTraceElement frame : stackFrames) {
            for (String prefix : prefixes) {
                // Class names are compared case-sensitively by prefix; an empty prefix matches any
                // frame.
                if (frame.getClassName().startsWith(prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether any installed application declares permissions matching a known root permission list.
     *
     * @param xmlString XML payload listing known root permissions
     * @param context   Android context
     * @return true if any suspicious permission is found
     */
    private static boolean hasRootPermission(String xmlString, Context context)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> permissionNames = getXmlValues(xmlString, RootCheckSettings.getPermissionXPath());
        PackageManager pm = context.getPackageManager();
        // Installed applications are listed once, then each package is queried again to get its
        // declared permissions.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : apps) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
                PermissionInfo[] permissions = packageInfo.permissions;

                // For a package that declares no permissions, the permissions array can be null;
                // the resulting exception is swallowed and that package is skipped.
                for (PermissionInfo permission : permissions) {
                    if (permissionNames.contains(permission.name)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}
        }

        return false;
    }


    /**
     * Returns a list of string values selected by the provided XPath expression.
     *
     * @param xmlString  XML content
     * @param expression XPath expression
     * @return List of string values
     */
    private static List<String> getXmlValues(String xmlString, String expression)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> resultList = new ArrayList<String>();
        NodeList nodes = evaluateXPathNodes(xmlString, expression);

        for (int i = 0; i < nodes.getLength(); i++) {
            // getTextContent includes the text of all descendants, and it is not trimmed here,
            // unlike in getXmlKeyValueMap.
            String value = nodes.item(i).getTextContent();
            resultList.add(value);
        }

        return resultList;
    }

    /**
     * Tries executing a set of commands defined in the XML payload
     * and compares their exit codes with the expected values.
     *
     * @param xmlString XML payload with commands and expected results
     * @return true if any command produced the expected result
     */
    private static boolean canExecuteSuCommand(String xmlString)
            throws IOException, InterruptedException, ParserConfigurationException, XPathExpressionException, SAXException {
        Map<String, String> commandsMap = getXmlKeyValueMap(xmlString, RootCheckSettings.getCommandXPath());

        // The map is a HashMap, so the order in which commands run is not defined.
        for (String command : commandsMap.keySet()) {
            try {
                // The command string is tokenized on whitespace by Runtime.exec, not run through a
                // shell.
                Process process = Runtime.getRuntime().exec(command);
                // waitFor has no timeout, so a command that never exits blocks the whole check.
                process.waitFor();
                String exitCode = Integer.toString(process.exitValue());
                String expectedResult = commandsMap.get(command);

                // The expected value is compared as text with the exit code, so "0" matches but
                // "00" does not.
                if (expectedResult != null && expectedResult.equals(exitCode)) {
                    return true;
                }

            } catch (IOException ignored) {
                // A command that cannot be started is skipped; the remaining commands still run.
                continue;
            }
        }

        return false;
    }

    /**
     * Uses reflection to inspect system properties
     * and determines whether the values match expected tampering patterns.
     *
     * @param xmlString XML payload listing properties to check
     * @param context   Android context
     * @return true if any checked property value matches an expected tampered value
     */
    private static boolean checkSystemPropertiesViaReflection(String xmlString, Context context)
            throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Class systemProperties = null;
        Method getMethod = null;

        try {
            // If the class or method cannot be resolved, both stay null and every property in the
            // map is skipped.
            systemProperties = context.getClassLoader().loadClass(RootCheckSettings.getReflectionClassName());
            getMethod = systemProperties.getMethod(RootCheckSettings.getReflectionMethodName(), String.class);
        } catch (Exception ignored) {}

        Map<String, String> propertiesMap = getXmlKeyValueMap(xmlString, RootCheckSettings.getPropertyXPath());
        for (String propertyName : propertiesMap.keySet()) {

            try {
                if (systemProperties != null && getMethod != null) {
                    // The reflected method is invoked with the class object as receiver and the
                    // property name as its single argument.
                    String propertyValue = (String) getMethod.invoke(systemProperties, propertyName);
                    String expectedValue = propertiesMap.get(propertyName);

                    // Only an exact match with the expected value counts.
                    if (expectedValue != null && expectedValue.equals(propertyValue)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}

        }
        return false;
    }

    /**
     * Parses an XML structure into a simple key/value map.
     *
     * @param xmlString  XML content
     * @param expression XPath expression to locate parent elements
     * @return Map of key/value pairs extracted from the XML
     */
    private static Map<String, String> getXmlKeyValueMap(String xmlString, String expression)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        NodeList propertyNodes = evaluateXPathNodes(xmlString, expression);
        Map<String, String> outputMap = new HashMap<String, String>();

        // Each selected node gives one entry: its first element child is the key and its last
        // element child is the value.
        for (int i = 0; i < propertyNodes.getLength(); i++) {
            NodeList childNodes = propertyNodes.item(i).getChildNodes();
            boolean isKey = true;
            // A node with no element children stores an empty key and an empty value; duplicate
            // keys keep the last value.
            String key = "";
            String value = "";

            for (int j = 0; j < childNodes.getLength(); j++) {
                Node childNode = childNodes.item(j);

                if (childNode instanceof Element) {
                    Element element = (Element) childNode;

                    if (isKey) {
                        key = element.getTextContent().trim();
                        isKey = false;
                    } else {
                        // When there are more than two element children, each later one overwrites
                        // the value.
                        value = element.getTextContent().trim();
                    }
                }
            }

            outputMap.put(key, value);
        }

        return outputMap;
    }

    /**
     * Verifies the existence of suspicious file paths defined in the XML payload.
     *
     * @param xmlString XML content with lists of paths
     * @return true if any suspicious file appears writable or readable
     */
    private static boolean hasSuspiciousFilePaths(String xmlString)
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Writable paths are checked before readable ones, and the first hit returns true.
        List<String> pathsToCheck = getXmlValues(xmlString, RootCheckSettings.getWritablePathXPath());

        for (String path : pathsToCheck) {
            File file = new File(path);
            boolean exists = file.exists();
            boolean isWritable = file.canWrite();
            if (exists && isWritable) {
                return true;
            }
        }

        pathsToCheck = getXmlValues(xmlString, RootCheckSettings.getReadablePathXPath());

        for (String path : pathsToCheck) {
            File file = new File(path);
            boolean exists = file.exists();
            boolean isReadable = file.canRead();
            if (exists && isReadable) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses reflection to inspect system properties and compares whether
     * their values contain expected malicious values.
     *
     * @param xmlString XML payload with property/value pairs
     * @param context   Android context
     * @return true if any property contains a known malicious value
     */
    private static boolean checkPropertyContains(String xmlString, Context context)
            throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Class<?> systemProperties = null;
        Method getMethod = null;

        try {
            systemProperties = context.getClassLoader().loadClass(RootCheckSettings.getReflectionClassName());
            getMethod = systemProperties.getMethod(RootCheckSettings.getReflectionMethodName(), String.class);
        } catch (Exception ignored) {}

        Map<String, String> propertiesMap = getXmlKeyValueMap(xmlString, RootCheckSettings.getPropertyContainsXPath());

        for (String propertyName : propertiesMap.keySet()) {

            try {
                if (systemProperties != null && getMethod != null) {
                    String propertyValue = (String) getMethod.invoke(systemProperties, propertyName);
                    String expectedValue = propertiesMap.get(propertyName);

                    // A property returned as null throws here; the exception is swallowed and the
                    // next property is tried.
                    if (expectedValue != null && propertyValue.contains(expectedValue)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}

        }
        return false;
    }

    /**
     * Executes integrity checks on the supplied payload.
     *
     * @param payload HEXADECIMAL string of the signed and encrypted data
     * @param context Android context (tolerant to null)
     * @return CheckResult containing a status code (0 = success)
     */
    private static CheckResult performRootCheck(String payload, Context context) {
        try {
            // Fail now if data is empty
            if (payload == null) {
                // The codes in this method are: 0 passed, -4601 a root indicator was found, -4602
                // to -4606 input or format failures, -4600 an unexpected exception.
                return new CheckResult(-4602);
            }

            // Fail now if data is too small to be considered valid
            if (payload.length() < 256) {
                // The first 256 hex characters are the signature, so a shorter payload cannot also
                // contain a body.
                return new CheckResult(-4603);
            }

            // Fail now if data is not hexadecimal data
            if (payload.matches("[0-9A-F]+") != true) {
                return new CheckResult(-4604);
            }

            // Fail now if signature is not valid
            if (verifySignature(payload) != true) {
                return new CheckResult(-4605);
            }

            // Fail now if content is not properly encrypted
            CryptoResult decrypted = decryptPayload(payload);
            if (decrypted.getReturnCode() != 0) {
                return new CheckResult(-4605);
            }

            // Decrypted XML content
            String xmlString = new String(decrypted.getOutput());

            // Fail now if the android version is not handled by the algorithm
            String minimumSdkVersionString = queryXmlString(xmlString, RootCheckSettings.getSdkVersionXPath());
            // A missing or non-numeric value throws NumberFormatException, which is reported as
            // -4600, not -4606.
            int minimumSdkVersion = Integer.parseInt(minimumSdkVersionString);
            if (Build.VERSION.SDK_INT < minimumSdkVersion) {
                return new CheckResult(-4606);
            }

            // Fail now if call stack shows evidence of tampering
            if (isStackTraceSuspicious(xmlString)) {
                return new CheckResult(-4601);
            }

            // Fail now if su binary is present
            if (hasSuBinaryFile(xmlString)) {
                return new CheckResult(-4601);
            }

            // Fail now if the build tags are one of the tags listed in the payload
            if (hasTestKeysTag(xmlString)) {
                return new CheckResult(-4601);
            }

            // Fail now if system properties listed in the payload equal their tampered values
            if ((context != null) && (checkSystemPropertiesViaReflection(xmlString, context))) {
                return new CheckResult(-4601);
            }

            // Fail now if system properties listed in the payload contain malicious values
            if ((context != null) && (checkPropertyContains(xmlString, context))) {
                return new CheckResult(-4601);
            }

            // Fail now if known root packages are detected
            if ((context != null) && (hasRootPackage(xmlString, context))) {
                return new CheckResult(-4601);
            }

            // Fail now if suspicious file can be accessed or modified
            if (hasSuspiciousFilePaths(xmlString)) {
                return new CheckResult(-4601);
            }

            // Fail now if a listed command returns its expected exit code
            if (canExecuteSuCommand(xmlString)) {
                return new CheckResult(-4601);
            }

            // Fail now if an installed app declares a known root permission
            if ((context != null) && (hasRootPermission(xmlString, context))) {
                return new CheckResult(-4601);
            }

            // Fail now if a running process matches a known process name or package
            ArrayList<Integer> pidList = listProcessIds();
            if (matchesProcessCmdline(xmlString, pidList)) {
                return new CheckResult(-4601);
            }

            // Fail now if a root process is linked to an app process
            if ((context != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                    hasRootProcessStatus(context, pidList)) {
                return new CheckResult(-4601);
            }

            // Fail now if Magisk is present
            if ((context != null) && (isMagiskInstalled(context))) {
                return new CheckResult(-4601);
            }

            return new CheckResult(0);

        } catch (XPathExpressionException xpathexceptionEx) {
            // Parse, XPath and I/O failures are all reported as -4605, the same code as a bad
            // signature.
            return new CheckResult(-4605);
        } catch (ParserConfigurationException parserEx) {
            return new CheckResult(-4605);
        } catch (SAXException saxEx) {
            return new CheckResult(-4605);
        } catch (IOException ioEx) {
            return new CheckResult(-4605);
        } catch (InterruptedException interruptedEx) {
            // Only this code and the general catch keep the exception in the result.
            return new CheckResult(interruptedEx, -4600);
        } catch (Exception generalEx) {
            return new CheckResult(generalEx, -4600);
        }
    }

    /**
     * Looks for "su" binary paths listed in the payload plus potential variations.
     *
     * @param xmlString XML payload listing paths to verify
     * @return true if any recognized su binary file is found
     */
    private static boolean hasSuBinaryFile(String xmlString) 
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> paths = getXmlValues(xmlString, RootCheckSettings.getSuPathXPath());
        String suSuffix = RootCheckSettings.getSuSuffix();
        boolean isFileFound = false;

        for (String path : paths) {
            // A path is split on '/' and '*' is removed from the last segment; for example,
            // "/a/b/su*" gives the directory "/a/b" and the file name "su".
            String[] directoryParts = path.split("\\/");
            String fileName = directoryParts[directoryParts.length - 1].replace("*", "");

            // The length removed includes the stripped '*', so a path ending in '*' loses one
            // extra character from the directory.
            String directory = path.substring(0, path.length() - (fileName.length() + 1));
            File directoryPath = new File(directory);
            if (directoryPath.exists()) {
                File file = new File(directoryPath, fileName);
                if (file.exists()) {
                    isFileFound = true;
                } else if (fileName.endsWith(suSuffix) == true) {
                    // Try other naming convention
                    for (int i = 1; i <= 10; i++) {
                        // replace changes every occurrence of the suffix in the name, not only the
                        // trailing one.
                        String fileNameOption = fileName.replace(suSuffix, "-" + i + suSuffix);

                        file = new File(directoryPath, fileNameOption);
                        if (file.exists() == true) {
                            isFileFound = true;
                            break;
                        }
                    }
                }

                if (isFileFound == true) {
                    break;
                }
            }
        }

        return isFileFound;
    }

    /**
     * Checks whether the build tags are one of the tags listed in the payload.
     *
     * @param xmlString XML content with tag list
     * @return true if the build tags match an entry of the XML list
     */
    private static boolean hasTestKeysTag(String xmlString) 
        throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> tags = getXmlValues(xmlString, RootCheckSettings.getTestKeysXPath());

        // Build.TAGS must equal a listed entry exactly; comma-separated tag sets are not split.
        String buildTag = Build.TAGS;

        return (tags.contains(buildTag));
    }

    /**
     * Decrypts the payload.
     *
     * @param payload HEXADECIMAL string of the signed and encrypted data
     * @return decrypted payload status
     */
    private static CryptoResult decryptPayload(String payload) {
        // A non-zero status from unwrapping the key is returned unchanged, so the caller sees it
        // as a decryption failure.
        CryptoResult result = CryptoUtil.unwrapKey(wrappedValidationKey, validationKey);
        if (result.getReturnCode() != 0) {
            return result;
        }

        // Remove header
        byte[] binaryReply = CryptoUtil.hexToBytes(payload.substring(256));

        // Decrypt Payload
        result = CryptoUtil.decrypt(
                (byte) 3,
                (byte) 3,
                result.getOutput(),
                initializationVector,
                binaryReply);

        return result;
    }

    /**
     * Verifies the payload signature using an RSA public key assembled from fragments.
     *
     * @param payload HEXADECIMAL string of the signed data
     * @return true if signature is valid
     */
    private static boolean verifySignature(String payload) 
        throws IOException {
        // Extract signature and clear text from payload
        String binaryText = payload.substring(256);
        // The signed message is the decoded body after the signature, and it is the same range
        // that decryptPayload decodes.
        byte[] binaryTextBytes = CryptoUtil.hexToBytes(binaryText);
        // The first 256 hex characters decode to the 128 signature bytes.
        byte[] binarySignatureBytes = CryptoUtil.hexToBytes(payload.substring(0, 256));

        // Build public key
        ByteArrayOutputStream pubKeyOutputStream = new ByteArrayOutputStream();
        pubKeyOutputStream.write(publicKey1);
        pubKeyOutputStream.write(publicKey2);
        pubKeyOutputStream.write(publicKey3);
        pubKeyOutputStream.write(publicKey4);
        byte[] pubKeyBytes = pubKeyOutputStream.toByteArray();

        AsymmetricKeyParameter kp = PublicKeyFactory.createKey(pubKeyBytes);

        // Verify signature of the binary message
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());

        // false sets up the signer for verification with the public key rather than for signing.
        signer.init(false, kp);
        signer.update(binaryTextBytes, 0, binaryTextBytes.length);

        return signer.verifySignature(binarySignatureBytes);
    }

    /**
     * Execute an exhaustive set of checks on the given payload to determine
     * whether it reflects a rooted device or evidence of tampering.
     *
     * @param payload signed and encrypted data
     * @return CheckResult containing a status code (0 = success)
     */
    public static CheckResult checkRoot(String payload) {
        // With a null context, only the checks that do not need a Context run.
        return performRootCheck(payload, null);
    }

    /**
     * Holds PID information and associated metadata used during root process detection.
     */
    static class ProcessStatus {
        Integer pid;
        Integer parentPid;
        /**
         * Set only when the UID line's value is exactly "0".
         */
        boolean isRootUid;  //!<< Whether this process is run as super user or not
        boolean isMainProcess;
    }
}
