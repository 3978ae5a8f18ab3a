package com.cyvevex.dp4mobile.common.models.stream;

import java.io.InputStream;

/**
 * Holds a stream with its status code and length; the caller owns and closes the stream.
 */
public class StreamResult {
    private int contentLength;
    private int statusCode;
    private InputStream stream;

    public StreamResult(int i, InputStream inputStream, int i2) {
        this.statusCode = i;
        this.stream = inputStream;
        this.contentLength = i2;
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
