/*
 * Static helpers that change the Batik rendering or painting transform of a JSVGViewCanvas's view
 * canvas to pan, zoom and center. A source canvas that is not its own viewCanvas has its
 * coordinates scaled into view-canvas pixels first. Methods that write the rendering transform
 * commit the change, so the canvas renders again. Methods that write the painting transform only
 * move the image already drawn, and AbortTranslation resets the committed transform to drop such a
 * preview.
 */
package app.swing.gvt;

import app.swing.JSVGViewCanvas;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.apache.batik.swing.gvt.JGVTComponent;

public class AffineUtils {
    /**
     * Keeps the aspect ratio with integer arithmetic; multiplying before dividing avoids early
     * truncation. Example: 400x300 scaled to height 150 gives 400*150/300 = 200. A zero old height
     * returns 0.
     */
    public static int getWidthForAspect(int oldWidth, int oldHeight, int newHeight) {
        if (oldHeight == 0) {
            return 0;
        }
        return oldWidth * newHeight / oldHeight;
    }

    public static int getHeightForAspect(int oldWidth, int oldHeight, int newWidth) {
        if (oldWidth == 0) {
            return 0;
        }
        return oldHeight * newWidth / oldWidth;
    }

    //Always returns null
    public static Dimension adjustDimensions(Dimension current, Dimension destination, boolean isZoom) {

        return null;
    }

    public static Dimension adjustDimensions(Dimension current, Dimension destination) {
        return adjustDimensions(current, destination, true);
    }


    /**
     * Scales a size from the source canvas to the view canvas by the ratio of their widths and
     * heights. Example: source 100 wide, view 400 wide, width 25 gives 100.
     */
    public static Dimension translateDimensions(JSVGViewCanvas pSource, int width, int height) {
        if (pSource == pSource.viewCanvas) {
            return new Dimension(width, height);
        }
        return new Dimension(width * pSource.viewCanvas.getWidth() / pSource.getWidth(),
                             height * pSource.viewCanvas.getHeight() / pSource.getHeight());

    }

    public static Point translateLocation(JSVGViewCanvas pSource, int x, int y) {
        if (pSource == pSource.viewCanvas) {
            return new Point(x, y);
        }
        return new Point(x * pSource.viewCanvas.getWidth() / pSource.getWidth(),
                         y * pSource.viewCanvas.getHeight() / pSource.getHeight());

    }

    /**
     * The painting branch replaces the painting transform with a pure translation, so it suits a
     * live drag preview. The rendering branch adds the shift to the committed transform.
     */
    public static void pan(JSVGViewCanvas pSource, int x, int y, boolean usePaintingTransform) {
        Dimension d = AffineUtils.translateDimensions(pSource, x, y);

        if (usePaintingTransform) {
            AffineTransform at = AffineTransform.getTranslateInstance(d.width, d.height);
            pSource.viewCanvas.setPaintingTransform(at);
        }
        else {
            AffineTransform at = pSource.viewCanvas.getRenderingTransform();
            at.preConcatenate(AffineTransform.getTranslateInstance(d.width, d.height));
            pSource.viewCanvas.setRenderingTransform(at);
        }
    }

    public static void AbortTranslation(JGVTComponent pSource) {
        if (pSource instanceof JSVGViewCanvas) {
            pSource = ((JSVGViewCanvas)pSource).viewCanvas;
        }
        // Setting the rendering transform to its own value keeps the committed view and starts a
        // new rendering.
        pSource.setRenderingTransform(pSource.getRenderingTransform());
    }

    public static void zoom(JSVGViewCanvas pSource, float scale) {
        zoom(pSource, scale, false);
    }

