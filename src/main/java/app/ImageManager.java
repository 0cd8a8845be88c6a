package app;

import app.swing.IViewerListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.print.PrintTranscoder;
import org.w3c.dom.Document;

public class ImageManager {
	
	SVGViewerApplet applet = null;

	private String defaultImageSize; 
	public ImageManager(SVGViewerApplet applet, String defaultImageSize) {
		this.applet = applet;
		this.defaultImageSize = defaultImageSize;
		if(defaultImageSize == null || defaultImageSize == "")
			defaultImageSize = "1024";
		
	}
	
	public void dispose() {
		applet = null;
	}
	
	private String getValidFileName(String inputFileName) {
		String invalidCharacters = "\\/:*?\"<>|";
		for(int i=0; i<invalidCharacters.length(); i++) {
			inputFileName = inputFileName.replace(invalidCharacters.charAt(i), ' ');
		}
		return inputFileName;
	}
	
	/**
	 * Creates an image file (JPG, PDF or PNG) using
	 * the SVG image currently on the screen.
	 * <p>
	 * Notes: format 0 is JPG, 1 is PDF and 2 is PNG.
	 */
	public void saveImage(int format) 
	{
		try
		{
			//Create Our File Chooser
			SAFileChooser chooser = new SAFileChooser(this,format);
			if(format == IViewerListener.JPG_TYPE) {
				chooser.setDialogTitle(Utility.getLocalizedString("JPGSave"));
				chooser.setSelectedFile(new File(getValidFileName(applet.getDocumentName() + ".jpg")));
				chooser.addSizeIndicator(defaultImageSize);
			}
			else if (format == IViewerListener.PDF_TYPE) {
				chooser.setDialogTitle(Utility.getLocalizedString("PDFSave"));
				chooser.setSelectedFile(new File(getValidFileName(applet.getDocumentName() + ".pdf")));
			}
			else if (format == IViewerListener.PNG_TYPE) {
				chooser.setDialogTitle(Utility.getLocalizedString("PNGSave"));
				chooser.setSelectedFile(new File(getValidFileName(applet.getDocumentName() + ".png")));
				chooser.addSizeIndicator(defaultImageSize);
			}
			
			//If the user approved the selection
			//then continue to save the file.
			if (chooser.showSaveDialog(applet)==JFileChooser.APPROVE_OPTION)
			{
				//Grab a copy as an array of bytes
				ByteArrayOutputStream baos = generateImage(format,chooser.getImageSize());
				
				if(baos != null) {
					//Create the output file
					File f = chooser.getSelectedFile();
					f = new File(f.getParent()+File.separator+getValidFileName(f.getName()));
					try (FileOutputStream fos = new FileOutputStream(f)) {
						//Copy all of the byte data from the stream
						//to the output file.
						fos.write(baos.toByteArray()); // write it!
					}
					baos.close();
				}
			}
		}
		catch (IOException e)
		{
			//Print an Error Message
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates an image of the document in the given format.
	 * @param format         0 for JPG, 1 for PDF, 2 for PNG
	 * @param size           Width and height of the image (JPG and PNG only)
	 * @return               The image bytes, or null on failure
	 */
	private ByteArrayOutputStream generateImage(int format,int size) 
	{	
		Transcoder t = null;
		
		//Use the Batik API to transform it to the
		//output format we specified to generate.
		TranscoderInput input_svg_image =
			new TranscoderInput(
				(Document)applet.getSVGDocument().cloneNode(true));
		try
		{
			if(format == IViewerListener.PDF_TYPE) {
				//Loaded by name so the PDF library is only needed when used
				t = (Transcoder)Class.forName("org.apache.fop.svg.PDFTranscoder").newInstance();
			}
			else if(format == IViewerListener.PNG_TYPE) {
				t = new PNGTranscoder();
				//tuning
				t.addTranscodingHint(PNGTranscoder.KEY_WIDTH,new Float(size));
				t.addTranscodingHint(PNGTranscoder.KEY_HEIGHT,new Float(size));		
			}
			else if(format == IViewerListener.JPG_TYPE) {
				t = new JPEGTranscoder();
				//tuning
				t.addTranscodingHint(JPEGTranscoder.KEY_WIDTH,new Float(size));
				t.addTranscodingHint(JPEGTranscoder.KEY_HEIGHT,new Float(size));
				t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,new Float(1.0));
			}
			
			//Perform the creation of the File.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			t.transcode(input_svg_image,
					new TranscoderOutput(baos));
			
			return baos;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Prints an SVG Image using the Active Printer.
	 */
	public void printImage()
	{
		//Printing runs in its own thread so the
		//print dialog does not block the caller.
		Thread printThread = new Thread() {
			public void run()
			{
				try
				{
					//Open up a print dialog and set the
					//orientation to landscape.
					TranscoderInput input = new TranscoderInput((Document)applet.getSVGDocument().cloneNode(true));
					PrintTranscoder print = new PrintTranscoder();
					print.transcode(input, null);
					print.addTranscodingHint(PrintTranscoder.KEY_SHOW_PRINTER_DIALOG, new Boolean(true));
					print.addTranscodingHint(PrintTranscoder.KEY_PAGE_ORIENTATION, "landscape");
					
					//Print the image
					print.print();
				}
				catch (Exception e)
				{
					//Print out an Error Dialog
					e.printStackTrace();
				}
				finally {
					applet.setEnabled(true);
				}
			}
		};
		printThread.start();
	}
	
	
	//########################################################
	//Inner Class to handle prompting the user with a 
	//Dialog Box with which they can choose the filename and 
	//and location to save it to.
	//########################################################
	
	static class SAFileChooser extends JFileChooser
	{
		JPanel sizeContainer;
		JTextField sizeText;
		JLabel sizeLabel;
		private static final long serialVersionUID = 1L;
		int imageFormat;
		private final ImageManager imageManager;
		
		/**
		 * Creates a new instance of SAFileChooser.
		 */
		public SAFileChooser(ImageManager imageManager,int format)
		{
			super();
			this.imageManager = imageManager;
			sizeContainer = new JPanel();
			sizeText = new JTextField(3);
			sizeLabel = new JLabel(Utility.getLocalizedString("ImageSize"));
			
			imageFormat = format;
			
			setFileFilter(new FileFilter()
			{
				public boolean accept(File f)
				{
					String ext = "";

					if (f.isDirectory())
					{
						return true;
					}
					else if(imageFormat == IViewerListener.JPG_TYPE) {
						ext = "JPG";
					} 
					else if (imageFormat == IViewerListener.PDF_TYPE) {
						ext = "PDF";
					}
					else if (imageFormat == IViewerListener.PNG_TYPE) {
						ext = "PNG";
					}

					if (getExtension(f.getName().toUpperCase()).toUpperCase().equals(ext))
					{
						return true;
					}

					return false;
				}

				//Gets the extension of a file.
				private String getExtension(String s)
				{
					String ext = "";
					int i = s.lastIndexOf(".");

					if (i > 0 && i < s.length() - 1)
					{
						ext = s.substring(i + 1);
					}
					return ext;
				}

				//The description of this filter
				public String getDescription()
				{
					if(imageFormat == IViewerListener.JPG_TYPE) {
						return Utility.getLocalizedString("JPGFile") + " (*.jpg)";
					}
					else if (imageFormat == IViewerListener.PDF_TYPE) {
						return Utility.getLocalizedString("PDFFile") + " (*.pdf)";
					}
					else if (imageFormat == IViewerListener.PNG_TYPE) {
						return Utility.getLocalizedString("PNGFile") + " (*.png)";
					}
					return "*.*";
				}
			});
			setAcceptAllFileFilterUsed(false);
			
			//Create the size panel
			sizeContainer.setLayout(new FlowLayout(FlowLayout.TRAILING));
			sizeContainer.add(sizeLabel);
			sizeContainer.add(sizeText);
		}

		/**
		 * Approves the selection and continues to close the dialog.
		 */
		public void approveSelection()
		{
			String ext;
			if (imageFormat == IViewerListener.JPG_TYPE) {
				ext = ".jpg";
			}
			else if (imageFormat == IViewerListener.PDF_TYPE) {
				ext = ".pdf";
			}
			else {
				ext = ".png";
			}

			if(!getSelectedFile().getName().toLowerCase().endsWith(ext)) {
				setSelectedFile(
					new File(
						getSelectedFile().getParent()+File.separator+
						getSelectedFile().getName().replaceAll("\"","")+
						ext)
					);
			}
			
			boolean file_ok = true;

			if (getSelectedFile().exists())
			{
				int i = JOptionPane.showConfirmDialog(
					this,
					Utility.getLocalizedString("FileExists"),
					getDialogTitle(),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
				if (i != JOptionPane.OK_OPTION)
				{
					file_ok = false;
				}
			}

			if (file_ok)
			{
				super.approveSelection();
			}
		}
		
		/**
		 * Verifies that a string is a valid integer.
		 * @param value          The integer string to verify
		 * @return               True if an integer from 1 to 2975, false otherwise.
		 */
		private boolean isValidInteger(String value)
		{	
			try {
				if(value == null)
					return false;
				
				char[] digits = value.toCharArray();
				for(int i=0;i<digits.length;i++){
					if(!Character.isDigit(digits[i]))
						//this is not a valid integer
						return false;
				}
				
				int size = Integer.parseInt(value);
				if(size >= 1 && size <= 2975)
					return true;
				else
					return false;
			}
			catch(Exception e){
				return false;
			}
		}
		
		/**
		 * Adds the image size indicator to the File Chooser Dialog.
		 */
		public void addSizeIndicator(String defaultSize)
		{
			Container c = getSizeContainer();
			if(c != null)
			{			
				c.add(sizeContainer);
				((PlainDocument)sizeText.getDocument()).setDocumentFilter(new DocumentSizeFilter(this, 4));
				if(!isValidInteger(defaultSize)) {
					defaultSize = "1024";
				}				
				sizeText.setText(defaultSize);
			}
		}
		
		/**
		 * Returns the container of the File Chooser that holds the file filter drop down.
		 */
		private Container getSizeContainer()
		{
			return getContainerWithDropDown(this);
		}
		
		/**
		 * Returns a Container that has a Drop Down.
		 * @param c                The container to examine.
		 */
		private Container getContainerWithDropDown(Container c)
		{
			Container found = null;

			for (int i = 0; i < c.getComponentCount(); i++)
			{
				Component comp = c.getComponent(i);
				if (comp instanceof JComboBox && ((JComboBox) comp).getItemCount() > 0)
				{
					if(((JComboBox) comp).getItemAt(0) instanceof FileFilter)
					{
						found = c;
					}
				}
				else if (comp instanceof Container)
				{
					if(found== null)
						found = getContainerWithDropDown((Container) comp);
				}

			}

			return found;
		}
		
		/**
		 * Gets the size of the image output.
		 */
		public int getImageSize()
		{
			try
			{
				return Integer.parseInt(sizeText.getText());
			}
			catch (Exception e)
			{
				return 1024;
			}
		}
		
		/**
		 * Used to make sure only numbers can be entered
		 * into a text field.
		 */
		private static class DocumentSizeFilter extends DocumentFilter
		{
			private int maximumSize;
			private final SAFileChooser aFileChooser;
			
			DocumentSizeFilter(SAFileChooser fileChooser, int size)
			{
				aFileChooser = fileChooser;
				maximumSize = size;
			}
			
			public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
				throws BadLocationException
			{
				super.remove(fb, offset, length);
				if(fb.getDocument().getText(0,fb.getDocument().getLength()).equals("0")){
					JOptionPane.showMessageDialog(aFileChooser, Utility.getLocalizedString("SpecifyValidValue"));
					replace(fb,0,fb.getDocument().getLength(),"1024",null);
				}
			}
			
			public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException
			{
				if ((fb.getDocument().getLength() + text.length()) <= maximumSize && verifyInteger(fb,text))
				{
					super.insertString(fb, offset, text, attr);
				}
			}
			
			public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr)
				throws BadLocationException
			{
				String value = fb.getDocument().getText(0, fb.getDocument().getLength());
				String value2 = value.substring(0,offset)+text+value.substring(offset+length,value.length());
				if (aFileChooser.isValidInteger(value2))
				{
					super.replace(fb, offset, length, text, attr);
				}
			}
			
			/**
			 * Verifies that the text being inserted only contains integer characters. 
			 * @param fb             The filter bypass of the document
			 * @param text           The text being inserted
			 * @return True if this inserted value is a valid integer, false otherwise.
			 */
			private boolean verifyInteger(DocumentFilter.FilterBypass fb,String text)
			{
				try
				{
					String value = fb.getDocument().getText(0, fb.getDocument().getLength()) + text;
					if (value.length() == 0)
					{
						return true;
					}

					return aFileChooser.isValidInteger(value);
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}
	}
}
