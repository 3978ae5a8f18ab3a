package com.cyvevex.dp4mobile.common.models.activation;

/**
 * label and placeholder stay null until set. The input is visible by default and has no other
 * flags.
 */
public class InputOptions {

    private String label;
    private String placeholder;
    private boolean multiline = false;
    private boolean secure = false;
    private boolean numeric = false;
    private boolean visible = true;


    public InputOptions(){

    }

    public String getLabel(){
        return this.label;
    }

    public String getPlaceholder(){
        return this.placeholder;
    }

    public boolean isVisible(){
        return this.visible;
    }

    public boolean isSecure(){
        return this.secure;
    }

    public boolean isMultiline(){
        return this.multiline;
    }

    public boolean isNumeric(){
        return this.numeric;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setSecure(boolean secured){
        this.secure = secured;
    }

    public void setPlaceholder(String placeholder){
        this.placeholder = placeholder;
    }

    public void setMultiline(boolean multiline){
        this.multiline = multiline;
    }

    public void setNumeric(boolean numeric){
        this.numeric = numeric;
    }
}
