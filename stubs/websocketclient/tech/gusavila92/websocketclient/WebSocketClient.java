/*
 * Stand-in for the WebSocket client library of this package, which no registry serves: the members
 * that the activities call, carried by OkHttp's WebSocket. Callbacks come on OkHttp's threads.
 */
package tech.gusavila92.websocketclient;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public abstract class WebSocketClient {

    private final URI uri;
    private int connectTimeout;
    private int readTimeout;
    private WebSocket webSocket;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    /**
     * This stub never calls onPingReceived or onPongReceived, because OkHttp answers pings itself
     * and gives its listener no ping or pong events, unlike the library, which reports received
     * ping and pong frames through these callbacks.
     */
    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    public void connect() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
        webSocket = client.newWebSocket(new Request.Builder().url(uri.toString()).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                webSocket = socket;
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                onTextReceived(text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                onBinaryReceived(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, null);
                onCloseReceived();
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                onException(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public void send(String message) {
        webSocket.send(message);
    }

    public void close() {
        webSocket.close(1000, null);
    }
}
