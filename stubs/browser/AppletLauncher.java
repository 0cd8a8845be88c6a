/*
 * Stand-in for the web browser and its Java plug-in, which host SVGViewerApplet on a page. No such
 * browser exists here; this does the browser's part and no more. Arguments NAME=VALUE are the
 * applet's <param>s; width, height, codebase and title are the applet tag's attributes and the
 * page's title (defaults: 800, 600, the working directory, "SVG Viewer"). The document base is the
 * code base. Closing the window stops and destroys the applet and exits.
 */
package browser;

import app.SVGViewerApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class AppletLauncher implements AppletStub, AppletContext {
    public final SVGViewerApplet applet = new SVGViewerApplet();
    public JFrame frame;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private final URL codeBase;

    public static void main(String[] args) throws Exception {
        final AppletLauncher browser = new AppletLauncher(args);
        browser.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // stop() waits for the event thread, so it runs on a thread of its own.
                new Thread(() -> {
                    browser.close();
                    System.exit(0);
                }).start();
            }
        });
    }

    /**
     * Shows the page with the applet, then calls init() and start() on this thread, as the
     * plug-in does on its applet thread.
     */
    public AppletLauncher(String... args) throws Exception {
        attributes.put("width", "800");
        attributes.put("height", "600");
        attributes.put("title", "SVG Viewer");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            String name = arg.substring(0, eq).toLowerCase();
            (attributes.containsKey(name) || name.equals("codebase") ? attributes : params)
                .put(name, arg.substring(eq + 1));
        }
        URL workingDirectory = new File(System.getProperty("user.dir")).toURI().toURL();
        codeBase = new URL(workingDirectory, attributes.getOrDefault("codebase", "."));
        ((JSObject)JSObject.getWindow(applet).getMember("document")).setMember("title", attributes.get("title"));
        applet.setStub(this);
        EventQueue.invokeAndWait(() -> {
            frame = new JFrame(attributes.get("title"));
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.getContentPane().setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
                                                                  Integer.parseInt(attributes.get("height"))));
            frame.getContentPane().add(applet);
            frame.pack();
            frame.setVisible(true);
        });
        applet.init();
        applet.start();
    }

    /**
     * Leaves the page: stop(), destroy(), and the window goes.
     */
    public void close() {
        applet.stop();
        applet.destroy();
        EventQueue.invokeLater(frame::dispose);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        try {
            return ImageIO.read(url);
        } catch (Exception e) {
            return null;
        }
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList((Applet)applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
