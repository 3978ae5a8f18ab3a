package com.cyvevex.dp4mobile.common.models.activation;

/**
 * Form used to represent standard activation.
 */
public class StandardActivation2 extends BaseActivation {

    private StandardActivation applications;

    /**
     * Holds a nested StandardActivation created here, so isRequiresNetwork never returns null on a
     * new instance.
     */
    public StandardActivation2() {
        super("Standard Activation");
        applications = new StandardActivation();
    }

    public StandardActivation isRequiresNetwork() {
        return applications;
    }
}
