/*
 * Describes the activation step of a profile as a Form titled "Activation" that holds one untyped
 * items list plus a few flags and vector strings. Each typed getter walks items and builds a fresh
 * list of only the entries of one type, in list order. Callers therefore fill the list through
 * getItems() and read it back by type. The flags and strings are plain values kept by setters and
 * are never checked against items.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.help.HelpDialog;
import com.cyvevex.dp4mobile.common.models.config.help.OnlineHelp;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import java.util.ArrayList;
import java.util.List;

public class ActivationFlow extends Form {

    /**
     * A raw Object list, so unlike entry types can share one ordered list.
     */
    private List<Object> items = new ArrayList<>();
    private boolean useUserIdentifier = false;
    private boolean splitPasswordInput = false;
    private boolean replaceInstance = false;
    /**
     * Both vector strings stay null until set, and nothing here compares one with the other.
     */
    private String staticVector = null;
    private String staticVectorLegacy = null;
    private String activationIdForSecureChannelAction = null;

    public ActivationFlow(){
        super("Activation");
    }

    /**
     * Only the StandardActivationEntry items, in list order. Returns an empty list when there are none.
     */
    public List<StandardActivationEntry> getStandardActivations(){
        List<StandardActivationEntry> activationList = new ArrayList<>();
        // A null entry fails instanceof and is skipped, so nulls never appear in any typed list.
        for(Object item : items){
            if (item instanceof StandardActivationEntry){
                activationList.add( (StandardActivationEntry)item);
            }
        }
        return activationList;
    }

    public String getStaticVector(){
        return this.staticVector;
    }

    public String getStaticVectorLegacy(){
        return this.staticVectorLegacy;
    }

    /**
     * Builds the whole filtered list just to test it, so the cost grows with the size of items.
     */
    public boolean hasStandardActivations(){
        return !this.getStandardActivations().isEmpty();
    }

    public boolean isReplaceInstance(){
        return this.replaceInstance;
    }

    public boolean isSplitPasswordInput(){
        return this.splitPasswordInput;
    }

    public boolean isUseUserIdentifier(){
        return this.useUserIdentifier;
    }

    /**
     * The activation id that the profile's activationIdForSecureChannelAction gives.
     */
    public void setActivationIdForSecureChannelAction(String activationIdForSecureChannelAction){
        this.activationIdForSecureChannelAction = activationIdForSecureChannelAction;
    }

    public void setReplaceInstance(boolean replaceInstance){
        this.replaceInstance = replaceInstance;
    }

    public void setSplitPasswordInput(boolean splitPasswordInput){
        this.splitPasswordInput = splitPasswordInput;
    }

    public void setStaticVector(String staticVector){
        this.staticVector = staticVector;
    }

    public void setStaticVectorLegacy(String staticVectorLegacy){
        this.staticVectorLegacy = staticVectorLegacy;
    }

    public void setUseUserIdentifier(boolean useUserIdentifier){
        this.useUserIdentifier = useUserIdentifier;
    }

    public String getActivationIdForSecureChannelAction(){
        return this.activationIdForSecureChannelAction;
    }

    /**
     * Example: items [MultiDeviceActivation m, HelpDialog h] gives [m] here and also [m] from
     * getMultiDeviceActivations(), because MultiDeviceActivation extends BaseActivation; h shows
     * up only in getHelpDialogs().
     */
    public List<BaseActivation> getActivations(){
        List<BaseActivation> plainActivationList = new ArrayList<>();
        for (Object item : items){
            if (item instanceof BaseActivation){
                plainActivationList.add((BaseActivation) item);
            }
        }
        return plainActivationList;
    }

    /**
     * Returns the live list, not a copy, so entries added or removed through it change what every
     * typed getter returns afterwards.
     */
    public List<Object> getItems(){
        return this.items;
    }

    public List<MultiDeviceActivation> getMultiDeviceActivations(){
        List<MultiDeviceActivation> multiDeviceActivationList = new ArrayList<>();
        for(Object item : items){
            if (item instanceof MultiDeviceActivation){
                multiDeviceActivationList.add((MultiDeviceActivation)item);
            }
        }
        return multiDeviceActivationList;
    }

    public List<HelpDialog> getHelpDialogs(){
        List<HelpDialog> activationInputs = new ArrayList<>();
        for (Object item : items){
            if (item instanceof HelpDialog){
                activationInputs.add((HelpDialog)item);
            }
        }
        return  activationInputs;
    }

    public List<OnlineHelp> getOnlineHelps(){
        List<OnlineHelp> buttonList = new ArrayList<>();
        for (Object item : items){
            if (item instanceof OnlineHelp){
                buttonList.add((OnlineHelp) item);
            }
        }
        return buttonList;
    }

}
