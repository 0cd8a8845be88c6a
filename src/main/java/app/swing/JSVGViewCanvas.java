package app.swing;

import app.swing.gvt.ActionInteractor;
import app.swing.gvt.AffineUtils;
import app.swing.gvt.DragZoomInteractor;
import app.swing.gvt.PanInteractor;
import app.swing.gvt.RotateInteractor;
import app.swing.gvt.ZoomActionInteractor;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.Interactor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SVG canvas of the viewer (viewCanvas is itself) or of its thumbnail (viewCanvas is the
 * viewer's). Its interactors and cursor mappings come from the key map: the viewer's canvas reads
 * the <viewer> part, the thumbnail's canvas the <thumbnail> part of the same file.
 */
public class JSVGViewCanvas extends JSVGCanvas {

    /** Zoom factor of one wheel notch. */
    public static final double WHEEL_ZOOM_STEP = 1.25;

    public JSVGViewCanvas viewCanvas = null;
    public JApplet applet = null;
    public final LocationListener locationListener = new LocationListener();

    protected JSVGCursorManager cursorManager = null;
    /** The parsed key map, kept on the view canvas for the thumbnail's canvas. */
    protected Document keyMap = null;

    /**
     * The view canvas.
     * @param uri The key map, resolved against the applet's code base when there is an applet.
     */
    public JSVGViewCanvas(JApplet applet, String uri, JSVGCursorManager cursorManager) {
        this.viewCanvas = this;
        this.applet = applet;
        this.cursorManager = cursorManager;
        keyMap = readKeyMap(applet, uri);
        getActionMap().put("Center", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // ActionInteractor packs the pressed point as x + (y << 16).
                AffineUtils.center((JSVGViewCanvas)e.getSource(), e.getID() & 0xFFFF, e.getID() >> 16);
            }
        });
        getActionMap().put("WheelZoom", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The id is the wheel rotation: negative, away from the user, zooms in.
                AffineUtils.zoom((JSVGViewCanvas)e.getSource(), (float)Math.pow(WHEEL_ZOOM_STEP, -e.getID()));
            }
        });
        install("viewer");
    }

    /**
     * The thumbnail's canvas.
     */
    public JSVGViewCanvas(JSVGViewCanvas viewCanvas, JSVGCursorManager cursorManager) {
        this.viewCanvas = viewCanvas;
        this.applet = viewCanvas.applet;
        this.cursorManager = cursorManager;
        install("thumbnail");
    }

    public BridgeContext getBridgeContext() {
        return bridgeContext;
    }

    protected UserAgent createUserAgent() {
        return new CanvasUserAgent();
    }

    private static Document readKeyMap(JApplet applet, String uri) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try (InputStream in = new URL(applet != null ? applet.getCodeBase() : null, uri).openStream()) {
                return builder.parse(in);
            } catch (Exception e) {
                // the shipped key map
                try (InputStream in = JSVGViewCanvas.class.getResourceAsStream("/keymap.xml")) {
                    return builder.parse(in);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("keymap.xml cannot be read", e);
        }
    }

    /**
     * Replaces the default interactors with those of the key map's part, loads its cursors and
     * listens for what sets the primary cursor.
     */
    protected void install(String part) {
        boolean isViewer = part.equals("viewer");
        Element map = (Element)viewCanvas.keyMap.getElementsByTagName(part).item(0);
        // Cursor files are loaded first, so the mappings below take the loaded cursors.
        NodeList cursors = map.getElementsByTagName("cursor");
        for (int i = 0; i < cursors.getLength(); i++) {
            Element cursor = (Element)cursors.item(i);
            cursorManager.loadCustomCursor(cursor.getAttribute("name"), cursor.getAttribute("file"), isViewer);
        }
        List interactors = getInteractors();
        interactors.clear();
        NodeList list = map.getElementsByTagName("interactor");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element)list.item(i);
            String modifiers = e.getAttribute("modifiers");
            int mods = modifierMask(modifiers);
            switch (e.getAttribute("type")) {
                case "pan": interactors.add(new PanInteractor(this, mods)); break;
                case "zoom": interactors.add(e.hasAttribute("scale")
                                             ? new ZoomActionInteractor(Float.parseFloat(e.getAttribute("scale")), mods)
                                             : new ZoomActionInteractor(mods)); break;
                case "dragzoom": interactors.add(new DragZoomInteractor(this, mods)); break;
                case "rotate": interactors.add(new RotateInteractor(this, mods)); break;
                case "action": interactors.add(new ActionInteractor(this, e.getAttribute("action"), mods,
                                                                    Boolean.parseBoolean(e.getAttribute("wheel")))); break;
            }
            if (e.hasAttribute("cursor")) {
                cursorManager.assignCursorMapping(modifiers, e.getAttribute("cursor"), isViewer);
            }
        }
        InputListener listener = new InputListener();
        addMouseListener(listener);
        addMouseMotionListener(listener);
        addMouseWheelListener(listener);
        addKeyListener(listener);
        addMouseMotionListener(locationListener);
    }

    /**
     * The InputEvent mask of "CTRL+SHIFT+BUTTON1" and the like; "" is no modifier.
     */
    static int modifierMask(String modifiers) {
        int mask = 0;
        for (String word : modifiers.toUpperCase().split("\\+")) {
            switch (word.trim()) {
                case "BUTTON1": mask |= InputEvent.BUTTON1_MASK; break;
                case "BUTTON2": mask |= InputEvent.BUTTON2_MASK; break;
                case "BUTTON3": mask |= InputEvent.BUTTON3_MASK; break;
                case "CTRL": case "CONTROL": case "CTL": mask |= InputEvent.CTRL_MASK; break;
                case "SHIFT": mask |= InputEvent.SHIFT_MASK; break;
                case "ALT": mask |= InputEvent.ALT_MASK; break;
            }
        }
        return mask;
    }

    /**
     * Sets the primary cursor from the modifier keys, takes the focus so they reach this canvas,
     * offers wheel moves to the interactors (Batik does so only for presses) and opens the
     * viewer's menu when it has no thumbnail to open it.
     */
    protected class InputListener extends MouseAdapter implements KeyListener {
        public void mouseEntered(MouseEvent e) {
            requestFocusInWindow();
            cursorManager.setPrimaryCursor(e);
        }

        public void mouseMoved(MouseEvent e) {
            cursorManager.setPrimaryCursor(e);
        }

        public void mouseExited(MouseEvent e) {
            cursorManager.clearPrimaryCursor();
        }

        public void mousePressed(MouseEvent e) {
            JSVGViewer viewer = cursorManager.viewer;
            if (e.getModifiers() == InputEvent.META_MASK && !viewer.hasThumbnail() && viewer.getDocker() != null) {
                viewer.getDocker().show(JSVGViewCanvas.this, e.getX(), e.getY());
            }
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            for (Object interactor : getInteractors()) {
                if (((Interactor)interactor).startInteraction(e)) {
                    break;
                }
            }
        }

        public void keyPressed(KeyEvent e) {
            cursorManager.setPrimaryCursor(e);
        }

        public void keyReleased(KeyEvent e) {
            cursorManager.setPrimaryCursor(e);
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * The last mouse position over this canvas, readable from app.swing.
     */
    public static class LocationListener extends JSVGCanvas.LocationListener {
    }

    /**
     * Hands a tool tip set for the element under the mouse to ToolTipUpdater. Batik's own mouseover
     * listener shows the others, and its handleElement refreshes the one under the mouse itself.
     */
    protected class CanvasUserAgent extends JSVGCanvas.CanvasUserAgent {
        final JSVGViewCanvas canvas = JSVGViewCanvas.this;

        public void setToolTip(Element elt, String toolTip) {
            super.setToolTip(elt, toolTip);
            if (elt == lastTarget) {
                EventQueue.invokeLater(new ToolTipUpdater(this, toolTip));
            }
        }
    }
}
