/*
 * Pairs a new LicenseActivation and InstanceActivation per object; as a BaseActivation it appears
 * in both getActivations() and getMultiDeviceActivations() of ActivationFlow.
 */
package com.cyvevex.dp4mobile.common.models.activation;

public class MultiDeviceActivation extends BaseActivation {

    private LicenseActivation licenseActivation = new LicenseActivation();
    private InstanceActivation instanceActivation= new InstanceActivation();

    public MultiDeviceActivation() {
        super("Multi Device Activation");
    }

    public InstanceActivation getInstanceActivation(){
        return instanceActivation;
    }

    public LicenseActivation getLicenseActivation(){
        return licenseActivation;
    }

}
