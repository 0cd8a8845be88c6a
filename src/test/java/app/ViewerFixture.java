package app;

import static org.junit.Assert.fail;

import app.swing.JSVGViewCanvas;
import app.swing.JSVGViewer;
import browser.AppletLauncher;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.apache.batik.bridge.NoRepaintRunnable;

/**
 * Starts the applet as the browser stand-in does, and sends input to its canvases.
 */
public class ViewerFixture {
    static {
        // each test process is a browser with a new, empty profile, not the user's; a restarted one is handed its own
        if (System.getProperty("browser.profile") == null) {
            try {
                System.setProperty("browser.profile", Files.createTempDirectory("profile").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** A document that fills the view blue; a click marks it with the applet's mainData and isThumbnail. */
    public static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='400' height='300' viewBox='0 0 400 300'>"
        + "<script type='text/ecmascript'>function mark(evt) {"
        + " evt.target.setAttribute('mark', applet.getMainData() + '/' + isThumbnail); }</script>"
        + "<rect id='box' width='400' height='300' fill='rgb(0,0,255)' onclick='mark(evt)'><title>Box tip</title></rect></svg>";

    /** A new code base folder that holds SVG as test.svg. */
    public static File codeBase() throws Exception {
        File dir = Files.createTempDirectory("codebase").toFile();
        Files.writeString(new File(dir, "test.svg").toPath(), SVG);
        return dir;
    }

    /** Starts the applet and waits until its view, and its thumbnail if any, have rendered. */
    public static AppletLauncher launch(String... args) throws Exception {
        AppletLauncher browser = new AppletLauncher(args);
        JSVGViewer viewer = browser.applet.getViewer();
        await(() -> viewer.getDocker() != null && (!viewer.hasThumbnail() || thumbnailShown(viewer)));
        settle(viewer.getViewCanvas());
        return browser;
    }

    public static boolean thumbnailShown(JSVGViewer viewer) {
        return viewer.thumbnail != null && viewer.thumbnail.getThumbnailCanvas().getUpdateManager() != null
            && !viewer.thumbnail.dragPanel.title.getText().isEmpty();
    }

    /** Waits, up to 20 seconds, until the condition holds on the event thread. */
    public static void await(BooleanSupplier condition) throws Exception {
        AtomicBoolean holds = new AtomicBoolean();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            EventQueue.invokeAndWait(() -> holds.set(condition.getAsBoolean()));
            if (holds.get()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits until the canvas has run its scripts and rendered what it was asked to, so it takes input again. */
    public static void settle(JSVGViewCanvas canvas) throws Exception {
        EventQueue.invokeAndWait(() -> { });
        // runs after what is queued and its repaint; being no repaint itself, it defers none
        NoRepaintRunnable marker = () -> { };
        canvas.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(marker);
        EventQueue.invokeAndWait(() -> { });
    }

    /** Dispatches a mouse event; modifiers are the extended (_DOWN_MASK) ones. */
    public static void mouse(Component c, int id, int x, int y, int modifiers, int button) throws Exception {
        EventQueue.invokeAndWait(() -> c.dispatchEvent(
            new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
    }

    /** Presses button 1 at (x1, y1) with the keys held, drags to (x2, y2), releases, and lets the canvas render. */
    public static void drag(JSVGViewCanvas c, int keys, int x1, int y1, int x2, int y2) throws Exception {
        int held = keys | InputEvent.BUTTON1_DOWN_MASK;
        mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, held, MouseEvent.BUTTON1);
        mouse(c, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, held, MouseEvent.NOBUTTON);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, held, MouseEvent.NOBUTTON);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, keys, MouseEvent.BUTTON1);
        settle(c.viewCanvas);
    }

    /** Where the point that was at (x, y) before the transform changed is now. */
    public static Point2D moved(AffineTransform before, AffineTransform after, double x, double y) throws Exception {
        return after.transform(before.inverseTransform(new Point2D.Double(x, y), null), null);
    }
}
