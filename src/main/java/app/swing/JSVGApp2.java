/*
 * Opens a window holding an SVG viewer and loads the given URI into its canvas. Once loading
 * completes, it attaches a new context menu and builds a thumbnail. The listener is registered
 * before setURI so the completion event reaches it.
 */
package app.swing;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;
import org.apache.batik.swing.svg.SVGDocumentLoaderListener;

public class JSVGApp2 extends JFrame 
{

	public JSVGApp2(String uri)
	{
		super(uri);
		
		JSVGViewer viewer = new JSVGViewer(null, "file:///c:/examplevendor/PublisherOutput/keymap.xml", 200, 200);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(viewer, BorderLayout.CENTER);
		DocumentLoadListener loadListener = new DocumentLoadListener(viewer);
		viewer.getViewCanvas().addSVGDocumentLoaderListener(loadListener);
		viewer.getViewCanvas().setURI(uri);
		
		setBounds(0,0,1000,500);
		setVisible(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Sized after the frame is shown, shrinking by fixed margins; a 1000x500 frame gives a
		// 992x466 viewer.
		viewer.setSize(getWidth()-8, getHeight()-34);
	}
	
	public static void main(String[] args)
	{
		// With no argument, a built-in file URI is loaded instead.
		new JSVGApp2(args.length > 0 ? args[0] : "file:///c:/Examplevendor/PublisherOutput/D0000193.svg");
		
	}
	
	public static class DocumentLoadListener implements SVGDocumentLoaderListener
	{
		JSVGViewer viewer = null;
		public DocumentLoadListener(JSVGViewer viewer)
		{
			this.viewer = viewer;
		}
		
		public void documentLoadingStarted(SVGDocumentLoaderEvent e)
		{
		}

		public void documentLoadingCompleted(SVGDocumentLoaderEvent e)
		{
			// Runs on every completed load, replacing any earlier menu; the menu's constructor
			// reads the viewer's thumbnail setting.
			viewer.docker = new JSVGDockingMgr(viewer);
			viewer.createThumbnail();
		}

		public void documentLoadingCancelled(SVGDocumentLoaderEvent e)
		{
		}

		public void documentLoadingFailed(SVGDocumentLoaderEvent e)
		{
		}

		
	}
}
