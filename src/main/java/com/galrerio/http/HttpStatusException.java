package com.galrerio.http;

import java.io.IOException;

// Thrown when a server answers with a status the download can't go on from
public class HttpStatusException extends IOException {

    public HttpStatusException(int responseCode, String message) {
        // Message is the code, a space, then the text, e.g. "404 Not Found".
        super(responseCode + " " + message);
    }
}
