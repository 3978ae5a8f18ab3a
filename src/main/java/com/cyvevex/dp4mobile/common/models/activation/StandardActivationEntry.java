package com.cyvevex.dp4mobile.common.models.activation;

/**
 * Form used to represent standard activation.
 */
public class StandardActivationEntry extends BaseActivation {

    /**
     * Set only in the constructor; there is no setter.
     */
    private StandardActivation activationData;

    /**
     * Holds a nested StandardActivation created here, so getActivationData never returns null on a
     * new instance.
     */
    public StandardActivationEntry() {
        // The fixed name handed to BaseActivation for this kind of activation.
        super("Standard Activation");
        activationData = new StandardActivation();
    }

    public StandardActivation getActivationData() {
        return activationData;
    }
}
