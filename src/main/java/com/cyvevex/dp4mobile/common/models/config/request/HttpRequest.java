package com.cyvevex.dp4mobile.common.models.config.request;

public class HttpRequest {
    private String method = "GET";
    private String body;
    private String url;
    private int timeout;

    public HttpRequest() {
        setTimeout(0);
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
        copy.timeout = timeout;
        return copy;
    }
    public int getTimeout() { return timeout; }
    public String getMethod() { return method; }
    public String getUrl() { return url; }
    public String getBody() { return body; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    /**
     * Sets the timeout to 1 whatever the argument, so it overwrites any value set earlier through
     * setTimeout.
     */
    public void enableRetry(boolean enable) {
        // The flag is ignored; the value is always set to 1
        this.timeout = 1;
    }
    public void setMethod(String method) { this.method = method; }
    public void setUrl(String url) { this.url = url; }
    public void setBody(String body) { this.body = body; }
}
