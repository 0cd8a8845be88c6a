/*
 * Drives an applet-hosted viewer with synthetic mouse, wheel and key events, then checks the
 * rendering transform and the cursor that each gesture produces. All tests share one launcher,
 * started once for the class. Before each test, reset restores the view's transform and stores it
 * in before. Assertions compare the new transform with before, often through where the pressed
 * point has moved to. Tests that need other parameters or a key map file start their own launcher
 * and close it when done.
 */
package app.swing;

import static app.ViewerFixture.*;
import static java.awt.event.InputEvent.*;
import static org.junit.Assert.*;

import browser.AppletLauncher;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyMapTest {
    static AppletLauncher browser;
    static JSVGViewer viewer;
    static JSVGViewCanvas view;
    static JSVGViewCanvas thumbnail;
    /**
     * Baseline transform, taken after the reset that runs before each test; calling reset inside a
     * test takes a new baseline for the next gesture.
     */
    AffineTransform before;

    @BeforeClass
    public static void start() throws Exception {
        // codebase is an attribute of the applet tag and svgFile is an applet parameter, as
        // AppletLauncher splits its NAME=VALUE arguments.
        browser = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg");
        viewer = browser.applet.getViewer();
        view = viewer.getViewCanvas();
        thumbnail = viewer.thumbnail.getThumbnailCanvas();
    }

    @AfterClass
    public static void stop() {
        browser.close();
    }

    @Before
    public void reset() throws Exception {
        // The reset runs on the event thread, and the view is settled before the transform is
        // read, so before holds the finished result.
        EventQueue.invokeAndWait(view::resetRenderingTransform);
        settle(view);
        before = view.getRenderingTransform();
    }

    /**
     * Each coordinate may be off by up to one pixel.
     */
    static void assertAt(double x, double y, Point2D p) {
        assertEquals(x, p.getX(), 1.0);
        assertEquals(y, p.getY(), 1.0);
    }

    /**
     * One unit-scroll event at (20, 20) with 3 units per notch; a negative rotation turns the
     * wheel away from the user.
     */
    static void wheel(JSVGViewCanvas c, int rotation) throws Exception {
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL,
            System.currentTimeMillis(), 0, 20, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
        // The main view is settled even when c is the thumbnail, because wheel turns on the
        // thumbnail zoom the main view.
        settle(view);
    }

    static void key(JSVGViewCanvas c, int id, int modifiers) throws Exception {
        // The key is always VK_CONTROL; only the modifiers show whether Ctrl is held:
        // CTRL_DOWN_MASK on press, 0 on release.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(),
            modifiers, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    public void dragPans() throws Exception {
        drag(view, 0, 100, 100, 160, 130);
        // A plain drag by (60, 30) moves the pressed point (100, 100) to (160, 130).
        assertAt(160, 130, moved(before, view.getRenderingTransform(), 100, 100));
    }

    @Test
    public void ctrlClickZoomsInBy2AboutThePointAndCtrlDragZoomsToTheRectangle() throws Exception {
        // A Ctrl drag of zero length counts as a click: scale doubles and the pressed point stays
        // where it was.
        drag(view, CTRL_DOWN_MASK, 100, 100, 100, 100);
        assertEquals(2 * before.getScaleX(), view.getRenderingTransform().getScaleX(), 1e-6);
        assertAt(100, 100, moved(before, view.getRenderingTransform(), 100, 100));

        reset();
        drag(view, CTRL_DOWN_MASK, 100, 100, 300, 250);
        // The rectangle from (100, 100) to (300, 250) is 200 wide, so scale grows by view width /
        // 200 (by 4 for a view 800 wide), and its top-left corner moves to the origin.
        assertEquals(before.getScaleX() * view.getWidth() / 200, view.getRenderingTransform().getScaleX(), 1e-6);
        assertAt(0, 0, moved(before, view.getRenderingTransform(), 100, 100));

        // mostly down: the rectangle takes the view's aspect
        reset();
        drag(view, CTRL_DOWN_MASK, 100, 100, 105, 250);
        // Only 5 wide but 150 tall, so the top-left corner still has to end up at the origin.
        assertAt(0, 0, moved(before, view.getRenderingTransform(), 100, 100));
    }

    @Test
    public void shiftDragZoomsToTheRectangleAndShiftClickDoesNothing() throws Exception {
        // shorter than the 15 pixels a Ctrl drag needs; the rectangle keeps the view's aspect
        drag(view, SHIFT_DOWN_MASK, 100, 100, 112, 109);
        // The rectangle is 12 by 9, so scale grows by view width / 12; for a view 600 wide that is
        // 50.
        assertEquals(before.getScaleX() * view.getWidth() / 12, view.getRenderingTransform().getScaleX(), 1e-6);

        reset();
        drag(view, SHIFT_DOWN_MASK, 100, 100, 100, 100);
        // A Shift click leaves the transform equal to the baseline.
        assertEquals(before, view.getRenderingTransform());
    }

    @Test
    public void altDragUpZoomsIn() throws Exception {
        // Dragging 60 pixels up with Alt multiplies scale by 1.1 and keeps the point (200, 200)
        // fixed.
        drag(view, ALT_DOWN_MASK, 200, 200, 200, 140);
        assertEquals(1.1 * before.getScaleX(), view.getRenderingTransform().getScaleX(), 1e-6);
        assertAt(200, 200, moved(before, view.getRenderingTransform(), 200, 200));
    }

    @Test
    public void altDragDownOnTheThumbnailZoomsOut() throws Exception {
        // On the thumbnail, dragging 100 pixels down with Alt halves the main view's scale.
        drag(thumbnail, ALT_DOWN_MASK, 70, 0, 70, 100);
        assertEquals(before.getScaleX() / 2, view.getRenderingTransform().getScaleX(), 1e-6);
    }

    @Test
    public void ctrlShiftDragRotates() throws Exception {
        drag(view, CTRL_DOWN_MASK | SHIFT_DOWN_MASK, 600, 300, 400, 100);
        // Rotation shows as shearY at least 0.1 away from zero.
        assertNotEquals(0, view.getRenderingTransform().getShearY(), 0.1);
    }

    @Test
    public void middleClickCentresTheView() throws Exception {
        mouse(view, MouseEvent.MOUSE_PRESSED, 100, 80, BUTTON2_DOWN_MASK, MouseEvent.BUTTON2);
        // The release carries no button mask; the pressed point (100, 80) must then sit at the
        // view's centre, found by integer halving.
        mouse(view, MouseEvent.MOUSE_RELEASED, 100, 80, 0, MouseEvent.BUTTON2);
        settle(view);
        assertAt(view.getWidth() / 2, view.getHeight() / 2, moved(before, view.getRenderingTransform(), 100, 80));
    }

    @Test
    public void wheelZoomsInAwayFromTheUserAndOutTowards() throws Exception {
        // One notch away multiplies scale by WHEEL_ZOOM_STEP. Two notches back then give step ×
        // before / step², which is before / step.
        wheel(view, -1);
        assertEquals(JSVGViewCanvas.WHEEL_ZOOM_STEP * before.getScaleX(), view.getRenderingTransform().getScaleX(), 1e-6);
        wheel(view, 2);
        assertEquals(before.getScaleX() / JSVGViewCanvas.WHEEL_ZOOM_STEP, view.getRenderingTransform().getScaleX(), 1e-6);
    }

    @Test
    public void ctrlClickAndWheelOnTheThumbnailZoomTheView() throws Exception {
        // A Ctrl click on the thumbnail doubles the scale of the main view, not of the thumbnail.
        drag(thumbnail, CTRL_DOWN_MASK, 40, 30, 40, 30);
        assertEquals(2 * before.getScaleX(), view.getRenderingTransform().getScaleX(), 1e-6);

        reset();
        wheel(thumbnail, -1);
        assertEquals(JSVGViewCanvas.WHEEL_ZOOM_STEP * before.getScaleX(), view.getRenderingTransform().getScaleX(), 1e-6);
    }

    @Test
    public void holdingCtrlShowsTheMagnifierAndReleasingItTheHand() throws Exception {
        key(view, KeyEvent.KEY_PRESSED, CTRL_DOWN_MASK);
        // While Ctrl is held, the view shows the cursor at [1][1] of the viewer's cursor table.
        assertSame(viewer.cursorManager.viewCursorTable[1][1], view.getCursor());
        key(view, KeyEvent.KEY_RELEASED, 0);
        assertEquals(Cursor.HAND_CURSOR, view.getCursor().getType());
    }

    @Test
    public void aCursorFileInTheKeyMapIsShownForItsMapping() throws Exception {
        File codeBase = codeBase();
        // A blank 32×32 PNG and a key map that names it as a cursor are written to the code base
        // before the second launcher starts and reads them.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", new File(codeBase, "glass.png"));
        Files.writeString(new File(codeBase, "keymap.xml").toPath(), "<keymap><viewer>"
            + "<cursor name='MAGNIFIER_CURSOR' file='glass.png'/>"
            + "<interactor type='zoom' modifiers='CTRL+BUTTON1' scale='2' cursor='MAGNIFIER_CURSOR'/>"
            + "</viewer><thumbnail/></keymap>");
        AppletLauncher other = launch("codebase=" + codeBase.toURI(), "svgFile=test.svg");
        JSVGViewCanvas canvas = other.applet.getViewer().getViewCanvas();
        key(canvas, KeyEvent.KEY_PRESSED, CTRL_DOWN_MASK);
        assertEquals(Cursor.CUSTOM_CURSOR, canvas.getCursor().getType());
        // The custom cursor takes its name from the key map's cursor element.
        assertEquals("MAGNIFIER_CURSOR", canvas.getCursor().getName());
        other.close();
    }

    @Test
    public void withoutThumbnailARightPressOpensTheMenuOfTheSaveAndPrintItems() throws Exception {
        // ShowThumbnail=false makes the viewer build no thumbnail, so thumbnail is null.
        AppletLauncher other = launch("codebase=" + codeBase().toURI(), "svgFile=test.svg", "ShowThumbnail=false");
        JSVGViewer plain = other.applet.getViewer();
        assertNull(plain.thumbnail);
        mouse(plain.getViewCanvas(), MouseEvent.MOUSE_PRESSED, 200, 200, BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        // The menu may appear after the press returns, so the test waits for it before counting
        // its 4 items.
        await(() -> plain.getDocker().isVisible());
        assertEquals(4, plain.getDocker().getComponentCount());
        other.close();
    }
}
