/*
 * Builds a Form titled "Extra Activation Data" whose constructor registers five fields and two
 * errors through the inherited addField and addError, so each new instance starts with the same
 * entries.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class ExtraActivationData extends Form {

    public ExtraActivationData(){
        super("Extra Activation Data");

        this.addField("UserIdentifier", "User identifier", "Enter your user identifier.");
        // Password and CreatePassword share the same last text; only the key tells them apart.
        this.addField("Password","Local password","Create your DIGIPASS® local password.");
        this.addField("CreatePassword","Create local password","Create your DIGIPASS® local password.");
        this.addField("CreatePasswordConfirmation","Confirmation password","Enter your confirmation password.");
        this.addField("VerifyPassword","Local password","Enter your DIGIPASS® local password.");

        this.addError("ConfirmationPasswordIncorrect","The confirmation password does not match to the password.");
        this.addError("UserIdentifierEmpty","You must enter a user identifier.");
    }
}
