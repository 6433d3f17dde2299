// Stand-in for the Autobahn Android websocket library (de.tavendo.autobahn): callbacks with no-op defaults.
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