    /**
     * Both branches zoom about the canvas center: translate it to the origin, scale, translate
     * back. Example: 400x300 canvas with scale 2 keeps (200,150) fixed and sends (100,150) to
     * (0,150).
     */
    public static void zoom(JSVGViewCanvas pSource, float scale, boolean usePaintingTransform) {
        if (!usePaintingTransform) {
            int vcCenterX = pSource.viewCanvas.getWidth() / 2;
            int vcCenterY = pSource.viewCanvas.getHeight() / 2;

                AffineTransform at = pSource.viewCanvas.getRenderingTransform();
                at.preConcatenate(AffineTransform.getTranslateInstance( -vcCenterX,
                -vcCenterY));
                at.preConcatenate(AffineTransform.getScaleInstance(scale, scale));
                at.preConcatenate(AffineTransform.getTranslateInstance(vcCenterX, vcCenterY));
                pSource.viewCanvas.setRenderingTransform(at);
        }
        else {
            int vcCenterX = (pSource.viewCanvas.getWidth()) / 2;
            int vcCenterY = (pSource.viewCanvas.getHeight()) / 2;
                AffineTransform at = AffineTransform.getTranslateInstance( -vcCenterX, -vcCenterY);
                at.preConcatenate(AffineTransform.getScaleInstance(scale, scale));
                at.preConcatenate(AffineTransform.getTranslateInstance(vcCenterX, vcCenterY));
                pSource.viewCanvas.setPaintingTransform(at);
        }
    }
    public static void zoomAbsolute(JSVGViewCanvas pSource, float scale, boolean usePaintingTransform) {
        if (!usePaintingTransform) {
            int vcCenterX = pSource.viewCanvas.getWidth() / 2;
            int vcCenterY = pSource.viewCanvas.getHeight() / 2;
                AffineTransform at = pSource.viewCanvas.getRenderingTransform();
                // Dividing by the current scale makes the resulting scale equal to scale. Example:
                // current scale 2 and scale 3 apply a factor of 1.5.
                double scaleX = at.getScaleX();
                double scaleY = at.getScaleY();
                at.preConcatenate(AffineTransform.getTranslateInstance( -vcCenterX,-vcCenterY));
                at.preConcatenate(AffineTransform.getScaleInstance(scale/scaleX, scale/scaleY));
                at.preConcatenate(AffineTransform.getTranslateInstance(vcCenterX, vcCenterY));
                pSource.viewCanvas.setRenderingTransform(at);
        }
        else {
            int vcCenterX = (pSource.viewCanvas.getWidth()) / 2;
            int vcCenterY = (pSource.viewCanvas.getHeight()) / 2;
                // The painting transform holds only the relative factor about the center and sits
                // on top of the unchanged rendering transform.
                AffineTransform at = pSource.viewCanvas.getRenderingTransform();
                double scaleX = at.getScaleX();
                double scaleY = at.getScaleY();
                AffineTransform at2 = AffineTransform.getTranslateInstance( -vcCenterX, -vcCenterY);
                at2.preConcatenate(AffineTransform.getScaleInstance(scale/scaleX, scale/scaleY));
                at2.preConcatenate(AffineTransform.getTranslateInstance(vcCenterX, vcCenterY));
                pSource.viewCanvas.setPaintingTransform(at2);
        }
    }

    public static void zoomXY(JSVGViewCanvas pSource, float scale, int x, int y, boolean usePaintingTransform) {
        // Any source other than the view canvas is handled by centerAndZoom instead. Otherwise the
        // point (x,y) stays fixed on screen while everything around it scales.
        if (pSource != pSource.viewCanvas) {
            centerAndZoom(pSource, scale, x, y, usePaintingTransform);
        }
        else if (!usePaintingTransform) {
            AffineTransform at = pSource.viewCanvas.getRenderingTransform();
            at.preConcatenate(AffineTransform.getTranslateInstance( -x, -y));
            at.preConcatenate(AffineTransform.getScaleInstance(scale, scale));
            at.preConcatenate(AffineTransform.getTranslateInstance(x, y));
            pSource.viewCanvas.setRenderingTransform(at);
        }
        else {
            AffineTransform at2 = AffineTransform.getTranslateInstance( -x, -y);
            at2.preConcatenate(AffineTransform.getScaleInstance(scale, scale));
            at2.preConcatenate(AffineTransform.getTranslateInstance(x, y));
            pSource.viewCanvas.setPaintingTransform(at2);
        }
    }

    /**
     * On the view canvas itself the point is shifted to the center. Example: 400x300 canvas, point
     * (300,100) moves by (-100, 50). On another source the view is rebuilt from the initial
     * transform with the current scale kept.
     */
    public static void center(JSVGViewCanvas pSource, int x, int y) {
        Point xy = AffineUtils.translateLocation(pSource, x, y);
        if (pSource != pSource.viewCanvas) {
            AffineTransform atOld = pSource.viewCanvas.getRenderingTransform();
            AffineTransform at = pSource.viewCanvas.getInitialTransform();
            at.preConcatenate(AffineTransform.getTranslateInstance( -xy.x, -xy.y));
            at.preConcatenate(AffineTransform.getScaleInstance(atOld.getScaleX(), atOld.getScaleY()));
            at.preConcatenate(AffineTransform.getTranslateInstance(pSource.viewCanvas.getWidth() / 2, pSource.viewCanvas.getHeight() / 2));
            pSource.viewCanvas.setRenderingTransform(at);
        }
        else {
            AffineTransform at = pSource.getRenderingTransform();
            at.preConcatenate(AffineTransform.getTranslateInstance( -xy.x, -xy.y));
            at.preConcatenate(AffineTransform.getTranslateInstance(pSource.getWidth() / 2, pSource.getHeight() / 2));
            pSource.setRenderingTransform(at);
        }
    }

