// Stand-in for the Autobahn Android websocket library (de.tavendo.autobahn): connect errors.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
