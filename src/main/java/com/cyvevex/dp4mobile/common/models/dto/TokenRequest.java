package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Dynamic;
import com.cyvevex.dp4mobile.common.models.config.form.Label;

/**
 * A generated code: the caption is stored as given, the code's Label is always built here from the
 * code's text.
 */
public class TokenRequest implements Payload{

    private final String key;

    private final Label caption, code;

    private final String copiedText;

    public TokenRequest( String key, Label caption, String copiedText, Dynamic style, String codeText ){
        this.key = key;
        this.caption = caption;
        this.copiedText = copiedText;

        // style must not be null, because its style is copied onto the new code Label.
        code = new Label( codeText );
        code.setStyle( style.getStyle() );
    }

    public Label getCaption(){
        return this.caption;
    }
    public String getKey(){
        return this.key;
    }
    public Label getCode(){
        return code;
    }
    public String getCopiedText(){
        return this.copiedText;
    }

}
