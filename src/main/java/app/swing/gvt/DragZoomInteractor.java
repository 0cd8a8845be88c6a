package app.swing.gvt;

import app.swing.JSVGViewCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.apache.batik.swing.gvt.AbstractImageZoomInteractor;

/** An interactor for zooming images that listens for vertical dragging */
public class DragZoomInteractor extends AbstractImageZoomInteractor {
    
    JSVGViewCanvas canvas= null;    
    
    //bit encoded shift/crl/alt/etc
    public int activatorMods =0;
    
    /**
     * activatorMods must equal the whole getModifiers() mask of the press and of the release, not
     * just contain the wanted bits.
     */
    public DragZoomInteractor(JSVGViewCanvas canvas, int activatorMods){
        this.canvas= canvas;
        this.activatorMods= activatorMods;
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        // A press starts a new gesture only once the previous one has finished. A press during an
        // unfinished gesture instead clears the view canvas painting transform.
        if (finished) {
            finished = false;
            xStart = e.getX();
            yStart = e.getY();
        } else {
            canvas.viewCanvas.setPaintingTransform(null);
        }
    }    
    
    @Override
    public void mouseReleased(MouseEvent e) {
        finished = true;
        xCurrent = e.getX();
        yCurrent = e.getY();
        // Dragging down shrinks and dragging up enlarges. For example, 60 px up with factor 600
        // gives 1 + 60/600 = 1.1, and 60 px down gives 1 / 1.1.
        float scale = (float)(yCurrent <= yStart ? 1.0 - (float)(yCurrent-yStart)/zoomFactor()
                                                 : 1.0 / (1.0 + (float)(yCurrent-yStart)/zoomFactor()));

        // If the modifiers changed during the drag, the preview is discarded and no zoom is
        // applied.
        if(e.getModifiers()!=activatorMods){
            AffineUtils.AbortTranslation(canvas);
            return;
        }
        
        // When this canvas is its own view canvas, the zoom is anchored at the press point.
        if (canvas == canvas.viewCanvas)
            AffineUtils.zoomXY(canvas, scale, 
                               xStart, yStart,
                               false);
        else AffineUtils.zoom(canvas, scale,false);
        // The release point becomes the reference for the next measurement.
        xStart = xCurrent;
        yStart = yCurrent;         
    }    
    
    /**
     * Invoked when the mouse exits a component
     */
    @Override
    public void mouseExited(MouseEvent e) {
        e.setSource(this.canvas.viewCanvas);
        super.mouseExited(e);
    }

    /**
     * Invoked when a mouse button is pressed on a component and then 
     * dragged.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        xCurrent = e.getX();
        yCurrent = e.getY();
        float scale = (float)(yCurrent <= yStart ? 1.0 - (float)(yCurrent-yStart)/zoomFactor()
                                                 : 1.0 / (1.0 + (float)(yCurrent-yStart)/zoomFactor()));

        if (canvas== canvas.viewCanvas)
            AffineUtils.zoomXY(canvas, scale, 
                               xStart, yStart,
                               true);    
        else AffineUtils.zoom(canvas, scale,true);
    }
    
    @Override
    public boolean startInteraction(InputEvent ie) {
        int mod = ie.getModifiers();
        return 
            ie.getID() == MouseEvent.MOUSE_PRESSED &&
            mod==this.activatorMods;
    }
        
    /**
     * Returns the scroll rate for this zoom in interactor.
     */
    protected float zoomFactor() {
        //smoother zoom for main canvas
        if (canvas== canvas.viewCanvas)
            return 600;
        // The view canvas divides by 600, so the same drag changes the scale six times less. For
        // example, 60 px up gives 1.1 there but 1.6 here.
        return 100;
    }
}
