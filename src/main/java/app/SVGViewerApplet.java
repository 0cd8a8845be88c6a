package app;

import app.swing.IViewerListener;
import app.swing.JSVGViewer;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JApplet;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.script.Interpreter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

/**
 * The main class of the Applet.
 * @stereotype display
 */

public class SVGViewerApplet extends JApplet
							implements 
								GVTTreeBuilderListener,
								ActionListener,
								Runnable,
								IViewerListener
{
	private static final long serialVersionUID = 1L;

	//Where the SVGViewer is referenced.
	protected JLayeredPane viewerReference = null;
	
	//The SVG Document to display.
	protected Document doc;
	
	//Holds the name of the SVG file to Download.
	private String svgFile;
	private String mainData;
	private ImageManager imageManager;
		
	private final Queue<String> scriptStrings = new ConcurrentLinkedQueue<String>();
	
	static String COOKIE_KEY = "THUMBNAIL_STATE=";
	static int COOKIE_KEY_LEN = COOKIE_KEY.length();
	static int COOKIE_KEY_LEN_PLUS_ONE = COOKIE_KEY_LEN + 1;


	/**
	 * The Initialization Method.
	 */
	public void init()
	{
		getContentPane().setLayout(new BorderLayout());
		
		//Create the GUI Interface
		mainData = getParameter("mainData");
		int width = getWidth();
		int height = getHeight();
		
		imageManager = new ImageManager(this, getParameter("imageSize")); 
		
		JSVGViewer aViewer = new JSVGViewer(this, "keymap.xml", width, height);
		viewerReference = aViewer;
		aViewer.addViewerListener(this);
		aViewer.getViewCanvas().addGVTTreeBuilderListener(this);
		getContentPane().add("Center",aViewer);
		
		try
		{
			//Create a Document Factory
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);

			String isSvgContentString = getParameter("isSvgContent");
			svgFile = getParameter("svgFile");
			Utility.locale = getParameter("locale");
			
			if(isSvgContentString != null && isSvgContentString.toLowerCase().equals("true"))
			{
				doc = f.createDocument(
						getCodeBase().toString(),
						new ByteArrayInputStream(svgFile.getBytes("UTF8"))
				);
			}
			else {
				URL u = new URL(getCodeBase(),svgFile);
				String sessionID = getParameter("sessionID");
				if(sessionID != null && sessionID != "")
				{
					URLConnection connection = u.openConnection();
					connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionID);
					doc = f.createDocument(u.toString(), connection.getInputStream());
				}
				else
					doc = f.createDocument(u.toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the Applet
	 */
	public void start()
	{
		try
		{
			// stop releases the viewer, so a start after it builds the viewer again
			if(viewerReference == null)
				init();
			getViewer().setDocument(doc);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the Applet
	 */
	public void stop()
	{
		try
		{
			
			getViewer().removeViewerListener(this);
			getViewer().getViewCanvas().removeGVTTreeBuilderListener(this);
			
			doc = null;
			svgFile = null;
			mainData = null;

			getContentPane().remove(viewerReference);
			getContentPane().removeAll();
			Label l = new Label("Test");
			getContentPane().add("Center",l);
			
			SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {
							getViewer().destroy();
							viewerReference = null;
						}
					}
				);
			SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {
							viewerReference = new JLayeredPane();
							viewerReference.setVisible(true);
						}
					}
				);
			SwingUtilities.invokeAndWait(
				new Runnable() {
					public void run() {
						viewerReference.setVisible(false);
						viewerReference = null;
					}
				}
			);

			getContentPane().removeAll();

			imageManager.dispose();
			imageManager = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		super.stop();
	}
	
	public void gvtBuildCompleted(GVTTreeBuilderEvent e)
	{
		try
		{
			String thumbnailState = "false";
			
			BridgeContext bridgeContext = getViewer().getViewCanvas().getBridgeContext();
									
	  		if(bridgeContext != null)
	  		{
	  			// interpreter get initialization
	  			Interpreter interpreter = bridgeContext.getInterpreter("text/ecmascript");
	  			if(interpreter != null)
	  			{	
	  				interpreter.bindObject("applet",this);
	  				interpreter.bindObject("isThumbnail",thumbnailState);
	  			}
	  			
	  		}
	  		
		}
		catch (Exception ex)
		{
			//Just print a stack trace.
			ex.printStackTrace();
		}
		
	}
	
	public void gvtBuildCancelled(GVTTreeBuilderEvent e){	}
	
	public void gvtBuildFailed(GVTTreeBuilderEvent e){	}
	
	public void gvtBuildStarted(GVTTreeBuilderEvent e){	}
	
	public int getClientWidth()
	{
		return getViewer().getWidth();
	}
	
	public int getClientHeight()
	{
		return getViewer().getHeight();
	}
	
	public Object getWindow(){
		return JSObject.getWindow(this);
	}
	
	public Object executeMethod(String methodName,Object[] argumentlist){
		JSObject jSObject = JSObject.getWindow(this);
		return jSObject.call(methodName,argumentlist);
	}
	
	public Object getDocument(){
		JSObject jSObject = JSObject.getWindow(this);
		return jSObject.getMember("document");
	}
	
	/**
	 * Sets the diagram transform back to its 
	 * default matrix.
	 */
	public void resetDigramTransform()
	{
		getViewer().getViewCanvas().resetRenderingTransform();
	}
	
	
	public void executeScript(String scriptCmd)
	{
		// queue the code, one script for each run
		scriptStrings.add(scriptCmd);

       	// ask for interpreter to excute
       	getViewer().getViewCanvas().getUpdateManager().getUpdateRunnableQueue().invokeLater(this);
	}
	
	public String getMainData() {
		return mainData;
	}
	
	public void setMainData(String mainData) {
		this.mainData = mainData;
	}
	
	public void run() {

		Interpreter interpreter = getViewer().getViewCanvas().getBridgeContext().getInterpreter("text/ecmascript");
		if(interpreter != null && !scriptStrings.isEmpty()){
			interpreter.evaluate(scriptStrings.poll());
		}
		
	}
	
	/**
	 * Returns the thumbnail state cookie for the key
	 * THUMBNAIL_STATE, otherwise the applet parameter.
	 */
	public String getParameter(String key) {
		if (key.equalsIgnoreCase("THUMBNAIL_STATE")) {
			return getThumbnailCookie();
		} else {
			return super.getParameter(key);
		}
	}
	
	/**
	 * Stores the action command in the thumbnail cookie.
	 * @param e                     The event raising this request.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		setThumbnailCookie(e.getActionCommand());
	}
	
	/**
	 * Finds the cookie that holds information about thumbnails.
	 */
	public String getThumbnailCookie()
	{
		String results = "";
		try
		{
			JSObject w = JSObject.getWindow(this);
			JSObject d = (JSObject) w.getMember("document");
			results = (String) d.getMember("cookie");
			String[] ss = results.split(";");

			int keyIndex;
			for(int i=0;i<ss.length;i++) {
				keyIndex = ss[i].indexOf(COOKIE_KEY);
				if(keyIndex >= 0 && ss[i].length() >= (keyIndex+COOKIE_KEY_LEN_PLUS_ONE) ) {
					if((ss[i].substring(keyIndex,(keyIndex+COOKIE_KEY_LEN))).equalsIgnoreCase(COOKIE_KEY)) {
						return ss[i].substring(keyIndex+COOKIE_KEY_LEN);
					}
				}
			}
			return "";
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	public void setThumbnailCookie(final String str)
	{
		try
		{
			JSObject w = JSObject.getWindow(this);
			JSObject d = (JSObject) w.getMember("document");
			String s = COOKIE_KEY + str +";";
			GregorianCalendar cal = new GregorianCalendar();
			cal.add(Calendar.DATE, 30);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yy", Locale.US);				
			s += " expires=" + sdf.format(cal.getTime()) + " 00:00:01 GMT";
			d.setMember("cookie",s);
		}
		catch(Exception e)
		{
			return;
		}
	}	
	
	/**
	 * Returns the SVG Document associated with the 
	 * current instance of the SVGViewerApplet.
	 */
	public org.w3c.dom.Document getSVGDocument()
	{
		return doc;
	}
	
	/**
	 * Creates an image file (JPG, PDF or PNG) using
	 * the SVG image currently on the screen.
	 * <p>
	 * Notes: format 0 is JPG, 1 is PDF and 2 is PNG.
	 */
	public void saveImage(int format)
	{
		imageManager.saveImage(format);
	}

	/**
	 * Returns the JSVGViewer associated with this
	 * SVGViewerApplet.
	 */
	public JSVGViewer getViewer() 
	{
		return (JSVGViewer) viewerReference;
	}
	
	/**
	 * Returns the title of the current HTML Doc
	 */
	public String getDocumentName()
	{
		JSObject browser = null;
		try
		{
			browser = JSObject.getWindow(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(browser != null)
		{
			JSObject doc = (JSObject)browser.getMember("document");
			return doc.getMember("title").toString();
		}
		
		return "New Document";
	}
	
	/**
	 * Prints an SVG Image using the Active Printer.
	 */
	public void printImage()
	{
		setEnabled(false);
		imageManager.printImage();
	}
	
	/**
	 * Prints a message to standard output.
	 * Only used if you need to debug this applet.
	 * @param message               The message to display
	 */
	public void displayMessage(String message)
	{
		System.out.println(message);
	}
}
