/*
 * Binds one named Swing action of the view canvas's action map to a mouse press, or a wheel turn,
 * that carries an exact modifier mask. When Batik offers an input event, startInteraction checks
 * the event type and modifiers, runs the action with an ActionEvent whose id carries the click
 * position or wheel rotation, and claims the event. endInteraction returns true, so each match is
 * handled as one completed interaction.
 */
package app.swing.gvt;

import app.swing.JSVGViewCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Action;

import org.apache.batik.swing.gvt.InteractorAdapter;

public class ActionInteractor extends InteractorAdapter implements MouseWheelListener {
    public String action = "";
    public int mods = 0;
    JSVGViewCanvas canvas = null;
    /**
     * Selects which event type matches: MOUSE_WHEEL when true, MOUSE_PRESSED otherwise.
     */
    boolean isWheel = false;

    public ActionInteractor(JSVGViewCanvas canvas, String action, int mods) {
        this(canvas, action, mods, false);
    }

    public ActionInteractor(JSVGViewCanvas canvas, String action, int mods, boolean isWheel) {
        this.canvas = canvas;
        this.action = action;
        this.mods = mods;
        this.isWheel = isWheel;
    }

    public boolean startInteraction(InputEvent ie) {
        int modifiers = ie.getModifiers();
        int eventId = 0;
        // Modifiers must equal mods exactly, so extra held keys or buttons stop a match.
        if (((!isWheel) && (ie.getID()== MouseEvent.MOUSE_PRESSED) && (mods == modifiers)) ||
            (isWheel && (ie.getID()== MouseEvent.MOUSE_WHEEL) && (mods == modifiers))) {
            // The action is looked up by name on every match.
            Action action = canvas.viewCanvas.getActionMap().get(this.action);
            if (ie instanceof MouseWheelEvent) {
                // For a wheel event the id is the wheel rotation, so its sign gives the direction.
                eventId = ((MouseWheelEvent)ie).getWheelRotation();
            }
            else if (ie instanceof MouseEvent) {
                // Pack the mouse position into the event id: y in the high bits, x in the low bits
                int x = ((MouseEvent)ie).getX();
                int y = ((MouseEvent)ie).getY();
                // Example: x = 30 and y = 2 give 30 + 2*65536 = 131102; a receiver gets x back
                // from the low 16 bits and y from the high bits.
                eventId = x + (y<<16);
            }
            action.actionPerformed(new ActionEvent(ie.getSource(), eventId, this.action));
            return true;
        }
        return false;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {

    }

    public boolean endInteraction() {
        return true;
    }
}
