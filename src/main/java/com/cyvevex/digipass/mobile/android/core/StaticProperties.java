package com.cyvevex.digipass.mobile.android.core;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import java.io.InputStream;

public class StaticProperties extends AbstractStaticProperties {

    private static final long serialVersionUID = 8817845535138507950L;

    /**
     * Must run before AbstractStaticProperties.getInstance is used, or the base class has no
     * instance.
     */
    public static void initialize() {
        AbstractStaticProperties.instance = new StaticProperties();
    }

    @Override
    protected InputStream openStream() throws ControllerException {
        try {
            return DPMobileApplication.getAssetManager().open("conf/static.properties");
        } catch (final Exception e) {
            throw new ControllerException("Unable to read static properties file", e);
        }
    }
}
