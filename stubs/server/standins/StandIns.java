/*
 * Starts the backend and trading-platform stand-ins on one loopback port, sharing one Store loaded
 * from an accounts JSON file (stubs/accounts.json by default), and prints where they listen.
 */
package standins;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StandIns {

    public final Store store;
    private final MockWebServer server = new MockWebServer();

    public StandIns(Store store) throws IOException {
        this.store = store;
        Backend backend = new Backend(store);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return request.getPath().startsWith("/websockets/")
                            ? new MockResponse().withWebSocketUpgrade(new Platform(store))
                            : backend.dispatch(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/v2.php?method=";
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/websockets/v3?app_id=1";
    }

    /** Points the app's Endpoints at these stand-ins (the settings that Endpoints reads). */
    public StandIns pointApp() {
        System.setProperty("endpoints.root", rootUrl());
        System.setProperty("endpoints.socket", socketUrl());
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = new StandIns(Store.load(Paths.get(args.length > 0 ? args[0] : "stubs/accounts.json")));
        System.out.println("Backend:  " + standIns.rootUrl());
        System.out.println("Platform: " + standIns.socketUrl());
        Thread.currentThread().join();
    }
}
