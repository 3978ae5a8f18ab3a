package com.cyvevex.dp4mobile.common.models.config.request;

/**
 * A request of the profile (its URL element): url holds the address that the URL's value gives,
 * body the parameters built from its children (sent as the POST body), and contentType how they
 * are sent: 0 form, 1 XML, 2 JSON.
 */
public class HttpRequest {
    private String method = "GET";
    private String body;
    private String url;
    private int contentType;

    public HttpRequest() {
        setContentType(0);
    }

    /**
     * Field-by-field copy; all fields are immutable strings or an int, so the copy shares no
     * mutable state with this request.
     */
    public HttpRequest copy() {
        HttpRequest copy = new HttpRequest();
        copy.method = method;
        copy.body = body;
        copy.url = url;
        copy.contentType = contentType;
        return copy;
    }
    public int getContentType() { return contentType; }
    public String getMethod() { return method; }
    public String getUrl() { return url; }
    public String getBody() { return body; }
    public void setContentType(int contentType) { this.contentType = contentType; }
    /**
     * Sets the content type to 1 (XML) whatever the argument, so it overwrites any value set
     * earlier through setContentType.
     */
    public void setXmlContentType(boolean xml) {
        // The flag is ignored; the value is always set to 1
        this.contentType = 1;
    }
    public void setMethod(String method) { this.method = method; }
    public void setUrl(String url) { this.url = url; }
    public void setBody(String body) { this.body = body; }
}
