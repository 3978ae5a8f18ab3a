/*
 * A Form built by passing "Online Help" to Form's one-argument constructor, holding an HttpRequest
 * for the help content that is created at construction and reachable only through its getter.
 */
package com.cyvevex.dp4mobile.common.models.config.help;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class OnlineHelp extends Form {

    public OnlineHelp() {
        super("Online Help");
    }

    private HttpRequest helpContent = new HttpRequest();

    public HttpRequest getHelpContent() {
        return helpContent;
    }
}
