package com.galrerio.http;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

// A source that a download reads from: opened at an offset, then read as a stream
public interface DataSource {

    String getFileName(Uri uri) throws IOException;

    /**
     * Reading starts at offset; what the returned int means is left to each implementation.
     */
    int open(Uri uri, long offset) throws IOException;

    long getContentLength();

    InputStream getInputStream() throws IOException;

    void close();

    DataSource copy();
}
