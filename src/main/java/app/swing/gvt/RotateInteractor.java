package app.swing.gvt;

import app.swing.JSVGViewCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.apache.batik.swing.gvt.AbstractRotateInteractor;

/**
 * An interactor to do interactive rotation.
 */
public class RotateInteractor extends AbstractRotateInteractor {    
    
    //bit encoded shift/crl/alt/etc
    public int activatorMods =0;
    
    JSVGViewCanvas canvas= null;    
    
    public RotateInteractor(JSVGViewCanvas canvas, int activatorMods){
        this.canvas= canvas;
        this.activatorMods= activatorMods;
    }    
    
    /**
     * Invoked when a mouse button is pressed.
     */
    public void mousePressed(MouseEvent e) {
        // Every event is passed on with the view canvas as its source. The base class then rotates
        // that component, whichever one received the event.
        e.setSource(this.canvas.viewCanvas);
        super.mousePressed(e);
    }

    /**
     * Invoked when a mouse button released. 
     */
    public void mouseReleased(MouseEvent e) {
        e.setSource(this.canvas.viewCanvas);     
        super.mouseReleased(e);
    }

    /**
     * Invoked when the mouse exits a component
     */
    public void mouseExited(MouseEvent e) {
        e.setSource(this.canvas.viewCanvas);     
        super.mouseExited(e);
    }

    /**
     * Invoked when a mouse button is pressed on a component and then 
     * dragged.
     */
    public void mouseDragged(MouseEvent e) {
        e.setSource(this.canvas.viewCanvas);       
        super.mouseDragged(e);
    }

    /**
     * Returns true if this interactor wants to be started. Only a mouse
     * press with modifiers exactly matching the activator will start it.
     */
    public boolean startInteraction(InputEvent ie) {
        // An exact match is required. For example, with a Shift activator, a Shift+Ctrl press does
        // not start a rotation.
        int mod = ie.getModifiers();
        return 
            ie.getID() == MouseEvent.MOUSE_PRESSED &&
            mod==this.activatorMods;   
    }
}
