/*
 * Checks that the thumbnail's menu state and bounds survive a browser restart. The test floats the
 * thumbnail at a set place, checks the cookie this writes, then runs this class's main in a new
 * JVM with the same profile folder. That child launches the applet and prints one line about the
 * thumbnail. A second in-process launch then chooses Hidden, and a second restart must report it
 * hidden.
 */
package app;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import app.swing.JSVGViewer;
import browser.AppletLauncher;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import netscape.javascript.JSObject;

import org.junit.Test;

public class ThumbnailStateTest {

    /** Starts the browser again, as a new process with the same profile, and tells what the applet shows. */
    static String restart(String... args) throws Exception {
        // The child uses the same java binary, JVM options and class path. browser.profile is
        // passed so the child reads this test's stored state; its stderr goes to this process.
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Dbrowser.profile=" + System.getProperty("browser.profile"),
                               "-cp", System.getProperty("java.class.path"), ThumbnailStateTest.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child. Only
        // the last line counts, after anything printed earlier.
        String[] printed = new String(process.getInputStream().readAllBytes()).trim().split("\n");
        process.waitFor();
        return printed[printed.length - 1];
    }

    /** The restarted browser: prints the thumbnail's state, place, width and visibility, and quits. */
    public static void main(String[] args) throws Exception {
        // Prints e.g. 'Floating 100 120 <width> true'. System.exit ends the child whatever threads
        // the applet left running.
        JSVGViewer viewer = launch(args).applet.getViewer();
        Rectangle bounds = viewer.thumbnail.getBounds();
        System.out.println(viewer.getDocker().getState() + " " + bounds.x + " " + bounds.y + " " + bounds.width
                           + " " + viewer.thumbnail.isVisible());
        System.exit(0);
    }

    @Test
    public void menuStateIsKeptInTheCookieAfterTheBrowserRestarts() throws Exception {
        String codeBase = "codebase=" + codeBase().toURI();
        AppletLauncher first = launch(codeBase, "svgFile=test.svg");
        JSVGViewer viewer = first.applet.getViewer();
        // The location is set before Floating is chosen; the bounds check shows floating keeps it.
        EventQueue.invokeAndWait(() -> viewer.thumbnail.setLocation(100, 120));
        mouse(viewer.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 300, 300, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        JMenu states = (JMenu)viewer.getDocker().getComponent(0);
        // Auto-Hide, Hidden, Floating, Docked
        EventQueue.invokeAndWait(() -> ((JMenuItem)states.getMenuComponent(2)).doClick());
        Rectangle bounds = viewer.thumbnail.getBounds();
        assertEquals(new Rectangle(100, 120, bounds.width, bounds.height), bounds);
        JSObject document = (JSObject)JSObject.getWindow(first.applet).getMember("document");
        // The cookie holds the state, '!', then x, y, width and height joined by 'X', e.g.
        // Floating!100X120X<width>X<height>.
        assertEquals("THUMBNAIL_STATE=Floating!100X120X" + bounds.width + "X" + bounds.height,
                     document.getMember("cookie"));
        first.close();

        // a new process has none of this one's memory: the state comes from the profile's file;
        // the height is derived again from the width
        assertEquals("Floating 100 120 " + bounds.width + " true", restart(codeBase, "svgFile=test.svg"));

        // A launch in this same process also reads Floating; item 1 of the state submenu is
        // Hidden, and choosing it hides the thumbnail.
        AppletLauncher second = launch(codeBase, "svgFile=test.svg");
        JSVGViewer next = second.applet.getViewer();
        assertEquals("Floating", next.getDocker().getState());
        mouse(next.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 300, 300, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        EventQueue.invokeAndWait(() -> ((JMenuItem)((JMenu)next.getDocker().getComponent(0)).getMenuComponent(1)).doClick());
        assertFalse(next.thumbnail.isVisible());
        second.close();

        // For Hidden, only the state and the visibility false are checked, not the bounds.
        String hidden = restart(codeBase, "svgFile=test.svg");
        assertTrue(hidden, hidden.startsWith("Hidden ") && hidden.endsWith(" false"));
    }
}
