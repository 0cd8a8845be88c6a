/*
 * Checks that the applet sends the sessionID parameter as a cookie when it reads the SVG file. A
 * local HTTP server answers with the test document only when a request carries Cookie:
 * JSESSIONID=s42 and with 403 otherwise, so the document loads only if the cookie reached the
 * request.
 */
package app;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import browser.AppletLauncher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SessionTest {

    /** Serves SVG to requests that carry the cookie JSESSIONID=s42, and 403 to all others. */
    static ServerSocket serve() throws Exception {
        // Port 0 takes any free port, read back through getLocalPort, and the socket is bound to
        // loopback only.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Requests are served one at a time until close; closing the server makes accept
            // throw, the catch swallows it, and the loop ends on isClosed.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    boolean session = false;
                    // Reads headers up to the blank line. The whole line must match, case ignored,
                    // so a Cookie line carrying further cookies would not count.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        session |= line.equalsIgnoreCase("Cookie: JSESSIONID=s42");
                    }
                    byte[] body = (session ? SVG : "").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // The response is HTTP/1.0 with a Content-Length, and the socket closes after
                    // each answer.
                    out.write(((session ? "HTTP/1.0 200 OK\r\nContent-Type: image/svg+xml" : "HTTP/1.0 403 Forbidden")
                               + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // The thread is a daemon, so a blocked accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void documentBehindALogInIsReadWithTheSessionCookie() throws Exception {
        try (ServerSocket server = serve()) {
            // The server's root is the code base, and every path gets the same answer, so the name
            // plan.svg does not matter.
            String codeBase = "codebase=http://127.0.0.1:" + server.getLocalPort() + "/";
            AppletLauncher browser = launch(codeBase, "svgFile=plan.svg", "sessionID=s42");
            assertNotNull(browser.applet.getSVGDocument().getElementById("box"));
            browser.close();
        }
    }
}
