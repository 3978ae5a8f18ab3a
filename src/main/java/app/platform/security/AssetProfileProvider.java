/*
 * Serves the shared AppContext from bundled assets: each list method filters one asset folder by
 * file suffix, and each per-kind open method puts that same folder back in front of the chosen
 * name before opening it through the asset manager. The list and per-kind open methods rethrow any
 * failure as ControllerException with a message naming the list or item. getLanguageTag builds a
 * tag from the device's default locale.
 */
package app.platform.security;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves certificates and profiles from the app's asset folders; install() registers it as the AppContext.
 */
public class AssetProfileProvider extends AppContext {
    @Override
    protected List<String> listCertificates() throws ControllerException {
        try {
            return listFilesEndingWith("cert", ".pem");
        } catch (Exception e) {
            throw new ControllerException("Unable to parse the certificate list.", e);
        }
    }

    @Override
    protected List<String> listPlusProfiles() throws ControllerException {
        try {
            return listFilesEndingWith("xmldpplus", ".xml");
        } catch (Exception e) {
            throw new ControllerException("Unable to parse the DP PLUS profile list.", e);
        }
    }

    @Override
    protected List<String> listProfiles() throws ControllerException {
        try {
            return listFilesEndingWith("xml", ".xml");
        } catch (Exception e) {
            throw new ControllerException("Unable to parse the profile list.", e);
        }
    }

    /**
     * Matching checks only the end of the name and is case-sensitive: with suffix ".pem", "a.pem"
     * is kept while "a.PEM" and "a.pem.bak" are dropped; names come back without a folder, in the
     * order list() returns them.
     */
    private List<String> listFilesEndingWith(String directory, String suffix) throws IOException {
        List<String> fileNames = new ArrayList<>();
        for (String file : DPMobileApplication.getAssetManager().list(directory)) {
            if (file.endsWith(suffix)) {
                fileNames.add(file);
            }
        }
        return fileNames;
    }

    @Override
    protected InputStream openFile(String path) throws IOException {
        return DPMobileApplication.getAssetManager().open(path);
    }

    public static void install() {
        AppContext.instance = new AssetProfileProvider();
    }

    @Override
    protected InputStream openCertificate(String fileName) throws ControllerException {
        try {
            // Names from listCertificates() have no folder, so "cert/" is added back to form the
            // asset path.
            return openFile("cert/" + fileName);
        } catch (Exception e) {
            throw new ControllerException("Unable to open the selected profile.", e);
        }
    }

    @Override
    protected InputStream openPlusProfile(String fileName) throws ControllerException {
        try {
            return openFile("xmldpplus/" + fileName);
        } catch (Exception e) {
            throw new ControllerException("Unable to open the selected DP PLUS profile.", e);
        }
    }

    @Override
    protected InputStream openProfile(String fileName) throws ControllerException {
        try {
            return openFile("xml/" + fileName);
        } catch (Exception e) {
            throw new ControllerException("Unable to open the selected profile.", e);
        }
    }

    @Override
    public String getLanguageTag() {
        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        final String locale;
        // A country is added only when it has at least two characters: language "en" with country
        // "US" gives "en-US", and with an empty country just "en".
        if (country.length() > 1) {
            locale = language + "-" + country;
        } else {
            locale = language;
        }
        return locale;
    }
}
