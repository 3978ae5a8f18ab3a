package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Keeps its own id and postActivationEnabled next to what Form holds.
 */
public class BaseActivation extends Form {

    private String id;
    private ExtraActivationData extraActivationData = new ExtraActivationData();
    private PostActivation postActivation = new PostActivation();
    boolean postActivationEnabled = false;

    public BaseActivation(String title) {
        super(title);
    }

    public ExtraActivationData getExtraActivationData() {
        return extraActivationData;
    }

    public String getId() {
        return id;
    }

    public PostActivation getPostActivation() {
        return postActivation;
    }

    /**
     * Reads postActivationEnabled, which is set through setPostActivationEnabled().
     */
    public boolean isPostActivationEnabled() {
        return postActivationEnabled;
    }

    /**
     * Writes the id, read back by getId(), not the title passed to the constructor.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setPostActivationEnabled(boolean postActivationEnabled) {
        this.postActivationEnabled = postActivationEnabled;
    }
}
