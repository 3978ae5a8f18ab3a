package app.platform.security;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves certificates and profiles from the app's asset folders; install() registers it in b_2.a.
 */
public class AssetProfileProvider extends b_2 {
    @Override
    protected List<String> c() throws ControllerException {
        try {
            return listFilesEndingWith("cert", ".pem");
        } catch (Exception e) {
            throw new ControllerException("Unable to parse the certificate list.", e);
        }
    }

    @Override
    protected List<String> f() throws ControllerException {
        try {
            return listFilesEndingWith("xmldpplus", ".xml");
        } catch (Exception e) {
            throw new ControllerException("Unable to parse the DP PLUS profile list.", e);
        }
    }

    @Override
    protected List<String> l() throws ControllerException {
        try {
            return listFilesEndingWith("xml", ".xml");
        } catch (Exception e) {
            throw new ControllerException("Unable to parse the profile list.", e);
        }
    }

    /**
     * Lists only the top level of the folder; a file that doesn't end with the suffix, such as
     * "a.PEM" when the suffix is ".pem", is skipped.
     */
    private List<String> listFilesEndingWith(String directory, String suffix) throws IOException {
        List<String> fileNames = new ArrayList<>();
        for (String file : DPMobileApplication.c().list(directory)) {
            if (file.endsWith(suffix)) {
                fileNames.add(file);
            }
        }
        return fileNames;
    }

    private InputStream openFile(String directory) throws IOException {
        return DPMobileApplication.c().open(directory);
    }

    public static void install() {
        b_2.a = new AssetProfileProvider();
    }

    @Override
    protected InputStream b(String fileName) throws ControllerException {
        try {
            return openFile("cert/" + fileName);
        } catch (Exception e) {
            throw new ControllerException("Unable to open the selected profile.", e);
        }
    }

    @Override
    protected InputStream e(String fileName) throws ControllerException {
        try {
            return openFile("xmldpplus/" + fileName);
        } catch (Exception e) {
            throw new ControllerException("Unable to open the selected DP PLUS profile.", e);
        }
    }

    @Override
    protected InputStream k(String fileName) throws ControllerException {
        try {
            return openFile("xml/" + fileName);
        } catch (Exception e) {
            throw new ControllerException("Unable to open the selected profile.", e);
        }
    }

    /**
     * Builds a language tag: en/US gives "en-US"; an empty country gives "en" alone.
     */
    @Override
    public String j() {
        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        final String locale;
        if (country.length() > 1) {
            locale = language + "-" + country;
        } else {
            locale = language;
        }
        return locale;
    }
}
