/*
 * Opens JSVGApp2 windows on a test SVG file and checks two things: the thumbnail's right-click
 * docking menu moves the thumbnail, and the chosen docking state is written to a local file that a
 * newly opened window reads back. open builds a window and waits until the view and thumbnail
 * canvases are ready. choose opens the menu and clicks one item on the event thread. The state
 * file is deleted before the test and after every test, so no run starts from state left behind by
 * another.
 */
package app.swing;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

public class JSVGApp2Test {
    /** The local file the viewer keeps the thumbnail state in when there is no applet. */
    static final File STATE = new File("c:\\temp\\cookie.txt");

    @After
    public void removeState() {
        STATE.delete();
    }

    /**
     * The window goes into a one-element array so the caller can later dispose the frame that open
     * created; the viewer is taken as the content pane's first component.
     */
    static JSVGViewer open(JSVGApp2[] window, String uri) throws Exception {
        window[0] = new JSVGApp2(uri);
        JSVGViewer viewer = (JSVGViewer)window[0].getContentPane().getComponent(0);
        // thumbnail is tested for null before its canvas is used, because the thumbnail can still
        // be missing while the view canvas is ready.
        await(() -> viewer.getViewCanvas().getUpdateManager() != null && viewer.thumbnail != null
            && viewer.thumbnail.getThumbnailCanvas().getUpdateManager() != null);
        settle(viewer.getViewCanvas());
        return viewer;
    }

    static void choose(JSVGViewer viewer, int state) throws Exception {
        // A right press at (300, 300) must make the docker visible before a menu item can be
        // clicked.
        mouse(viewer.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 300, 300, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        assertTrue(viewer.getDocker().isVisible());
        // Auto-Hide, Hidden, Floating, Docked
        EventQueue.invokeAndWait(() -> ((JMenuItem)((JMenu)viewer.getDocker().getComponent(0)).getMenuComponent(state)).doClick());
    }

    @Test
    public void opensTheFileWithThumbnailMenuAndStateFile() throws Exception {
        STATE.delete();
        String uri = new File(codeBase(), "test.svg").toURI().toString();
        JSVGApp2[] window = new JSVGApp2[1];
        JSVGViewer viewer = open(window, uri);
        assertNotNull(viewer.getViewCanvas().getSVGDocument().getElementById("box"));
        mouse(viewer.getViewCanvas(), MouseEvent.MOUSE_MOVED, 200, 200, 0, MouseEvent.NOBUTTON);

        // The x taken before any choice is the position that Docked must bring back.
        int docked = viewer.thumbnail.getX();
        choose(viewer, 2);
        // Floating (item 2) leaves the whole thumbnail to the left of the docking icon.
        assertTrue(viewer.thumbnail.getX() + viewer.thumbnail.getWidth() < viewer.dockingIcon.getX());
        choose(viewer, 3);
        assertEquals(docked, viewer.thumbnail.getX());
        // Docking writes "Docked!", then the x, then "X" at the start of the state file.
        assertTrue(Files.readString(STATE.toPath()).startsWith("Docked!" + docked + "X"));
        // The window is left Floating before it closes, so the second window can only show
        // Floating by reading it from the file.
        choose(viewer, 2);
        EventQueue.invokeAndWait(window[0]::dispose);

        JSVGViewer next = open(window, uri);
        assertEquals("Floating", next.getDocker().getState());
        assertTrue(next.thumbnail.isVisible());
        EventQueue.invokeAndWait(window[0]::dispose);
    }
}
