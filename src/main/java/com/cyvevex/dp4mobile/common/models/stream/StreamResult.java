/*
 * Bundles a status code, an input stream and a content length, all fixed at construction. The
 * stream is handed out as is, and nothing here reads or closes it.
 */
package com.cyvevex.dp4mobile.common.models.stream;

import java.io.InputStream;

public class StreamResult {
    private int contentLength;
    private int statusCode;
    private InputStream stream;

    public StreamResult(int statusCode, InputStream stream, int contentLength) {
        this.statusCode = statusCode;
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public InputStream getStream() {
        return this.stream;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
