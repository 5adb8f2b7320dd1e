// Stand-in for the servers the app talks to (the barcode SOAP service and Sina's Weibo API),
// which cannot be had here: one JDK HttpServer on loopback serving both, started by the tests or
// by hand (see README).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StandIns {

    /** Starts both stand-ins on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BarcodeServer.mount(server, base);
        SinaServer.mount(server, base);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        int port = server.getAddress().getPort();
        System.out.println("stand-ins on 127.0.0.1:" + port + ": -Dbarcode.service.url=http://127.0.0.1:" + port
                + BarcodeServer.PATH + " -Dweibo.base.url=http://127.0.0.1:" + port + "/");
    }
}
