package app.swing.gvt;

import app.swing.JSVGViewCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.apache.batik.swing.gvt.AbstractPanInteractor;

/** An interactor for panning images that listen for dragging */
public class PanInteractor extends AbstractPanInteractor {
    
    JSVGViewCanvas canvas= null;    
    
    //bit encoded shift/crl/alt/etc
    public int activatorMods =0;
    
    public PanInteractor(JSVGViewCanvas canvas, int activatorMods){
        this.canvas= canvas;
        this.activatorMods= activatorMods;
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        // The base class records the press with the view canvas as the event source.
        e.setSource(this.canvas.viewCanvas);
        super.mousePressed(e);
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        // A release with no pan in progress is ignored, so a repeated release does nothing.
        if (finished) return;
        finished = true;
        // The offset is applied only if the modifiers still match exactly at release. Otherwise
        // the preview is aborted.
        if(e.getModifiers()==activatorMods)
            AffineUtils.pan(canvas, e.getX()-xStart, e.getY()-yStart,false);
        else AffineUtils.AbortTranslation(canvas);
        // The cursor is restored only if it is still the pan cursor, on the view canvas that
        // mousePressed set it on.
        if (canvas.viewCanvas.getCursor() == PAN_CURSOR) {
            canvas.viewCanvas.setCursor(previousCursor);
        }         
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
        // The offset is always measured from the press point, not from the previous drag event.
        AffineUtils.pan(canvas, e.getX()-xStart, e.getY()-yStart,true);
    }
    
    @Override
    public boolean startInteraction(InputEvent ie) {
        int mod = ie.getModifiers();
        return 
            ie.getID() == MouseEvent.MOUSE_PRESSED &&
            mod==this.activatorMods;
    }
}
