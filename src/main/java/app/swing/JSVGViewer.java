/*
 * Lays out an SVG viewer as a layered pane: a bevelled border panel on the bottom layer, the Batik
 * view canvas inset by a 5-pixel margin above it, and, unless the applet parameter ShowThumbnail
 * is false, a docking button and a thumbnail on the top layer. setDocument loads a document into
 * the canvas. After the first rendering it builds the docking manager and the thumbnail, and the
 * thumbnail's saved state is restored from the applet or a local file. Resizing goes through
 * setBounds and setContentSize, which keep the thumbnail at the same distance from the right edge.
 * Save and print requests are passed on to registered IViewerListener objects.
 */
package app.swing;

import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import app.Utility;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.w3c.dom.Document;

public class JSVGViewer extends JLayeredPane {

    /**
     * Width of the margin between the viewer's edge and the canvas on every side; the H and W
     * constants below count both sides, so a 400-pixel viewer gives a 390-pixel canvas.
     */
    public final static int VIEWCANVAS_BORDER_SIZE = 5;
    public final static int VIEWCANVAS_BORDERS_H = VIEWCANVAS_BORDER_SIZE * 2;
    public final static int VIEWCANVAS_BORDERS_W = VIEWCANVAS_BORDER_SIZE * 2;
    public final static int ICON_WIDTH = 20;
    public final static int ICON_HEIGHT = 40;

    /**
     * Only a weak reference is kept here, but the canvas is also a child of this pane, which holds
     * it strongly until destroy removes it.
     */
    private WeakReference<JSVGViewCanvas> viewCanvasReference;

    /**
     * Returns null once the canvas has been collected, and cannot be called after destroy, which
     * sets the reference itself to null.
     */
    public JSVGViewCanvas getViewCanvas() {
        return viewCanvasReference.get();
    }

    public JSVGThumbnail thumbnail = null;
    JSVGDockingMgr docker = null;
    public JButton dockingIcon = null;
    public JPanel borderPanel = new JPanel();

    public JApplet applet = null;
    public boolean thumbnailEnabled = true;

    public JSVGCursorManager cursorManager = null;

    public JSVGViewer(JApplet applet,
                      String uri,
                      int width, int height) {
        super();
        // Any ShowThumbnail value other than a case-insensitive "false", or no value at all,
        // leaves the thumbnail enabled; without an applet it is always enabled.
        if (applet != null) {
            this.applet = applet;
            String thumbnail = applet.getParameter("ShowThumbnail");
            if (thumbnail != null) {
                if (thumbnail.equalsIgnoreCase("false")) {
                    thumbnailEnabled = false;
                }
            }
        }

        cursorManager = new JSVGCursorManager(this);

        //Create the panel that holds the SVGViewer
        JSVGViewCanvas viewCanvas = new JSVGViewCanvas(applet, uri, cursorManager);
        // The canvas sits on PALETTE_LAYER above the border panel, and the docking button goes on
        // MODAL_LAYER, so the button is drawn over the canvas.
        viewCanvasReference = new WeakReference<JSVGViewCanvas>(viewCanvas);

        //Add the border panel and the canvas to their layers
        this.add(borderPanel, JLayeredPane.DEFAULT_LAYER);
        borderPanel.setBounds(0, 0, width, height);
        borderPanel.setBorder(BorderFactory.createRaisedBevelBorder());

        this.add(viewCanvas, JLayeredPane.PALETTE_LAYER);
        viewCanvas.setBounds(VIEWCANVAS_BORDER_SIZE,
                             VIEWCANVAS_BORDER_SIZE,
                             width - VIEWCANVAS_BORDERS_W,
                             height - VIEWCANVAS_BORDERS_H);
        
        // dockingIcon exists only when thumbnails are enabled, so every later use of it is guarded
        // by thumbnailEnabled. For a 400-pixel-wide viewer it sits at x = 400 - 5 - 20 = 375, y =
        // 5, and it starts hidden.
        if (thumbnailEnabled) {
            dockingIcon = new JButton();
            this.add(dockingIcon, JLayeredPane.MODAL_LAYER);
            dockingIcon.setBounds(width - VIEWCANVAS_BORDER_SIZE - ICON_WIDTH,
                                  VIEWCANVAS_BORDER_SIZE,
                                  ICON_WIDTH,
                                  ICON_HEIGHT);
            dockingIcon.setVisible(false);
        }

        setSize(width, height);
    }

    /**
     * Resizes only the border panel and moves the docking button; the canvas bounds are set in the
     * constructor and in setContentSize, not here.
     */
    public void setSize(int width, int height) {
        super.setSize(width, height);
        borderPanel.setSize(width, height);
        if (thumbnailEnabled) {
            dockingIcon.setLocation(width - VIEWCANVAS_BORDER_SIZE - ICON_WIDTH,
                                    VIEWCANVAS_BORDER_SIZE);
        }
    }

