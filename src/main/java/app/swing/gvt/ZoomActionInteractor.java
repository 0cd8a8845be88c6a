package app.swing.gvt;

import app.swing.JSVGViewCanvas;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.apache.batik.swing.gvt.AbstractZoomInteractor;

/** Defines a way to interact with zooming. Supports both fixed zoom and targeted
 * zoom
 */
public 
class ZoomActionInteractor extends AbstractZoomInteractor {
    
    //what is the fixed zoom when no drag is detected
    public float defaultScale =  2.0f;
    
    //how much drag before drag zoom is allowed
    public int minViewCanvasMotion=15;
    /**
     * These are pixel thresholds. Below them a release counts as a click, not a rectangle zoom.
     */
    public int minThumbnailMotion=5;
    
    //bit encoded shift/crl/alt/etc
    public int activatorMods =0;
    
    //are single click interactions allowed
    public boolean singleClickAllowed=true;
    
    //is overlay rect visible
    boolean overlayVisible=false;

    /** Allow single click zoom for zoom interactor
     * @param activator key modifier 
     * @param zoom amount to zoom if no drag is detected
     */
    public ZoomActionInteractor(float zoom, int activator) {
        this.defaultScale= zoom;
        this.activatorMods= activator;
    }

    /** Drag only zoom interactor
     * @param activator key modifier 
     */
    public ZoomActionInteractor(int activator) {
        // Drag-only mode disables single-click zoom and lowers both thresholds to 2 px.
        this.defaultScale= 1;
        this.activatorMods= activator;
        this.singleClickAllowed=false;
        this.minThumbnailMotion=this.minViewCanvasMotion=2;
    }

    /**
     * Return true to allow interaction only when a mouse press has modifiers
     * exactly matching the activator.
     */
    public boolean startInteraction(InputEvent ie) {
        // Each new gesture begins with no overlay copy on screen.
        overlayVisible=false;
        int mod = ie.getModifiers();
        return 
            ie.getID() == MouseEvent.MOUSE_PRESSED &&
            mod==this.activatorMods;        
    }
    
    //configurable behaviour based on canvas type
    int minMotion(JSVGViewCanvas canvas){
        // A canvas that is its own view canvas uses the larger threshold.
        if (canvas == canvas.viewCanvas)
            return this.minViewCanvasMotion;
        return this.minThumbnailMotion;
    }


    /** Turn drag rectangle on if large enough drag
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        //start drag only if big enough movement of mouse
        xCurrent = e.getX();
        yCurrent = e.getY();        
        int dx=Math.abs(xCurrent - xStart);
        int dy=Math.abs(yCurrent - yStart);
        
        Object src = e.getSource();
        if (src instanceof JSVGViewCanvas){
            JSVGViewCanvas canvas= (JSVGViewCanvas)src;
            if (dx<this.minMotion(canvas)&&dy<this.minMotion(canvas)){
                // The base overlay paints in XOR mode, so painting it again erases it.
                // overlayVisible tracks whether a copy is on screen.
                if (overlayVisible){
                    overlay.paint(canvas.getGraphics());
                    overlayVisible=false;
                }
                return;
            }
            // If no copy is showing, one is painted before the base class redraws it for the new
            // drag position.
            if (!overlayVisible){
                overlay.paint(canvas.getGraphics());
            }
            super.mouseDragged(e);
            overlayVisible=true;
        }     
    }

    /**
     * Default zoom, centered on mouse click point
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        finished = true;
        //rect zoom if large enough motion
        Object src = e.getSource();
        if (src instanceof JSVGViewCanvas){
            JSVGViewCanvas canvas= (JSVGViewCanvas)src;   
            // The rectangle is removed and erased before any zoom, so it is not left drawn on the
            // canvas.
            canvas.getOverlays().remove(overlay);
            if (overlayVisible)
                overlay.paint(canvas.getGraphics());
            //ensure modifiers exactly match those for activation            
            if(e.getModifiers()!=this.activatorMods){
                // If the modifiers changed during the gesture, it ends without zooming.
                AffineUtils.AbortTranslation(canvas);
                return;
            }

            //start drag only if big enough movement of mouse
            xCurrent = e.getX();
            yCurrent = e.getY();
            int w=xCurrent-xStart;
            int h=yCurrent-yStart;
            // The start point is moved to the top-left corner and the sizes are made non-negative.
            // For example, (100,80) to (40,50) gives start (40,50) with w=60 and h=30.
            if (w<0){
                w=-w;
                xStart=xCurrent;
            }
            if (h<0){
                h=-h;
                yStart=yCurrent;
            }
            if (w>=this.minMotion(canvas)||h>=this.minMotion(canvas)){
                // The rectangle comes from the markers the base class set while dragging, not from
                // w and h.
                AffineUtils.rectangleZoom(canvas,new Rectangle(
                    (int)markerTop.getX1(),
                    (int)markerTop.getY1(),
                    (int)(markerBottom.getX2()-markerBottom.getX1()),
                    (int)(markerRight.getY2()-markerRight.getY1())
                    )
                );
                return;
            }   
            // A short motion counts as a click and zooms by defaultScale around the release point.
            // Drag-only mode does nothing here.
            if (!this.singleClickAllowed) return;
            AffineUtils.zoomXY(canvas, this.defaultScale, xCurrent, yCurrent,false);
        }
        
    }
}
