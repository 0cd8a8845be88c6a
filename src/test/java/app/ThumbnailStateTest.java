package app;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import app.swing.JSVGViewer;
import browser.AppletLauncher;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import netscape.javascript.JSObject;

import org.junit.Test;

public class ThumbnailStateTest {

    @Test
    public void menuStateIsKeptInTheCookieForTheNextApplet() throws Exception {
        String codeBase = "codebase=" + codeBase().toURI();
        AppletLauncher first = launch(codeBase, "svgFile=test.svg");
        JSVGViewer viewer = first.applet.getViewer();
        EventQueue.invokeAndWait(() -> viewer.thumbnail.setLocation(100, 120));
        mouse(viewer.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 300, 300, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        JMenu states = (JMenu)viewer.getDocker().getComponent(0);
        // Auto-Hide, Hidden, Floating, Docked
        EventQueue.invokeAndWait(() -> ((JMenuItem)states.getMenuComponent(2)).doClick());
        Rectangle bounds = viewer.thumbnail.getBounds();
        assertEquals(new Rectangle(100, 120, bounds.width, bounds.height), bounds);
        JSObject document = (JSObject)JSObject.getWindow(first.applet).getMember("document");
        assertEquals("THUMBNAIL_STATE=Floating!100X120X" + bounds.width + "X" + bounds.height,
                     document.getMember("cookie"));
        first.close();

        AppletLauncher second = launch(codeBase, "svgFile=test.svg");
        JSVGViewer next = second.applet.getViewer();
        assertEquals("Floating", next.getDocker().getState());
        // the height is derived again from the width
        assertEquals(bounds.getLocation(), next.thumbnail.getLocation());
        assertEquals(bounds.width, next.thumbnail.getWidth());
        assertTrue(next.thumbnail.isVisible());
        mouse(next.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 300, 300, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        EventQueue.invokeAndWait(() -> ((JMenuItem)((JMenu)next.getDocker().getComponent(0)).getMenuComponent(1)).doClick());
        assertFalse(next.thumbnail.isVisible());
        second.close();

        AppletLauncher third = launch(codeBase, "svgFile=test.svg");
        assertEquals("Hidden", third.applet.getViewer().getDocker().getState());
        assertFalse(third.applet.getViewer().thumbnail.isVisible());
        third.close();
    }
}