    /**
     * Needs a thumbnail. It moves to the x given by maxRepositionX and the y given by
     * minRepositionY.
     */
    public void positionThumbnailDocked() {
        thumbnail.setLocation(thumbnail.maxRepositionX(),
                              thumbnail.minRepositionY());

    }

    /**
     * If the thumbnail's right edge reaches the button's left edge while its top is above the
     * button's bottom, it is pushed left so its right edge sits 5 pixels left of the button; y is
     * kept. Example: button x 375, thumbnail width 100 gives x = 270.
     */
    public void positionThumbnailFloating() {

        if ((thumbnail.getX() + thumbnail.getWidth() >= dockingIcon.getX()) &&
            (thumbnail.getY() <= dockingIcon.getY() + dockingIcon.getHeight())) {
            thumbnail.setLocation(dockingIcon.getX() - thumbnail.getWidth() - VIEWCANVAS_BORDER_SIZE,
                                  thumbnail.getY());
        }
    }

    /**
     * Computed from the viewer's own size minus both margins, not read from the canvas, so it
     * gives the size the canvas should have.
     */
    public int viewCanvasHeight() {
        return getHeight() - VIEWCANVAS_BORDER_SIZE * 2;
    }

    public int viewCanvasWidth() {
        return getWidth() - VIEWCANVAS_BORDER_SIZE * 2;
    }

