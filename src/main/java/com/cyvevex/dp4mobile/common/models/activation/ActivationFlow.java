package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.help.HelpDialog;
import com.cyvevex.dp4mobile.common.models.config.help.OnlineHelp;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import java.util.ArrayList;
import java.util.List;

/**
 * items holds mixed activation and help objects. Each typed getter filters it by runtime type and
 * returns a new list on each call.
 */
public class ActivationFlow extends Form {

    private List<Object> items = new ArrayList<>();
    private boolean completed = false;
    private boolean cancelable = false;
    private boolean required = false;
    private String summary = null;
    private String subtitle = null;
    private String title3 = null;

    public ActivationFlow(){
        super("Activation");
    }

    /**
     * Only the StandardActivationEntry items, in list order. Returns an empty list when there are none.
     */
    public List<StandardActivationEntry> getStandardActivations(){
        List<StandardActivationEntry> activationList = new ArrayList<>();
        for(Object item : items){
            if (item instanceof StandardActivationEntry){
                activationList.add( (StandardActivationEntry)item);
            }
        }
        return activationList;
    }

    public String getSummary(){
        return this.summary;
    }

    public String getSubtitle(){
        return this.subtitle;
    }

    /**
     * Builds the full filtered list just to test whether it is empty.
     */
    public boolean hasStandardActivations(){
        return !this.getStandardActivations().isEmpty();
    }

    public boolean isRequired(){
        return this.required;
    }

    public boolean isCancelable(){
        return this.cancelable;
    }

    public boolean isCompleted(){
        return this.completed;
    }

    /**
     * Stores title3, not the title Form got in the constructor.
     */
    public void setTitle(String title){
        this.title3 = title;
    }

    public void setRequired(boolean required){
        this.required = required;
    }

    public void setCancelable(boolean cancelable){
        this.cancelable = cancelable;
    }

    public void setSummary(String summary){
        this.summary = summary;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    public void setCompleted(boolean completed){
        this.completed = completed;
    }

    public String getTitle3(){
        return this.title3;
    }

    /**
     * MultiDeviceActivation extends BaseActivation, so those entries appear here as well as in
     * getMultiDeviceActivations().
     */
    public List<BaseActivation> getPlainActivations(){
        List<BaseActivation> plainActivationList = new ArrayList<>();
        for (Object item : items){
            if (item instanceof BaseActivation){
                plainActivationList.add((BaseActivation) item);
            }
        }
        return plainActivationList;
    }

    /**
     * The live list; this is how entries are added or removed.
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

    public List<HelpDialog> getActivationInputs(){
        List<HelpDialog> activationInputs = new ArrayList<>();
        for (Object item : items){
            if (item instanceof HelpDialog){
                activationInputs.add((HelpDialog)item);
            }
        }
        return  activationInputs;
    }

    public List<OnlineHelp> getActivationButtons(){
        List<OnlineHelp> buttonList = new ArrayList<>();
        for (Object item : items){
            if (item instanceof OnlineHelp){
                buttonList.add((OnlineHelp) item);
            }
        }
        return buttonList;
    }

}
