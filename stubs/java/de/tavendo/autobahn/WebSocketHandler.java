// Stand-in for the Autobahn Android websocket library (de.tavendo.autobahn): callbacks with no-op defaults.
package de.tavendo.autobahn;

public class WebSocketHandler {

    public static final int CLOSE_NORMAL = 1;
    public static final int CLOSE_CANNOT_CONNECT = 2;
    public static final int CLOSE_CONNECTION_LOST = 3;

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
