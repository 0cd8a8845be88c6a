package app.swing;

import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

/**
 * Used to update the tooltip of the SVG canvas when it changes.
 *
 */
class ToolTipUpdater implements Runnable {
	/**
	 * The tool tip string.
	 */
	private final String toolTip;

	/**
	 * The user agent.
	 */
	private final JSVGViewCanvas.CanvasUserAgent agent;

	/**
	 * Ctor statement.
	 * @param agent The user agent (ua) from the SVGCanvas.
	 * @param toolTip The string to place as the tool tip
	 */
	ToolTipUpdater(JSVGViewCanvas.CanvasUserAgent agent, String toolTip) {
		this.agent = agent;
		this.toolTip = toolTip;
	}

	/**
	 * Run method to actually update the tool tip on the SVG canvas.
	 */
	public void run() {
		// Setting the text alone may not refresh a tip that is already showing. A synthetic
		// MOUSE_MOVED event at the last known pointer position makes ToolTipManager re-evaluate
		// it.
		agent.canvas.setToolTipText(toolTip);
		// notify the system that a mouse move is taking place.. 
		// this will cause the tool tip manager to honor the change
		MouseEvent newEvent = new MouseEvent(agent.canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
											 0, agent.canvas.locationListener.getLastX(),
											 agent.canvas.locationListener.getLastY(), 0, false);
		ToolTipManager.sharedInstance().mouseMoved(newEvent);
	}
}
