package app.swing;

import java.util.EventListener;

/**
 * Listener to handle viewer events.
 * 
 */
public interface IViewerListener extends EventListener
{
	/**
	 * Format codes for saveImage; the context menu sends one code per save item.
	 */
	public static final int JPG_TYPE = 0;
	public static final int PDF_TYPE = 1;
	public static final int PNG_TYPE = 2;
	
	/**
	 * Called when the user wants to save an image
	 * @param type
	 */
	public void saveImage(int type);

	/**
	 * Called when user wants to print image
	 */
	public void printImage();
}