    /**
     * The scale multiplies the current scale. A failure, such as a non-invertible transform in
     * createInverse, is caught and the view stays as it was.
     */
    public static void centerAndZoom(JSVGViewCanvas pSource, float scale, int x, int y, boolean usePaintingTransform) {
        Point xy = AffineUtils.translateLocation(pSource, x, y);
        try {
            if (pSource != pSource.viewCanvas) {
                if (usePaintingTransform) {
                    double scaleX = pSource.viewCanvas.getRenderingTransform().getScaleX() * scale;
                    double scaleY = pSource.viewCanvas.getRenderingTransform().getScaleY() * scale;
                    //Undo the current rendering transform, then build the committed one from the
                    //initial transform
                    AffineTransform at = pSource.viewCanvas.getRenderingTransform().createInverse();
                    // Composing the inverse with the target makes painting on top of the current
                    // rendering transform show the same view the rendering branch would commit.
                    at.preConcatenate(pSource.viewCanvas.getInitialTransform());
                    at.preConcatenate(AffineTransform.getTranslateInstance( -xy.x, -xy.y));
                    at.preConcatenate(AffineTransform.getScaleInstance(scaleX, scaleY));
                    at.preConcatenate(AffineTransform.getTranslateInstance(pSource.viewCanvas.getWidth() / 2, pSource.viewCanvas.getHeight() / 2));
                    pSource.viewCanvas.setPaintingTransform(at);
                }
                else {
                    double scaleX = pSource.viewCanvas.getRenderingTransform().getScaleX() * scale;
                    double scaleY = pSource.viewCanvas.getRenderingTransform().getScaleY() * scale;
                    AffineTransform at = pSource.viewCanvas.getInitialTransform();
                    at.preConcatenate(AffineTransform.getTranslateInstance( -xy.x, -xy.y));
                    at.preConcatenate(AffineTransform.getScaleInstance(scaleX, scaleY));
                    at.preConcatenate(AffineTransform.getTranslateInstance(pSource.viewCanvas.getWidth() / 2, pSource.viewCanvas.getHeight() / 2));
                    pSource.viewCanvas.setRenderingTransform(at);
                }
            }
            else if (usePaintingTransform) {
                AffineTransform at = AffineTransform.getTranslateInstance( -xy.x, -xy.y);
                at.preConcatenate(AffineTransform.getScaleInstance(scale, scale));
                at.preConcatenate(AffineTransform.getTranslateInstance(pSource.getWidth() / 2, pSource.getHeight() / 2));
                pSource.setPaintingTransform(at);
            }
            else {
                AffineTransform at = pSource.getRenderingTransform();
                at.preConcatenate(AffineTransform.getTranslateInstance( -xy.x, -xy.y));
                at.preConcatenate(AffineTransform.getScaleInstance(scale, scale));
                at.preConcatenate(AffineTransform.getTranslateInstance(pSource.getWidth() / 2, pSource.getHeight() / 2));
                pSource.setRenderingTransform(at);
            }
        }
        catch (Exception ex) {
        }
    }

    public static void rectangleZoom(JSVGViewCanvas pSource, Rectangle selection) {
        if (pSource != pSource.viewCanvas) {
            Point xy = AffineUtils.translateLocation(pSource, selection.x, selection.y);
            // Only the selection width sets the scale, so the result fills the canvas width.
            // Example: canvas 400 wide, selection 100 wide gives 4. The selection's top-left
            // corner moves to the canvas origin.
            double sc = (double)pSource.getWidth() / (double)selection.width;
            AffineTransform at = pSource.viewCanvas.getInitialTransform();
            at.preConcatenate(AffineTransform.getTranslateInstance( -xy.x, -xy.y));
            at.preConcatenate(AffineTransform.getScaleInstance(sc, sc));
            pSource.viewCanvas.setRenderingTransform(at);
        }
        else {
            double sc = (double)pSource.getWidth() / (double)selection.width;
            AffineTransform at = pSource.viewCanvas.getRenderingTransform();
            at.preConcatenate(AffineTransform.getTranslateInstance( -selection.x, -selection.y));
            at.preConcatenate(AffineTransform.getScaleInstance(sc, sc));
            pSource.viewCanvas.setRenderingTransform(at);
        }
    }

}
