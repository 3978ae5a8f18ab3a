package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Keeps its own title2 and enabled2 next to what Form holds.
 */
public class BaseActivation extends Form {

    private String title2;
    private ExtraActivationData extraActivationData = new ExtraActivationData();
    private PostActivation progress = new PostActivation();
    boolean enabled2 = false;

    public BaseActivation(String title) {
        super(title);
    }

    public ExtraActivationData getExtraActivationData() {
        return extraActivationData;
    }

    public String getTitle2() {
        return title2;
    }

    public PostActivation getPostActivation() {
        return progress;
    }

    /**
     * Reads enabled2, which is set through setPostActivationEnabled().
     */
    public boolean isEnabled() {
        return enabled2;
    }

    /**
     * Writes title2, read back by getTitle2(), not the title passed to the constructor.
     */
    public void setId(String title) {
        this.title2 = title;
    }

    public void setPostActivationEnabled(boolean enabled) {
        this.enabled2 = enabled;
    }
}
