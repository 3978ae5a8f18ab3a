package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Dynamic;
import com.cyvevex.dp4mobile.common.models.config.form.Label;

/**
 * The primary token is stored as given. The secondary token is always built here from tokenV.
 */
public class TokenRequest implements Payload{

    private final String owner;

    private final Label primaryToken, secondaryToken;

    private final String hint;

    public TokenRequest( String owner, Label primaryToken, String hint, Dynamic style, String tokenV ){
        this.owner = owner;
        this.primaryToken = primaryToken;
        this.hint = hint;

        // style must not be null, because its style is copied onto the new secondary Label.
        secondaryToken = new Label( tokenV );
        secondaryToken.setStyle( style.getStyle() );
    }

    public Label getPrimaryToken(){
        return this.primaryToken;
    }
    public String getOwner(){
        return this.owner;
    }
    public Label getSecondaryToken(){
        return secondaryToken;
    }
    public String getHint(){
        return this.hint;
    }

}