    /**
     * The listener is registered before setDocument so the first completed rendering is seen. It
     * removes itself there, so each document builds one docking manager and, when enabled, one
     * thumbnail.
     */
    public void setDocument(Document doc) {
        // The document state is set before setDocument so that it applies to the document being
        // loaded.
        getViewCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
        getViewCanvas().addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
            public void gvtRenderingCompleted(GVTTreeRendererEvent ev) {
                getViewCanvas().removeGVTTreeRendererListener(this);
                docker = new JSVGDockingMgr(JSVGViewer.this);
                if (thumbnailEnabled) {
                    createThumbnail();
                    // This inner listener is never removed, so the localized title is set again
                    // after every rendering of the thumbnail.
                    thumbnail.getThumbnailCanvas().addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
                        public void gvtRenderingCompleted(GVTTreeRendererEvent ev) {
                            thumbnail.dragPanel.title.setText(Utility.getLocalizedString("ThumbTitle"));
                            super.gvtRenderingCompleted(ev);
                        }
                    });
                }
            }
        });

        getViewCanvas().setDocument(doc);
    }

    /**
     * Order matters: the thumbnail and canvas are disposed before the docking and cursor managers,
     * and removeAll then clears anything left in the pane. After this, getViewCanvas cannot be
     * used because its reference is null.
     */
    public void destroy() {

        if (thumbnail != null) {
            thumbnail.dispose();
        }

        if (getViewCanvas() != null) {
            remove(getViewCanvas());
            getViewCanvas().dispose();
            viewCanvasReference = null;
        }

        if (docker != null) {
            docker.dispose();
        }
        if (cursorManager != null) {
            cursorManager.dispose();
        }
        cursorManager = null;
        applet = null;
        docker = null;
        thumbnail = null;
        removeAll();
        Label label = new Label("Test");
        add(label, JLayeredPane.PALETTE_LAYER);
        remove(label);
        label = null;

    }

    /**
     * Called after each completed first rendering; any earlier thumbnail is removed and disposed
     * so only one is ever in the pane.
     */
    public void createThumbnail() {

        // the thumbnail of an earlier document goes
        if (thumbnail != null) {
            remove(thumbnail);
            thumbnail.dispose();
        }
        thumbnail = new JSVGThumbnail(this);

        this.add(thumbnail, JLayeredPane.MODAL_LAYER);
        // The saved state is applied after the new thumbnail is added, so it goes to the thumbnail
        // now in use.
        restoreThumbnailState();
    }

    /**
     * Does nothing while the thumbnail is still initializing. With an applet on the canvas, the
     * state string goes to the applet as the command of an ActionEvent with id 0 and this viewer
     * as source, but only if the applet implements ActionListener. Without an applet it is written
     * to a fixed local file. All exceptions are caught and ignored.
     */
    public void saveThumbnailState() {

        if (thumbnail != null && thumbnail.isInitializing) {
            return;
        }

        if ((getViewCanvas().applet != null) && (thumbnail != null)) {
            try {
                if (getViewCanvas().applet instanceof ActionListener) {
                    ((ActionListener)getViewCanvas().applet).actionPerformed(new ActionEvent(this, 0, thumbnail.getState()));
                }
            } catch (Exception ex) {
            }
        }
        else if (thumbnail != null) {
            try {
                FileWriter out = new FileWriter("c:\\temp\\cookie.txt");
                out.write(thumbnail.getState());
                out.close();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Mirrors saveThumbnailState. With an applet, the THUMBNAIL_STATE parameter is passed to
     * setState even when it is null. Otherwise, only the first line of the local file is used, and
     * only if it is non-empty; a missing file is ignored.
     */
    public void restoreThumbnailState() {
        if ((getViewCanvas().applet != null) && (thumbnail != null)) {
            try {
                String state = getViewCanvas().applet.getParameter("THUMBNAIL_STATE");
                thumbnail.setState(state);
            } catch (Exception ex) {
            }
        }
        else if (thumbnail != null) {
            try {
                String state = null;
                BufferedReader br = new BufferedReader(new FileReader("c:\\temp\\cookie.txt"));
                state = br.readLine();
                br.close();
                if ((state != null) && (state.length() > 0)) {
                    thumbnail.setState(state);
                }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Records the thumbnail's gap to the right edge and its top offset before resizing, then puts
     * it back at the same gap. Example: old width 400, thumbnail x 270 and width 100 give dx 30;
     * at new width 600 it lands at x = 600 - 30 - 100 = 470.
     */
    public void setBounds(int x, int y, int width, int height) {

        //Save the position of the Thumbnail relative to the right edge and the top of the viewer:
        int iViewCanvasHeight = viewCanvasHeight();
        int iViewCanvasWidth = viewCanvasWidth();

        int thumbnailDx = 0;
        int thumbnailDy = 0;

        if (thumbnail != null) {
            thumbnailDx = getWidth() - thumbnail.getBounds().x - thumbnail.getBounds().width;
            thumbnailDy = thumbnail.getBounds().y;
        }

        // setContentSize must run before super.setBounds, because it compares the new size with
        // getWidth and getHeight, which still hold the old size.
        setContentSize(width, height);
        super.setBounds(x, y, width, height);

        if (thumbnail != null) {
            // updateSize receives the canvas size measured before the resize; limitWithinWindow
            // runs last so the restored position is kept inside the viewer.
            thumbnail.updateSize(iViewCanvasWidth, iViewCanvasHeight);
            thumbnail.setLocation(getWidth() - thumbnailDx - thumbnail.getBounds().width,
                                  thumbnailDy);
            thumbnail.limitWithinWindow();
        }
    }

    private void setContentSize(int width, int height) {
        borderPanel.setSize(width, height);
        getViewCanvas().setBounds(VIEWCANVAS_BORDER_SIZE,
                             VIEWCANVAS_BORDER_SIZE,
                             width - VIEWCANVAS_BORDERS_W,
                             height - VIEWCANVAS_BORDERS_H);

        if (thumbnailEnabled) {
            dockingIcon.setLocation(width - VIEWCANVAS_BORDER_SIZE - ICON_WIDTH,
                                    VIEWCANVAS_BORDER_SIZE);
            if (thumbnail != null) {
                // Moves the thumbnail by the change in size. Example: the width goes from 400 to
                // 600, so x grows by 200. setBounds then sets x again from the saved right-edge
                // gap.
                thumbnail.setLocation(thumbnail.getBounds().x + width - getWidth(),
                                      thumbnail.getBounds().y + height - getHeight());
            }
        }

    }

    public JSVGDockingMgr getDocker() {
        return docker;
    }

    /**
     * Reports the configuration flag, not whether a thumbnail has been created yet.
     */
    public boolean hasThumbnail() {
        return thumbnailEnabled;
    }

    /********************************************************************************************
                    Event handling enablers
    *****************************************************************************************/
    public EventListenerList viewerListeners;

    /**
     * The list is created on first registration, so with no listeners the fire methods return at
     * once.
     */
    public void addViewerListener(IViewerListener l) {
        if (viewerListeners == null)
            viewerListeners = new EventListenerList();
        viewerListeners.add(IViewerListener.class, l);
    }

    public void removeViewerListener(IViewerListener l) {
        if (viewerListeners == null)
            return;
        viewerListeners.remove(IViewerListener.class, l);
    }

    private void fireSaveImage(int width) {
        if (viewerListeners == null) {
            return;
        }
        Object[] listeners = viewerListeners.getListenerList();
        // EventListenerList stores pairs of class and listener, so the loop steps by 2 from the
        // end, and element i+1 is the listener; the last listener added is notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            ((IViewerListener)listeners[i + 1]).saveImage(width);
    }

    private void firePrintImage() {
        if (viewerListeners == null) {
            return;
        }
        Object[] listeners = viewerListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            ((IViewerListener)listeners[i + 1]).printImage();
    }

    public void saveImage(int width) {
        // Has no effect when no listener is registered; the width is passed through unchanged.
        fireSaveImage(width);

    }

    public void printImage() {
        firePrintImage();
    }

}
