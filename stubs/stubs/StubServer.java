// Stand-in for the app's servers (sign-in, insurance, rules engine, uploads): one small HTTP
// server on this machine. Start it with the README's command; tests start it in-process on a free port.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StubServer {
    public final AuthStub auth = new AuthStub();
    public final InsuranceStub insurance = new InsuranceStub();
    public final RulesStub rules = new RulesStub();
    public final UploadStub uploads = new UploadStub();
    private final HttpServer server;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/", auth);
        server.createContext("/insurance/", insurance);
        server.createContext("/rules/", rules);
        server.createContext("/upload/", uploads);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** The base URL the app's server_url setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-in servers at " + stub.url());
    }
}
