/*
 * Exercises the applet, mostly through one launched instance shared by the class. The tests cover
 * rendering and thumbnail placement, page scripts changing the document, document scripts calling
 * the applet, the transform reset, tool tips, the localized menu, stop and start, setting the
 * document again and calls out to the page. Tests that change shared state put it back (blue fill,
 * mainData 'data', hidden menu), because later tests read the same centre pixel and values. Tests
 * that need a fresh lifecycle launch and close their own instance.
 */
package app;

import static app.ViewerFixture.*;
import static org.junit.Assert.*;

import app.swing.JSVGThumbnail;
import app.swing.JSVGViewCanvas;
import app.swing.JSVGViewer;
import browser.AppletLauncher;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.batik.script.Interpreter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class SVGViewerAppletTest {
    static AppletLauncher browser;
    static JSVGViewer viewer;
    static JSVGViewCanvas view;

    @BeforeClass
    public static void start() throws Exception {
        // The document's mark function reads mainData 'data' through applet.getMainData, and
        // documentName must return the title 'Plan 7'.
        browser = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg", "mainData=data", "title=Plan 7");
        viewer = browser.applet.getViewer();
        view = viewer.getViewCanvas();
    }

    @AfterClass
    public static void stop() {
        browser.close();
    }

    /**
     * Reads the centre of the canvas's off-screen image with alpha masked off, so the test sees
     * what was last rendered.
     */
    static int pixel(JSVGViewCanvas canvas) {
        return canvas.getOffScreen().getRGB(canvas.getWidth() / 2, canvas.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void showsTheFileBesideTheCodeBaseWithItsThumbnailTopRight() throws Exception {
        assertEquals(0x0000FF, pixel(view));
        assertEquals(0x0000FF, pixel(viewer.thumbnail.getThumbnailCanvas()));
        assertTrue(viewer.thumbnail.isVisible());
        // Top right: the thumbnail's right edge ends one pixel less than the border size short of
        // the viewer's right edge, and its top is the border size down.
        assertEquals(viewer.getWidth() - JSVGViewer.VIEWCANVAS_BORDER_SIZE + 1,
                     viewer.thumbnail.getX() + viewer.thumbnail.getWidth());
        assertEquals(JSVGViewer.VIEWCANVAS_BORDER_SIZE, viewer.thumbnail.getY());
        assertEquals(ResourceBundle.getBundle("UIStrings").getString("ThumbTitle"),
                     viewer.thumbnail.dragPanel.title.getText());
    }

    @Test
    public void executeScriptChangesTheShownDocument() throws Exception {
        // The script runs later, so the test first waits for the attribute in the document, then
        // settles for the repaint before reading the pixel.
        browser.applet.executeScript("document.getElementById('box').setAttribute('fill', 'rgb(255,0,0)')");
        await(() -> "rgb(255,0,0)".equals(
            browser.applet.getSVGDocument().getElementById("box").getAttribute("fill")));
        settle(view);
        assertEquals(0xFF0000, pixel(view));
        // Restores the blue fill and settles, so later pixel checks still see blue.
        browser.applet.executeScript("document.getElementById('box').setAttribute('fill', 'rgb(0,0,255)')");
        settle(view);
    }

    @Test
    public void executeScriptRunsEachScriptThePageQueuesBeforeTheFirstRuns() throws Exception {
        // A runnable blocks the canvas's update queue on the latch, so both scripts are queued
        // before either runs.
        CountDownLatch busy = new CountDownLatch(1);
        view.getUpdateManager().getUpdateRunnableQueue().invokeLater(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        browser.applet.executeScript("applet.setMainData('a')");
        browser.applet.executeScript("applet.setMainData(applet.getMainData() + 'b')");
        // Releasing the latch must give 'ab', which shows each script ran once, in order, and the
        // second saw the first's result.
        busy.countDown();
        settle(view);
        assertEquals("ab", browser.applet.getMainData());
        // Puts mainData back for the document script test.
        browser.applet.setMainData("data");
    }

    @Test
    public void documentScriptsReachTheAppletAndKnowWhereTheyRun() throws Exception {
        // A click at (50, 50) hits the rect's onclick, so mark writes mainData/isThumbnail;
        // 'data/false' is what the view canvas must report.
        mouse(view, MouseEvent.MOUSE_CLICKED, 50, 50, 0, MouseEvent.BUTTON1);
        Element box = browser.applet.getSVGDocument().getElementById("box");
        await(() -> "data/false".equals(box.getAttribute("mark")));

        JSVGViewCanvas thumbnail = viewer.thumbnail.getThumbnailCanvas();
        // Instead of a click, mark is evaluated in the thumbnail's own interpreter on its update
        // queue, where Batik runs document changes. 'data/true' shows the thumbnail's scripts see
        // the same applet and isThumbnail true.
        Interpreter interpreter = thumbnail.getBridgeContext().getInterpreter("text/ecmascript");
        thumbnail.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(
            () -> interpreter.evaluate("mark({target: document.getElementById('box')})"));
        assertEquals("data/true", thumbnail.getSVGDocument().getElementById("box").getAttribute("mark"));
    }

    @Test
    public void resetDigramTransformUndoesPanAndZoom() throws Exception {
        AffineTransform first = view.getRenderingTransform();
        // A plain drag and an Alt drag change the rendering transform through whatever interactors
        // the key map binds to them.
        drag(view, 0, 100, 100, 160, 130);
        drag(view, InputEvent.ALT_DOWN_MASK, 100, 100, 100, 40);
        assertNotEquals(first, view.getRenderingTransform());
        browser.applet.resetDigramTransform();
        settle(view);
        assertEquals(first, view.getRenderingTransform());
    }

    @Test
    public void hoveringAnElementShowsItsTitleAsTooltip() throws Exception {
        // An enter and then a move over the rect, whose title is 'Box tip', must make that text
        // the canvas's tool tip; the wait allows for it arriving later on the event thread.
        mouse(view, MouseEvent.MOUSE_ENTERED, 60, 60, 0, MouseEvent.NOBUTTON);
        mouse(view, MouseEvent.MOUSE_MOVED, 61, 61, 0, MouseEvent.NOBUTTON);
        await(() -> view.getToolTipText() != null && view.getToolTipText().contains("Box tip"));
    }

    @Test
    public void rightClickMenuAndThumbnailTitleAreLocalized() throws Exception {
        ResourceBundle strings = ResourceBundle.getBundle("UIStrings");
        // After a right press, component 0 of the menu is the thumbnail state submenu, with items
        // in the order AutoHide, Hidden, Floating, Docked; components 4 and 5 are the PNG and
        // print entries.
        mouse(view, MouseEvent.MOUSE_PRESSED, 200, 200, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        await(() -> viewer.getDocker().isVisible());
        JMenu menu = (JMenu)viewer.getDocker().getComponent(0);
        assertEquals(strings.getString("ThumbTitleMenu"), menu.getText());
        String[] items = {"AutoHide", "Hidden", "Floating", "Docked"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(strings.getString(items[i]), menu.getItem(i).getText());
        }
        assertEquals(strings.getString("SavePNG"), ((JMenuItem)viewer.getDocker().getComponent(4)).getText());
        assertEquals(strings.getString("Print"), ((JMenuItem)viewer.getDocker().getComponent(5)).getText());
        assertEquals(strings.getString("ThumbTitle"), viewer.thumbnail.dragPanel.title.getText());
        // Hidden again, so later tests start without the menu showing.
        viewer.getDocker().setVisible(false);
    }

    @Test
    public void stopAndStartShowTheDocumentAgainWithItsLocalizedMenu() throws Exception {
        // A separate instance, so that stopping it leaves the shared one running; its menu is
        // built and hidden before the stop.
        AppletLauncher other = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg");
        JSVGViewCanvas first = other.applet.getViewer().getViewCanvas();
        mouse(first, MouseEvent.MOUSE_PRESSED, 200, 200, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        EventQueue.invokeAndWait(() -> other.applet.getViewer().getDocker().setVisible(false));
        // the user leaves the page and comes back
        other.applet.stop();
        other.applet.start();
        JSVGViewer again = other.applet.getViewer();
        await(() -> again.getDocker() != null && thumbnailShown(again));
        settle(again.getViewCanvas());
        assertEquals(0x0000FF, pixel(again.getViewCanvas()));
        mouse(again.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 200, 200, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        assertEquals(ResourceBundle.getBundle("UIStrings").getString("ThumbTitleMenu"),
                     ((JMenu)again.getDocker().getComponent(0)).getText());
        EventQueue.invokeAndWait(() -> again.getDocker().setVisible(false));
        other.close();
    }

    @Test
    public void settingTheDocumentAgainLeavesOneThumbnail() throws Exception {
        // Setting the same document again replaces the thumbnail object. The test waits for the
        // new one to show, then exactly one JSVGThumbnail child must remain.
        AppletLauncher other = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg");
        JSVGViewer shown = other.applet.getViewer();
        JSVGThumbnail first = shown.thumbnail;
        shown.setDocument(other.applet.getSVGDocument());
        await(() -> shown.thumbnail != first && thumbnailShown(shown));
        settle(shown.getViewCanvas());
        assertEquals(1, Arrays.stream(shown.getComponents()).filter(c -> c instanceof JSVGThumbnail).count());
        other.close();
    }

    @Test
    public void documentNameIsThePageTitle() {
        assertEquals("Plan 7", browser.applet.getDocumentName());
    }

    @Test
    public void executeMethodCallsThePageFunction() {
        // The page's refresh function is expected to print its call, here 'refresh(a, 2)', and
        // executeMethod returns null for it. The try/finally restores System.out even if the call
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertNull(browser.applet.executeMethod("refresh", new Object[] {"a", 2}));
        } finally {
            System.setOut(out);
        }
        assertEquals("refresh(a, 2)", printed.toString().trim());
    }
}
