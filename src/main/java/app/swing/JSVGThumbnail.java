/*
 * Floating thumbnail panel over a Batik SVG viewer: it shows a deep clone of the main view's
 * document in its own canvas, with a blue title bar for dragging and a zoom slider, and draws a
 * red rectangle for the part of the document the main view shows. Mouse events from the panel, its
 * children, the docking icon and the main view canvas all reach the same handlers. These map
 * coordinates into panel space with convertXY, then use the shared flags (isResizing,
 * isDraggingRedRect, isResizingRedRect, dragPanel.isDragging) to choose between resizing the panel
 * and moving or resizing the red rectangle. Release commits the change: a new panel size, a zoom
 * of the main view, or a recentering. The slider and the main view's scale are kept in step
 * through an exponential mapping guarded by settingSliderValue, and getState/setState round-trip
 * panel bounds plus docking state.
 */
package app.swing;

import app.swing.gvt.AffineUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.script.Interpreter;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.JGVTComponentListener;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.w3c.dom.svg.SVGDocument;

/**
 * Besides the panel itself, instances act as the listener for the main view canvas, the slider,
 * the thumbnail canvas, the drag panel and the docking icon, so each handler checks e.getSource()
 * before acting.
 */
public class JSVGThumbnail extends JPanel implements JGVTComponentListener, ChangeListener,
    MouseListener, MouseMotionListener {
  /**
   * Edge flags are single bits so they combine with OR: NORTHEAST 5 is NORTH|EAST, NORTHWEST 9 is
   * NORTH|WEST, SOUTHEAST 6 and SOUTHWEST 10 likewise; INSIDE and OUTSIDE are separate bits used
   * only for hits on the red rectangle.
   */
  static final int NORTH=0x0001;
  static final int SOUTH=0x0002;
  static final int EAST=0x0004; 
  static final int WEST=0x0008;
  static final int NORTHEAST=0x0005;
  static final int NORTHWEST=0x0009;
  static final int SOUTHEAST=0x0006;
  static final int SOUTHWEST=0x000a;
  static final int INSIDE=0x0010;
  static final int OUTSIDE=0x0020;

  /**
   * Serves both as the smallest canvas side allowed when resizing and as the canvas's initial y
   * offset in init, which equals BORDER_SIZE plus DRAG_PANEL_H.
   */
  public static final int MIN_THUMBNAIL_CANVAS_SIZE=30;
  public static final int MAX_SLIDER_AMOUNT=100;
  public static final int DRAG_PANEL_H=25;
  public static final int SLIDER_H=16;
  public static final int BORDER_SIZE=5;
  public static final int BORDERS_Y=BORDER_SIZE*2;
  public static final int BORDERS_X=BORDER_SIZE*2;
  /**
   * Width in pixels of the band along each panel edge that acrossBorder treats as a resize handle.
   */
  static int MAX_RESIZE_IN=BORDER_SIZE; 
  public static final int THUMBNAIL_OUTER_STARTING_WIDTH=150;
  /**
   * 150 outer minus 10 for the left and right borders, so the canvas starts 140 pixels wide.
   */
  public static final int THUMBNAIL_CANVAS_STARTING_WIDTH=THUMBNAIL_OUTER_STARTING_WIDTH-BORDERS_X;  

  JSVGViewCanvas thumbnailCanvas = null;
  public DragPanel dragPanel = null;
  protected JSlider slider = null;
  protected JSVGViewer viewer = null;
  protected JSVGDockingMgr docker = null;
  protected JButton dockingIcon = null;
  /**
   * Edge flags under the pointer at the last move or press; calcNewThumbnailBounds reads it to
   * tell which way a resize grows.
   */
  protected int thumbnailResizeBorder = 0;
  /**
   * Set while componentTransformChanged moves the slider, so the stateChanged that setValue fires
   * does not zoom the view a second time.
   */
  protected boolean settingSliderValue = false;
  /**
   * Edge flags from the previous mouseMoved, so the default cursor is restored only on the move
   * that leaves an edge.
   */
  protected int prevBorder=0;
  /**
   * Outline last drawn in XOR mode on the main view during a resize; drawing it again erases it.
   */
  protected Rectangle lastThumbnailDragRect=null;
  /**
   * Panel location when a resize began; new bounds are measured from it.
   */
  Point startLocation = null;
  public boolean isResizing=false;
  int startX=0, startY=0;
  /**
   * True while the constructor or setState runs.
   */
  public boolean isInitializing=true;
  boolean isDraggingRedRect=false;
  boolean isResizingRedRect=false;
  int startRedX=0, startRedY=0;
  /**
   * Width/height ratio of the main view canvas, computed on first use by widthForHeight or
   * heightForWidth and reused after that; -1 means not yet computed.
   */
  float viewAspectRatio=-1.0f;

  protected int redRectBorder=0;
  /**
   * Red rectangle in panel coordinates as last painted; setRedRect and getBorderFor read it.
   */
  protected Rectangle redRect = new Rectangle();
  /**
   * Working copy of redRect edited during a red-rectangle drag and applied on release.
   */
  protected Rectangle dragRedRect = new Rectangle();

  /**
   * Separator between the four bound values in the state string.
   */
  static String DELIM = "X";
  /**
   * Wiring order matters: init needs the canvas and the docking icon, and the listeners below need
   * the slider and drag panel that init creates.
   */
  public JSVGThumbnail(JSVGViewer viewer) {
    isInitializing=true;
    this.viewer = viewer;
    thumbnailCanvas = new JSVGViewCanvas(this.viewer.getViewCanvas(),
                                         this.viewer.cursorManager);
    addThumbnailCanvasListeners();
    dockingIcon = this.viewer.dockingIcon;
    init();
    docker = this.viewer.getDocker();
    this.viewer.getViewCanvas().addJGVTComponentListener(this);
    addMouseMotionListener(this);
    this.viewer.getViewCanvas().addMouseMotionListener(this);
    slider.addMouseMotionListener(this);
    thumbnailCanvas.addMouseMotionListener(this);
    dragPanel.addMouseMotionListener(this);
    dockingIcon.addMouseMotionListener(this);
    addMouseListener(this);
    this.viewer.getViewCanvas().addMouseListener(this);
    slider.addMouseListener(this);
    thumbnailCanvas.addMouseListener(this);
    dragPanel.addMouseListener(this);
    dockingIcon.addMouseListener(this);
    isInitializing=false;
  }

  public JSVGViewCanvas getThumbnailCanvas(){
    return thumbnailCanvas;
  }

  protected void init(){  
    setLayout(null);
    // Keeps the view's aspect ratio: for an 800x600 view, h = 140*600/800 = 105.
    int h =THUMBNAIL_CANVAS_STARTING_WIDTH*viewer.viewCanvasHeight()/viewer.viewCanvasWidth();
    add(thumbnailCanvas);  
    // Puts the canvas just below the drag panel (y 30 = 5 + 25).
    thumbnailCanvas.setBounds(BORDER_SIZE,MIN_THUMBNAIL_CANVAS_SIZE, THUMBNAIL_CANVAS_STARTING_WIDTH,h);
    thumbnailCanvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
    // A deep clone, so the thumbnail's scripts and updates change a separate document from the
    // main view's.
    thumbnailCanvas.setDocument((SVGDocument)viewer.getViewCanvas().getSVGDocument().cloneNode(true));
    thumbnailCanvas.setVisible(true);
    dragPanel = new DragPanel(viewer,this); // blue drag panel
    setBorder(BorderFactory.createRaisedBevelBorder());
    add(dragPanel);
    dragPanel.setLocation(BORDER_SIZE,BORDER_SIZE);

    slider = new JSlider(0, MAX_SLIDER_AMOUNT); // horizontal
    slider.addChangeListener(this);
    // The slider sits right below the canvas, at y 30 + h.
    slider.setBounds(BORDER_SIZE,MIN_THUMBNAIL_CANVAS_SIZE+h,THUMBNAIL_CANVAS_STARTING_WIDTH,SLIDER_H);
    add(slider);
    // Starts at the top-right corner; with an 800-wide view x = 5 + 800 + 1 - 150 = 656 and y = 5.
    setBounds(maxRepositionX(),minRepositionY(),THUMBNAIL_OUTER_STARTING_WIDTH,thumbnailOuterHeight());
    setVisible(true);
  }

  protected int minRepositionX(){ return BORDER_SIZE;}
  protected int minRepositionY(){ return BORDER_SIZE;}
  /**
   * Largest panel x that keeps its right edge at BORDER_SIZE + view width + 1; the one-argument
   * form uses a given outer width in place of the current one.
   */
  protected int maxRepositionX(){
    return BORDER_SIZE+viewer.viewCanvasWidth()+1-thumbnailOuterWidth();
  }
  protected int maxRepositionX(int thumbnailOuterW){
    return BORDER_SIZE+viewer.viewCanvasWidth()+1-thumbnailOuterW;
  }
  protected int maxRepositionY(){
    return BORDER_SIZE+viewer.viewCanvasHeight()+1-thumbnailOuterHeight();
  }
  protected int maxRepositionY(int thumbnailOuterH){
    return BORDER_SIZE+viewer.viewCanvasHeight()+1-thumbnailOuterH;
  }
  protected int minThumbnailX(){ return BORDER_SIZE;}
  protected int minThumbnailY(){ return BORDER_SIZE;}
  protected int thumbnailOuterWidth(){ return BORDERS_X+thumbnailCanvas.getWidth();}
  protected int thumbnailOuterWidth(int thumbnailCanvasW){ return BORDERS_X+thumbnailCanvasW;}
  protected int thumbnailCanvasWidth(int thumbnailOuterW){ return thumbnailOuterW-BORDERS_X;}
  protected int thumbnailOuterHeight(){
    // Canvas height plus top and bottom borders, title bar and slider: a 105-high canvas gives 105
    // + 10 + 25 + 16 = 156.
    return thumbnailCanvas.getHeight()+BORDERS_Y+DRAG_PANEL_H+SLIDER_H;
  }
  protected int thumbnailOuterHeight(int thumbnailCanvasH){
    return thumbnailCanvasH+BORDERS_Y+DRAG_PANEL_H+SLIDER_H;
  }
  protected int thumbnailCanvasHeight(int thumbnailOuterH){
    return thumbnailOuterH-(BORDERS_Y+DRAG_PANEL_H+SLIDER_H);
  }
  protected int maxThumbnailW(){ 
    return maxThumbnailCanvasW()+BORDERS_X;
  }
  protected int maxThumbnailH(){
    return maxThumbnailCanvasH()+BORDERS_Y+DRAG_PANEL_H+SLIDER_H;
  }  
  protected int minThumbnailCanvasX(){ return BORDER_SIZE;}
  protected int minThumbnailCanvasY(){ return BORDER_SIZE+dragPanel.getHeight();}
  /**
   * Right and bottom limits are the last pixel row or column of the canvas in panel coordinates,
   * hence the -1.
   */
  protected int maxThumbnailCanvasX(){ return BORDER_SIZE+thumbnailCanvas.getWidth()-1;}
  protected int maxThumbnailCanvasY(){
    return BORDER_SIZE+(dragPanel.getHeight()+thumbnailCanvas.getHeight()-1);
  }
  /**
   * The canvas may grow to at most half of the main view in each direction.
   */
  protected int maxThumbnailCanvasW(){
    return viewer.viewCanvasWidth()/2;
  }
  protected int maxThumbnailCanvasH(){
    return viewer.viewCanvasHeight()/2;
  }


  protected int getThumbnailHeight(int w){
    try {
      // Subtracts the side borders from the outer width and scales by view height/width, rounding
      // half up: w 150 on an 800x600 view gives 140 * 0.75 + 0.5 = 105.5, so 105.
      return (int)((w-BORDERS_X) * ((double)viewer.viewCanvasHeight()/(double)viewer.viewCanvasWidth())+0.5);
    }catch(Exception e){
      return w;
    }
  }


  public String getState(){
    // Format is docker state, "!", then x, y, width and height joined by DELIM, such as
    // "...!656X5X150X156".
    return docker.getState() + "!"+toStateStr(getBounds());
  }

  protected String toStateStr(Rectangle r){
    return r.x+DELIM+r.y+DELIM+r.width+DELIM+r.height;
  }
  
  public void setState(String state){

    // The old flag is saved and restored in the finally block, so nested or early returns leave it
    // as it was.
    boolean reset = isInitializing;
    isInitializing = true;
    try {
      String[] tokens = state.split("!");
      // A string with no "!" is ignored without changing anything.
      if ( tokens.length < 2) return;
      String dockerState = tokens[0];
      // Docker state is applied before the bounds are parsed, so it still takes effect when the
      // bounds part is malformed.
      docker.setState(dockerState);
      String thumbnailState = tokens[1];
      try {
        String[] bounds = thumbnailState.split(DELIM);
        // Needs exactly four values; anything else or a non-integer value leaves the panel where
        // it is.
        if ( bounds == null || bounds.length != 4) return;
        int x=0, y=0, w=0, h=0;
        try {
          x = Integer.parseInt(bounds[0]);
          y = Integer.parseInt(bounds[1]);
          w = Integer.parseInt(bounds[2]);
          h = Integer.parseInt(bounds[3]); 
        }catch (Exception e) {
          return;
        }
        
        // Width and height are clamped and re-derived there, so stored sizes larger than the
        // current view shrink to fit.
        setThumbnailRectangle(x,y,w,h);
        return;

      }catch (Exception e) { //String.split threw an exception
        return;
      }
    } finally {
      isInitializing = reset;
    }
  }

    /**
     * ComponentListener methods
     */

  public void componentTransformChanged(ComponentEvent e) {
        // Returns at once while this class is setting the slider itself, which keeps the two
        // listeners from calling each other.
        if (settingSliderValue) return;
        double scale =
            viewer.getViewCanvas().getRenderingTransform().getScaleX();

        // inverse of the exponential mapping used in stateChanged
        int sliderValue = (int)((Math.log(scale)+2.773f)*100.0/5.6f + 0.5);

        // Zoom levels beyond the slider's range pin it to 0 or 100.
        if (sliderValue < 0) sliderValue = 0;
        if (sliderValue > MAX_SLIDER_AMOUNT) sliderValue = MAX_SLIDER_AMOUNT;

        settingSliderValue = true;
        slider.setValue(sliderValue);
        settingSliderValue = false;
    }

    /**
     * ChangeListener method
     */
  public void stateChanged(ChangeEvent e) {
        if (settingSliderValue) return;
        // Slider events during a panel resize do not zoom.
        if ( isResizing) return;
        // scale = exp(x * 5.6 / 100 - 2.773)
        float scale
            = (float)Math.exp(slider.getValue() * 5.6 / 100.0 - 2.773);

        // Passes whether the user is still dragging the knob, together with the absolute scale.
        AffineUtils.zoomAbsolute(this.viewer.getViewCanvas(),scale,slider.getValueIsAdjusting());
    }

  public void mouseExited(MouseEvent e){
    if ( isResizing) return;
    if(dragPanel.isDragging)
      return;
    // Leaving the thumbnail while auto-hide has it shown hides it again, but not during a resize
    // or title-bar drag.
    if(e.getSource()==viewer.thumbnail && docker.isAutoHideShow())
      docker.setAutoHideHide();
  }
  public void mouseEntered(MouseEvent e){
  }
  public void mouseMoved(MouseEvent e){
    // Hovering the docking icon reveals an auto-hidden thumbnail; this is checked before the drag
    // guards so it works whatever state the flags are in.
    if(e.getSource()==viewer.dockingIcon && docker.isAutoHideHide()){
      docker.setAutoHideShow();
      return;
    }
    if(dragPanel.isDragging)
      return;
    if ( isResizing) return;
    if ( isDraggingRedRect) return;
    if ( isResizingRedRect) return;
    // Panel-edge handles take precedence over red-rectangle handles, since a pointer in the outer
    // band never gets a red-rectangle cursor.
    thumbnailResizeBorder = acrossBorder(e);
    if (thumbnailResizeBorder != 0) { // resizing cursor in thumbnail
      viewer.cursorManager.setSecondaryCursor(this,thumbnailResizeBorder);
      viewer.cursorManager.setSecondaryCursor(thumbnailCanvas,thumbnailResizeBorder);
    } else if ( e.getSource() == thumbnailCanvas) {
      redRectBorder = redRectangleBorder(e);
      viewer.cursorManager.setSecondaryCursor(thumbnailCanvas,redRectBorder);
    } else if ( thumbnailResizeBorder != prevBorder ) { // thumbnailResizeBorder is 0
      // default cursor everywhere else 
      viewer.cursorManager.setSecondaryCursor(this,0);
    }
    // Recorded on every move so the else branch above runs once per exit from an edge, not on
    // every move.
    prevBorder = thumbnailResizeBorder; 
    if ( e.getSource() == viewer.getViewCanvas() ){
      // Moving over the main view hides a thumbnail that auto-hide has shown.
      if ( docker.isAutoHideShow()) docker.setAutoHideHide();
    }
  }
  public void mouseClicked(MouseEvent e){
    // Exact comparison, so a click with any modifier key held is ignored.
    if ( e.getModifiers() != InputEvent.BUTTON1_MASK) return;
    if ( e.getSource() == dockingIcon){
      // Clicking the docking icon docks the thumbnail when it is floating or hidden.
      if ( docker.isFloating() || docker.isHidden()) docker.setDocked();
    }
  }

  public void mousePressed(MouseEvent e){
    // In AWT META_MASK equals BUTTON3_MASK, so a plain right-button press opens the docker's menu
    // at the pointer.
    if ( e.getModifiers() == InputEvent.META_MASK ){
      docker.show((Component)e.getSource(), e.getX(), e.getY());
      return;
    }
    if(dragPanel.isDragging)
      return;
    if ( e.getModifiers() != InputEvent.BUTTON1_MASK) return;
    thumbnailResizeBorder = acrossBorder(e);
    // The flags are never negative, so > 0 means some edge was hit; the start point and location
    // anchor calcNewThumbnailBounds.
    if (thumbnailResizeBorder > 0 ) {  
      isResizing = true; 
      Point p = convertXY(e);
      startX = p.x;
      startY = p.y;
      startLocation = getLocation();
    } else if ( e.getSource() == thumbnailCanvas ){
      redRectBorder = redRectangleBorder(e);
      // A press inside the rectangle's inner area moves it; on its edge band it resizes; OUTSIDE
      // starts nothing, and the release handler treats it as a click.
      if ( redRectBorder == INSIDE ){
        Point p = convertXY(e);
        isDraggingRedRect=true;
        startRedX = p.x;
        startRedY = p.y;
        // The working copy starts equal to redRect, so the first drag event's erase undraws the
        // rectangle already on screen.
        dragRedRect = new Rectangle(redRect);
      } else if ( redRectBorder > 0 && redRectBorder != OUTSIDE) {
        Point p = convertXY(e);
        isResizingRedRect=true;
        startRedX = p.x;
        startRedY = p.y;
        dragRedRect = new Rectangle(redRect);
      }
    }
 }

  public void mouseDragged(MouseEvent e){
    if( isResizing ) {
      // The resize outline is drawn on the main view, because the panel has not been resized yet.
      Graphics g = viewer.getViewCanvas().getGraphics();
      // erase last rectangle
      if ( lastThumbnailDragRect != null) {
        g.setXORMode(Color.white);
        g.setColor(Color.BLACK);
        g.drawRect(lastThumbnailDragRect.x,lastThumbnailDragRect.y,lastThumbnailDragRect.width,lastThumbnailDragRect.height);
      }
      Point p2 = convertXY(e);
      Rectangle newRect = calcNewThumbnailBounds(p2);
      g.setXORMode(Color.white);
      g.setColor(Color.black);
      g.drawRect(newRect.x,newRect.y,newRect.width,newRect.height);
      g.dispose();
      // Saved so the next drag event or the release can erase this outline with a second XOR draw.
      lastThumbnailDragRect = new Rectangle(newRect);
    } else if((isResizingRedRect||isDraggingRedRect) && e.getSource() == thumbnailCanvas ){
      Graphics g = getGraphics();
      // erase last rectangle
      g.setXORMode(Color.white);
      g.setColor(Color.RED);
      // Redrawing the previous working rectangle in XOR mode erases it.
      g.drawRect(dragRedRect.x,dragRedRect.y,dragRedRect.width,dragRedRect.height);

      Point p2 = convertXY(e);
      // Clamping the pointer to the canvas area keeps the delta from reaching outside the
      // thumbnail.
      p2.x = limitX(p2.x);
      p2.y = limitY(p2.y);
      int xval= p2.x - startRedX;
      int yval= p2.y - startRedY;
      if ( isResizingRedRect) { // 2d
        // Deltas are always measured against redRect, not the last working copy, so each event
        // starts fresh from the start of the drag.
        setRedRect(xval,yval);
        applyResizeLimits();  
      } else { // if ( isDraggingRedRect) // horizontal and vertical
        dragRedRect.x = redRect.x + xval;
        dragRedRect.y = redRect.y + yval;
        applyMoveLimits();
      }
      g.setXORMode(Color.white);
      g.setColor(Color.RED);
      g.drawRect(dragRedRect.x,dragRedRect.y,dragRedRect.width,dragRedRect.height);
      g.dispose();
     }
  }
 
  public void mouseReleased(MouseEvent e){
    if(dragPanel.isDragging)
      return;
    int modifiers = e.getModifiers();
    if( isResizing ) {
      // Erases the final outline before the panel is resized under it.
      if ( lastThumbnailDragRect != null) {
        Graphics g = viewer.getViewCanvas().getGraphics();
        g.setXORMode(Color.white);
        g.setColor(Color.black);
        g.drawRect(lastThumbnailDragRect.x,lastThumbnailDragRect.y,lastThumbnailDragRect.width,lastThumbnailDragRect.height);
        g.dispose();
        lastThumbnailDragRect = null;
      }
        if ( thumbnailResizeBorder != 0 ) { 
          Point p2 = convertXY(e);
          Rectangle bnds = calcNewThumbnailBounds(p2);
          // Recomputed from the release point so the final size matches the last outline shown.
          setAllThumbnailDimensions(bnds);
        }
      isResizing=false;
      // Docking is re-checked because a resize can move the panel into or out of the docking
      // corner.
      checkDockingStatusAfterRelease();
      viewer.saveThumbnailState();
    } else if ( isDraggingRedRect || isResizingRedRect ) {
      isDraggingRedRect=false;
      isResizingRedRect=false;
      // Zooms only if the rectangle actually changed, so a press and release in place leaves the
      // view alone.
      if ( dragRedRect.equals(redRect) == false) {
        setRedRectBounds(dragRedRect);
        redRectBorder = redRectangleBorder(e); // to reset cursors
        viewer.cursorManager.setSecondaryCursor(thumbnailCanvas,redRectBorder);
      }
    } else if ( modifiers == InputEvent.BUTTON1_MASK ){ 
      redRectBorder = redRectangleBorder(e);
      if ( redRectBorder == OUTSIDE ) { // center the view on the clicked point
        Point p2 = convertXY(e);
        // Converts the panel point to canvas-local coordinates by removing the left border and the
        // top border plus title bar before centering.
        AffineUtils.center(thumbnailCanvas, p2.x-BORDER_SIZE, p2.y-BORDER_SIZE-DRAG_PANEL_H);
              // The pointer now falls inside the recentered rectangle, so the move cursor is set
              // without a new hit test.
              redRectBorder = INSIDE; 
              viewer.cursorManager.setSecondaryCursor(thumbnailCanvas,redRectBorder);
      } else {
        resetCursors(e);
      }
    } else {
        resetCursors(e);
    }
  }

  protected void setAllThumbnailDimensions(Rectangle r){
      // r is in outer-panel units; the borders, title bar and slider are taken off to get the
      // canvas size.
      int thumbnailCanvasW=thumbnailCanvasWidth(r.width);
      int thumbnailCanvasH=thumbnailCanvasHeight(r.height);
      try {
        thumbnailCanvas.setSize(thumbnailCanvasW,thumbnailCanvasH);
        dragPanel.setSize(thumbnailCanvasW,dragPanel.getHeight());
        // The slider is moved to sit just below the resized canvas.
        slider.setLocation(slider.getX(),
                              BORDER_SIZE+dragPanel.getHeight()+thumbnailCanvasH);
        slider.setSize(thumbnailCanvasW,SLIDER_H);
        // Panel bounds are set after the children so the new layout is in place when it repaints.
        setBounds(r);
        dragPanel.validate();
      } catch (Exception e) {
      }
  }

  public void resetCursors(MouseEvent e){
    redRectBorder = redRectangleBorder(e);
    viewer.cursorManager.setSecondaryCursor(thumbnailCanvas,redRectBorder);
  }

  public void resetCursors(){
    // Hit-tests the last pointer position the thumbnail canvas recorded, since paint has no mouse
    // event at hand.
    redRectBorder = getBorderFor(thumbnailCanvas,
                  thumbnailCanvas.locationListener.getLastX(),thumbnailCanvas.locationListener.getLastY());
    viewer.cursorManager.setSecondaryCursor(thumbnailCanvas,redRectBorder);
  }


  protected void setRedRectBounds(Rectangle bdragRedRect) {
    // Converts from panel coordinates to canvas-local ones by removing the left border and the top
    // border plus title bar, then zooms the thumbnail canvas to that region.
    AffineUtils.rectangleZoom(thumbnailCanvas, new Rectangle(bdragRedRect.x-BORDER_SIZE,
                                           bdragRedRect.y-DRAG_PANEL_H-BORDER_SIZE,
                                           bdragRedRect.width,bdragRedRect.height));
  }
  public void paint(Graphics g){
    // Children paint first, then the red rectangle goes on top in XOR mode.
    super.paint(g);
    g.setColor(Color.WHITE);
    g.setXORMode(Color.RED);
    // Recomputed on every paint so the rectangle follows the main view's current transform.
    redRect = computeRedRect();
    g.drawRect(redRect.x, redRect.y, redRect.width, redRect.height);
    resetCursors();
  }

  /**
   * Maps the main view's visible area into thumbnail coordinates, clipped to the canvas.
   */
  public Rectangle computeRedRect(){

    AffineTransform at = viewer.getViewCanvas().getRenderingTransform();
    double scx = at.getScaleX();
    double scy = at.getScaleY();
    // The negated translation is the offset, in zoomed pixels, of the view's top-left corner into
    // the document.
    double vcx = -at.getTranslateX();
    double vcy = -at.getTranslateY();

    double vw = viewer.viewCanvasWidth();
    double vh = viewer.viewCanvasHeight();
    double tww = thumbnailCanvas.getWidth();
    double twh = thumbnailCanvas.getHeight();

    // Example: view 800 wide, thumbnail 140, scale 2, translateX -400 gives vcx 400, so redX = 0.5
    // + 400*140/1600 = 35, then 40 after the border; redW = 140/2 = 70.
    int redX  = (int)(0.5+vcx*tww/(scx*vw));
    int redY  = (int)(0.5+vcy*twh/(scy*vh));

    redY+=(dragPanel.getHeight()+BORDER_SIZE);
    redX+=BORDER_SIZE;
    int redW = (int)(0.5+tww/scx);
    int redH = (int)(0.5+twh/scy);
    // A negative offset means blank space shows left of the document; the width shrinks by that
    // amount scaled into the thumbnail.
    if ( vcx < 0) {
      // clipped on left - clip on right as well
      redW += (int)(0.5+(vcx/scx)*tww/vw);
    }
    if ( vcy < 0) {
      // clipped on top - clip on bottom as well
      redH += (int)(0.5+(vcy/scy)*twh/vh);
    }
    int ltw=minThumbnailCanvasX();
    int rtw=maxThumbnailCanvasX();
    int ttw=minThumbnailCanvasY();
    int btw=maxThumbnailCanvasY();
    final int minSize=2;
    int minW=minSize;
    int minH=minSize;
    
    // Clamps the origin to the canvas, then caps the size at what fits from there; a floor of 2
    // keeps the rectangle visible, but maxW wins when it is smaller.
    if ( redX < ltw ) redX = ltw;
    if ( redX > rtw ) redX = rtw;
    if ( redY < ttw ) redY = ttw;
    if ( redY > btw ) redY = btw;
    int maxW=rtw-redX;
    int maxH=btw-redY;
    if ( redW < minW) redW = minW;
    if ( redW > maxW) redW = maxW;
    if ( redH < minH) redH = minH;
    if ( redH > maxH) redH = maxH;
      
    return new Rectangle(redX,redY,redW,redH);
  }

  /**
   * Builds dragRedRect from redRect plus the pointer delta for the grabbed handle; the other side
   * is then derived from the view's aspect ratio.
   */
  protected void setRedRect(int x, int y){
    // RESIZE:
    dragRedRect.x = redRect.x;
    dragRedRect.y = redRect.y;
    dragRedRect.width = redRect.width;
    dragRedRect.height = redRect.height;

    // Corners take the width change from x and derive the height; conformHeightTo(NORTH) keeps the
    // top edge fixed, SOUTH keeps the bottom.
    if ( redRectBorder == NORTHWEST) {
      dragRedRect.x += x;
      dragRedRect.y += y;
      dragRedRect.width -= x;
      conformHeightTo(NORTH);
    } else if ( redRectBorder == NORTHEAST) {
      dragRedRect.width += x;
      dragRedRect.y += y;
      conformHeightTo(NORTH);
    } else if ( redRectBorder == SOUTHWEST) {
      dragRedRect.x += x;
      dragRedRect.width -= x;
      dragRedRect.height += y;
      conformHeightTo(SOUTH);
    } else if ( redRectBorder == SOUTHEAST) {
      dragRedRect.width += x;
      dragRedRect.height += y;
      conformHeightTo(SOUTH);
    } else if ( redRectBorder == NORTH) {
      dragRedRect.y += y;
      dragRedRect.height -= y;
      setSideGrowth(x,y);
    } else if ( redRectBorder == WEST) {
      dragRedRect.x += x;
      dragRedRect.width -= x;
      setSideGrowth(x,y);
    } else if ( redRectBorder == SOUTH) {
      dragRedRect.height += y;
      setSideGrowth(x,y);
    } else if ( redRectBorder == EAST) {
      dragRedRect.width += x;
      setSideGrowth(x,y);
    } 
  }

  /**
   * Sets the other dimension from the aspect ratio and moves the origin back by half the change so
   * the rectangle stays centred; for a 4:3 view, height 60 gives width 80, and from 70 that moves
   * x left by 5.
   */
  protected void setSideGrowth(int x, int y){
    if ( redRectBorder == NORTH ||
          redRectBorder == SOUTH) {
      int gw = widthForHeight(dragRedRect.height);
      int dw = gw - dragRedRect.width;
      dragRedRect.width = gw;
      dragRedRect.x -= (int)(dw*0.5f);
    } else if ( redRectBorder == WEST ||
                 redRectBorder == EAST) {
      int gh = heightForWidth(dragRedRect.width);
      int dh = gh - dragRedRect.height; 
      dragRedRect.height = gh;
      dragRedRect.y -= (int)(dh*0.5f);
    }
  }

  /**
   * Clamps a panel x to the canvas's first and last columns.
   */
  protected int limitX(int x){
    if ( x < minThumbnailCanvasX()) x=minThumbnailCanvasX();
    if ( x > maxThumbnailCanvasX()) x=maxThumbnailCanvasX();
    return x;
  }
  protected int limitY(int y){
    if ( y < minThumbnailCanvasY()) y=minThumbnailCanvasY();
    if ( y > maxThumbnailCanvasY()) y=maxThumbnailCanvasY();
    return y;
  }

  /**
   * Shifts the rectangle back inside the canvas without resizing it; the left and top checks run
   * first, so a rectangle wider than the canvas ends up aligned to the right edge.
   */
  protected void applyMoveLimits(){
    if ( dragRedRect.x < minThumbnailCanvasX() )
      dragRedRect.x = minThumbnailCanvasX();
    if ( dragRedRect.y < minThumbnailCanvasY() )
      dragRedRect.y = minThumbnailCanvasY();
    if ( dragRedRect.x+dragRedRect.width > maxThumbnailCanvasX()) 
      dragRedRect.x = maxThumbnailCanvasX()-dragRedRect.width;
    if ( dragRedRect.y+dragRedRect.height > maxThumbnailCanvasY())
      dragRedRect.y = maxThumbnailCanvasY()-dragRedRect.height;
  }
  /**
   * Handles only the first edge found outside the canvas, in order top, left, bottom, right, then
   * rechecks the two edges across from it, because fixing one side re-derives the other dimension.
   */
  protected void applyResizeLimits(){
    if ( limitTop() ){
      limitLeft();
      limitRight();
      return;
    }
    if ( limitLeft() ){
      limitTop();
      limitBottom();
      return;
    }
    if ( limitBottom() ){
      limitLeft();
      limitRight();
      return;
    }
    if ( limitRight() ){
      limitTop();
      limitBottom();
      return;
    }
  }

  protected boolean limitTop(){
    // overlap is how many pixels the rectangle extends above the canvas top.
    int overlap = minThumbnailCanvasY()-dragRedRect.y;
    if ( overlap > 0) {
      // For handles on the top edge or the west and east sides, the rectangle moves down by the
      // overlap; south handles pull the top edge in, which reduces the height. The width then
      // follows the height, keeping the west or east edge fixed.
      if ( redRectBorder == NORTHWEST ){ 
        moveY(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == NORTHEAST ){
        moveY(overlap);
        conformWidthTo(EAST);
      } else if ( redRectBorder == SOUTHWEST) {
        pullInY(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == SOUTHEAST) {
        pullInY(overlap);
        conformWidthTo(EAST);
      } else if ( redRectBorder == NORTH ) {
        moveY(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == WEST ) {
        moveY(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == SOUTH ) {
        pullInY(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == EAST ) {
        moveY(overlap);
        conformWidthTo(EAST);
      }
      return true;
    }
    return false;
  }

  protected boolean limitBottom(){
    // Overlap below the canvas bottom: top-edge handles shrink the height, the others move the
    // rectangle up.
    int overlap = dragRedRect.y+dragRedRect.height - maxThumbnailCanvasY();
    if ( overlap > 0) {
      if ( redRectBorder == NORTHWEST ){ 
        shrinkH(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == NORTHEAST ){
        shrinkH(overlap);
        conformWidthTo(EAST);
      } else if ( redRectBorder == SOUTHWEST) {
        moveY(-overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == SOUTHEAST) {
        moveY(-overlap);
        conformWidthTo(EAST);
      } else if ( redRectBorder == NORTH ) {
        shrinkH(overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == WEST ) {
        moveY(-overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == SOUTH ) {
        moveY(-overlap);
        conformWidthTo(WEST);
      } else if ( redRectBorder == EAST ) {
        moveY(-overlap);
        conformWidthTo(EAST);
      }
      return true;
    }
    return false;
  }
  protected boolean limitLeft(){
    // Overlap left of the canvas: east-side handles pull the left edge in, the others move the
    // rectangle right.
    int overlap = minThumbnailCanvasX()-dragRedRect.x;
    if ( overlap > 0) {
      if ( redRectBorder == NORTHWEST ){ 
        moveX(overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == NORTHEAST ){
        pullInX(overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == SOUTHWEST) {
        moveX(overlap);
        conformHeightTo(SOUTH);
      } else if ( redRectBorder == SOUTHEAST) {
        pullInX(overlap);
        conformHeightTo(SOUTH);
      } else if ( redRectBorder == NORTH ) {
        moveX(overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == WEST ) {
        moveX(overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == SOUTH ) {
        moveX(overlap);
        conformHeightTo(SOUTH);
      } else if ( redRectBorder == EAST ) {
        pullInX(overlap);
        conformHeightTo(NORTH);
      }
      return true;
    }
    return false;
  }
  protected boolean limitRight(){
    // Overlap right of the canvas: east-side handles shrink the width, the others move the
    // rectangle left.
    int overlap = dragRedRect.x+dragRedRect.width - maxThumbnailCanvasX();
    if ( overlap > 0) {
      if ( redRectBorder == NORTHWEST ){ 
        moveX(-overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == NORTHEAST ){
        shrinkW(overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == SOUTHWEST) {
        moveX(-overlap);
        conformHeightTo(SOUTH);
      } else if ( redRectBorder == SOUTHEAST) {
        shrinkW(overlap);
        conformHeightTo(SOUTH);
      } else if ( redRectBorder == NORTH ) {
        moveX(-overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == WEST ) {
        moveX(-overlap);
        conformHeightTo(NORTH);
      } else if ( redRectBorder == SOUTH ) {
        moveX(-overlap);
        conformHeightTo(SOUTH);
      } else if ( redRectBorder == EAST ) {
        shrinkW(overlap);
        conformHeightTo(NORTH);
      }
      return true;
    }
    return false;
  }
  

  protected void pullInX(int x){
    dragRedRect.x += x;
    dragRedRect.width -= x;
  }
  protected void pullInY(int y){
    dragRedRect.y += y;
    dragRedRect.height -= y;
  }
  protected void moveX(int x){ dragRedRect.x += x;}
  protected void moveY(int y){ dragRedRect.y += y;}
  protected void shrinkW(int x){ dragRedRect.width -= x;}
  protected void shrinkH(int y){ dragRedRect.height -= y;}


  /**
   * WEST keeps the left edge and recomputes the width from the height; any other value keeps the
   * right edge by moving x by the width change.
   */
  protected void conformWidthTo(int border){
    if(border==WEST)
      dragRedRect.width=widthForHeight(dragRedRect.height);
    else {
      int widthForHeight=widthForHeight(dragRedRect.height);
      dragRedRect.x += dragRedRect.width-widthForHeight;
      dragRedRect.width=widthForHeight;
    }
  }
  /**
   * NORTH keeps the top edge; any other value keeps the bottom edge by moving y by the height
   * change.
   */
  protected void conformHeightTo(int border){
    if(border==NORTH)
      dragRedRect.height=heightForWidth(dragRedRect.width);
    else {
      int heightForWidth=heightForWidth(dragRedRect.width);
      dragRedRect.y += dragRedRect.height-heightForWidth;
      dragRedRect.height=heightForWidth;
    }
  }
  
  public int redRectangleBorder(MouseEvent e){
    return getBorderFor(e.getSource(),e.getX(),e.getY());
  }

  /**
   * Returns 0 for anything but the thumbnail canvas, INSIDE for the inner area, OUTSIDE beyond the
   * rectangle plus one pixel, and otherwise the OR of edge flags for the BORDER_SIZE-wide bands.
   */
  public int getBorderFor(Object source, int x, int y){
    if ( source !=thumbnailCanvas ) return 0;
    int leftCanvas=redRect.x;
    int leftDragpt=redRect.x+BORDER_SIZE;
    // For a rectangle at x 40, width 70: leftDragpt 45, rightDragpt 106, rightCanvas 111, so a
    // point at x 43 halfway down is WEST, 8.
    int rightDragpt=redRect.x+redRect.width-(BORDER_SIZE-1); 
    int rightCanvas=redRect.x+redRect.width+1;
    int topCanvas=redRect.y;
    int topDragpt=redRect.y+BORDER_SIZE;
    int botDragpt=redRect.y+redRect.height-(BORDER_SIZE-1); 
    int botCanvas=redRect.y+redRect.height+1;

    Point p = convertXY(source,x,y);
    // test for center
    if (p.x > leftDragpt && p.x < rightDragpt && p.y > topDragpt && p.y < botDragpt )
      return INSIDE;

    if ( p.x < leftCanvas || p.x > rightCanvas || p.y < topCanvas || p.y > botCanvas )
      return OUTSIDE;

    // A point in both a side band and a top or bottom band gets both flags, giving a corner value
    // such as NORTH|WEST = NORTHWEST.
    return ( ((p.x >= leftCanvas && p.x <= leftDragpt) ? WEST : 0)
             | ((p.x >= rightDragpt && p.x <= rightCanvas) ? EAST : 0)
           | ((p.y >= topCanvas && p.y <= topDragpt) ? NORTH : 0)
             | ((p.y >= botDragpt && p.y <= botCanvas ) ? SOUTH : 0));
  }
    
  /**
   * The given height is not used: the height always comes from the clamped width through the
   * view's aspect ratio.
   */
  protected void setThumbnailRectangle(int x, int y, int w,int h){
    try {
      int ww = w-BORDERS_X;
      // Example with an 800x600 view: w 500 gives canvas 490, capped to 400 and w 410; height 300
      // is not above the cap of 300; outer height is 10 + 25 + 300 + 16 = 351.
      if ( ww > maxThumbnailCanvasW() ) {
        ww = maxThumbnailCanvasW();
        w = ww+BORDERS_X;
      }
      h=heightForWidth(ww);
      if ( h > maxThumbnailCanvasH() ) {
        h = maxThumbnailCanvasH();
        ww = widthForHeight(h);
        w = ww+BORDERS_X;
      }

      int th=BORDERS_Y+DRAG_PANEL_H+h+SLIDER_H;

      dragPanel.setSize(ww,DRAG_PANEL_H);
      // The canvas is resized before the position limits below, since maxRepositionX and
      // maxRepositionY read its new size.
      thumbnailCanvas.setSize(ww,h);

      slider.setSize(ww,SLIDER_H);
      slider.setLocation(BORDER_SIZE,DRAG_PANEL_H+BORDER_SIZE+h);
      if ( x < minRepositionX()) x = minRepositionX();
      if ( y < minRepositionY()) y = minRepositionY();
      if ( x > maxRepositionX() ) x = maxRepositionX();
      if ( y > maxRepositionY() ) y = maxRepositionY();
      setBounds(x,y,w,th);
    } catch (Exception e){ 
    }
  }

  /**
   * Moves the panel back inside the reposition limits without changing its size.
   */
  public void limitWithinWindow(){
    int x = getBounds().x;
    int y = getBounds().y;
    if ( x < minRepositionX()) x = minRepositionX();
    if ( y < minRepositionY()) y = minRepositionY();
    if ( x > maxRepositionX() ) x = maxRepositionX();
    if ( y > maxRepositionY() ) y = maxRepositionY();
    setLocation(x,y);
  }


  /**
   * The docking zone is the top-right corner, within one docking-icon size of the right and top
   * reposition limits.
   */
  public void checkDockingStatusAfterRelease(){
    int dW=viewer.dockingIcon.getWidth();
    int dH=viewer.dockingIcon.getHeight();
    int dx = maxRepositionX()-dW;
    int dy = minRepositionY()+dH;
    // A docked thumbnail released in the zone is re-seated in the docked position; released
    // elsewhere it floats.
    if ( docker.isDocked()) {
      if ( getX() > dx && getY() < dy ) {
       // position thumbnail 
       viewer.positionThumbnailDocked();
      } else docker.setFloating();
    } else if (docker.isFloating() && getX() >= dx && getY() <= dy){
      docker.setDocked();
    } else if ( docker.isAutoHideShow()) {
      if ( getX() > dx && getY() < dy ) {
       docker.setAutoHideShow();
      } else docker.setFloating();
    }

  }


  /**
   * Returns new outer bounds for the resize, measured from the press point; positive deltas mean
   * the panel grows away from the grabbed edge.
   */
  protected Rectangle calcNewThumbnailBounds(Point p){
    int xval=0;
    int yval=0;
    if ( (thumbnailResizeBorder & EAST) > 0 ) { // x direction - eastward
      xval = p.x - startX;
    } else if ( (thumbnailResizeBorder & WEST) > 0 ) { // x direction - westward
      xval = startX - p.x;
    }
    if ( (thumbnailResizeBorder & NORTH) > 0 ) { // y direction - northward
      yval = startY - p.y;
    } else if ( (thumbnailResizeBorder & SOUTH) > 0 ) { // y direction - southward
      yval = p.y - startY;
    }
    // With no movement the current size at the start location is returned, so a click on an edge
    // does not change the panel.
    if ( xval == 0 && yval == 0 ){
      if ( startLocation == null) startLocation = getLocation();
      return new Rectangle(startLocation.x,startLocation.y,thumbnailOuterWidth(),thumbnailOuterHeight());
    }
    int w=thumbnailCanvas.getWidth();
    int h=thumbnailCanvas.getHeight();
    double aspect = (double)viewer.viewCanvasWidth()/(double)viewer.viewCanvasHeight();
    // A width change wins, and the height follows the view's aspect; a 140x105 canvas on an
    // 800x600 view dragged 60 east becomes 200x150.
    if ( xval != 0) {
      w+=xval;
      if ( w > maxThumbnailCanvasW() ) w = maxThumbnailCanvasW(); 
      if ( w < MIN_THUMBNAIL_CANVAS_SIZE ) w = MIN_THUMBNAIL_CANVAS_SIZE;
      h = (int)((double)w/aspect);
    } else if ( thumbnailResizeBorder ==  NORTH ||
                 thumbnailResizeBorder == SOUTH   ) {
      h+=yval;
      if ( h > maxThumbnailCanvasH() ) h = maxThumbnailCanvasH(); 
      if ( h < MIN_THUMBNAIL_CANVAS_SIZE ) h = MIN_THUMBNAIL_CANVAS_SIZE;
      w=(int)((double)h*aspect);
    }
    final int nw=thumbnailOuterWidth(w);
    final int nh=thumbnailOuterHeight(h);
    Point p2 = getNewThumbnailLoc(xval,yval,maxRepositionX(nw),maxRepositionY(nh));
    return new Rectangle(p2.x,p2.y,nw,nh);
  }
  /**
   * Growing west or north moves the origin so the opposite edge stays put, then clamps between the
   * lowest origin max growth could need and the given upper limits.
   */
  protected Point getNewThumbnailLoc(int xval, int yval, int mx, int my){
    if( startLocation == null ) startLocation = getLocation();
    int x = startLocation.x;
    int y = startLocation.y;
    // Lowest y the panel could need if the canvas grew to its maximum height, but never above the
    // top reposition limit.
    int mny=startLocation.y-(maxThumbnailCanvasH()-thumbnailCanvas.getHeight());
    int mnx=startLocation.x-(maxThumbnailCanvasW()-thumbnailCanvas.getWidth());
    if ( mnx < minRepositionX()) mnx=minRepositionX();
    if ( mny < minRepositionY()) mny=minRepositionY();
     
    // West takes precedence, so a northwest drag moves x but keeps y.
    if ( (thumbnailResizeBorder & WEST) > 0 ) { // x direction - westward
      x -= xval;
    } else if ( (thumbnailResizeBorder & NORTH) > 0 ) { // y direction - northward
      y -= yval;
    }
    if ( x < mnx ) x = mnx;
    if ( y < mny ) y = mny;
    if ( x > mx ) x = mx;
    if ( y > my ) y = my;
    return new Point(x,y);
  }

  
  // border flags of the thumbnail edge the mouse event lies on
  public int acrossBorder(MouseEvent e){
    // Hit-tests against the panel's own size in panel coordinates; the slider, main view and title
    // bar never count as edges.
    int w = getWidth();
    int h = getHeight();
    Point p = convertXY(e);

    if ( e.getSource() == slider) return 0;
    if ( e.getSource() == viewer.getViewCanvas()) return 0;
    if (e.getSource() == dragPanel) return 0;
    return ( ((p.x >= 0 && p.x <= MAX_RESIZE_IN) ? WEST : 0)
             | ((p.x >= w-MAX_RESIZE_IN && p.x <= w) ? EAST : 0)
           | ((p.y >= 0 && p.y <= MAX_RESIZE_IN) ? NORTH : 0)
             | ((p.y >= h-MAX_RESIZE_IN && p.y <= h) ? SOUTH : 0));
  }

  int widthForHeight(int h){
    if ( viewAspectRatio <= 0 )
      viewAspectRatio=(float)viewer.getViewCanvas().getWidth()/viewer.getViewCanvas().getHeight();
    // Rounds half up: height 60 with ratio 1.333 gives 80.5, so 80.
    return (int)((h*viewAspectRatio)+0.5f);
  }
  int heightForWidth(int w){
    if ( viewAspectRatio <= 0 )
      viewAspectRatio=(float)viewer.getViewCanvas().getWidth()/viewer.getViewCanvas().getHeight();
    return (int)((w/viewAspectRatio)+0.5f);
  }

  protected Point convertXY(MouseEvent e){
    return convertXY(e.getSource(),e.getX(),e.getY());
  }
  /**
   * Maps a point local to a known source into panel coordinates by adding that child's offset; for
   * the main view it adds BORDER_SIZE and subtracts the panel location, and other sources pass
   * through unchanged.
   */
  protected Point convertXY(Object src, int x, int y){
    if ( src == dragPanel) return new Point(x+dragPanel.getX(),y+dragPanel.getY()); 
    if ( src == slider) return new Point(x+slider.getX(),y+slider.getY()); 
    if ( src == viewer.getViewCanvas()) return new Point(x+BORDER_SIZE-getX(),y+BORDER_SIZE-getY());
    if ( src == thumbnailCanvas) 
      return convertTvcLocToThLoc(new Point(x,y));
    return new Point(x,y); // no translation required
  }
  protected Point convertTvcLocToThLoc(Point p){
    return new Point(p.x+thumbnailCanvas.getX(),p.y+thumbnailCanvas.getY()); 
  }


  /**
   * Scales the canvas by the ratio of the main view's current size to zw and zh: 140x105 with a
   * view going from 800x600 to 1000x750 becomes 175x131.
   */
  public void updateSize(int zw, int zh){
    int nx = (thumbnailCanvas.getWidth()*viewer.getViewCanvas().getWidth())/zw;
    int ny = (thumbnailCanvas.getHeight()*viewer.getViewCanvas().getHeight())/zh;

    thumbnailCanvas.setSize(nx,ny);
    dragPanel.setSize(nx,dragPanel.getHeight());
    slider.setLocation(slider.getX(), BORDER_SIZE+dragPanel.getHeight()+ny);
    slider.setSize(nx,SLIDER_H);
    dragPanel.validate();
    ensureVisible();
  }


  /**
   * Pulls the panel to non-negative coordinates, then back left or up so it ends inside the
   * viewer's bounds, and applies the current outer size.
   */
  private void ensureVisible(){
    int nx = getBounds().x<0? 0:getBounds().x;
    int ny = getBounds().y<0? 0:getBounds().y;
    int nw = thumbnailOuterWidth();
    int nh = thumbnailOuterHeight();
    if((nx+nw) > viewer.getBounds().width)
      nx = viewer.getBounds().width - nw;
    if((ny+nh) > viewer.getBounds().height)
      ny = viewer.getBounds().height - nh;
    setBounds(nx,ny,nw,nh);
  }

  private void addThumbnailCanvasListeners(){
    thumbnailCanvas.addGVTTreeBuilderListener(new GVTTreeBuilderAdapter(){
          // After each build of the thumbnail's tree, binds "applet" and the string "true" as
          // "isThumbnail" in the ECMAScript interpreter, so the cloned document's scripts can read
          // them.
          public void gvtBuildCompleted(GVTTreeBuilderEvent e){
            String isThumbnail = "true";
            BridgeContext bridgeContext = thumbnailCanvas.getBridgeContext();
            if (bridgeContext != null) {
              Interpreter interpreter = bridgeContext.getInterpreter("text/ecmascript");
              if (interpreter != null) {
                interpreter.bindObject("applet",viewer.applet);
                interpreter.bindObject("isThumbnail", isThumbnail);
              }
            }
            super.gvtBuildCompleted(e);
          }
    });
    thumbnailCanvas.addUpdateManagerListener(new UpdateManagerAdapter(){
          public void updateCompleted(UpdateManagerEvent e) {

            // Whenever an update leaves a translation on the thumbnail canvas, the rendering
            // transform is reset.
            if ( thumbnailCanvas.getRenderingTransform().getTranslateX() != 0 ||
              thumbnailCanvas.getRenderingTransform().getTranslateY() != 0 ) {
              thumbnailCanvas.resetRenderingTransform();
            }
            super.updateCompleted(e);
           
          }
    });
  }



  /**
   * Removes listeners added in the constructor and the slider's change listener, detaches and
   * disposes the children, stops the canvas's processing, and drops references to the viewer and
   * docking objects.
   */
  public void dispose(){
    if ( viewer.getViewCanvas() != null ){
      viewer.getViewCanvas().removeJGVTComponentListener(this);
      viewer.getViewCanvas().removeMouseMotionListener(this);
      viewer.getViewCanvas().removeMouseListener(this);
    }
    slider.removeMouseMotionListener(this);
    thumbnailCanvas.removeMouseMotionListener(this);
    dragPanel.removeMouseMotionListener(this);
    dockingIcon.removeMouseMotionListener(this);

    removeMouseListener(this);
    slider.removeMouseListener(this);
    thumbnailCanvas.removeMouseListener(this);
    dragPanel.removeMouseListener(this);
    dockingIcon.removeMouseListener(this);

    slider.removeChangeListener(this);

    remove(thumbnailCanvas);
    remove(slider); 
    remove(dragPanel);
    dragPanel.dispose();
    thumbnailCanvas.stopProcessing();
    thumbnailCanvas.dispose();
    dragPanel = null;
    thumbnailCanvas = null; 
    viewer = null;
    docker = null;
    dockingIcon = null;
  }


  // Blue panel at top of thumbnail
  public static class DragPanel extends JPanel implements MouseMotionListener, MouseListener  {
     boolean isDragging=false;
     int startX=0;
     int startY=0;
     JSVGViewer viewer = null;
     JSVGThumbnail th = null;
     public JLabel title = null;
 
    public DragPanel(JSVGViewer v, JSVGThumbnail t){
      viewer=v;
      th=t;
      setLayout(new FlowLayout());
      setSize(th.thumbnailOuterWidth()-BORDERS_X,DRAG_PANEL_H);
      setBackground(Color.blue);
      title=new JLabel("");
      title.setForeground(Color.white);
      add(title);
      addMouseListener(this);
      addMouseMotionListener(this);
    }

    /**
     * Because the panel moves with the thumbnail, e.getX() stays relative to the grab point, so
     * the new location is the thumbnail's location plus the offset from the press, clamped to the
     * reposition limits.
     */
    protected void reposition(MouseEvent e){
      if ( isDragging){
        int xval = th.getX()+e.getX()-startX;
        int yval = th.getY()+e.getY()-startY;
        if ( xval < th.minRepositionX()) xval=th.minRepositionX();
        if ( xval > th.maxRepositionX()) xval=th.maxRepositionX();
        if ( yval < th.minRepositionY()) yval=th.minRepositionY();
        if ( yval > th.maxRepositionY()) yval=th.maxRepositionY();
        th.setLocation(xval,yval);
      }
    }

    /**
     * Adds the thumbnail's location to the event point and checks it against the viewer's width
     * and height.
     */
    protected boolean isOffViewer(MouseEvent e){
      int x = e.getX()+th.getX();
      int w = viewer.getWidth();
      if ( (x < 0 || x > w)) { return true;}
      int y = e.getY()+th.getY();
      int h = viewer.getHeight();
      if ( (y < 0 || y > h)) { return true;}
      return false;
    }


    public void mouseMoved(MouseEvent e){
 
      viewer.cursorManager.setSecondaryCursor(th,0);
    }
    public void mouseDragged(MouseEvent e){
      // Exact comparison, so drags with any modifier key held do not move the thumbnail.
      if ( e.getModifiers() != MouseEvent.BUTTON1_MASK) return;
      reposition(e);
    }

    public void mouseReleased(MouseEvent e){
      if ( e.getModifiers() != MouseEvent.BUTTON1_MASK) return;
      reposition(e);
      isDragging=false;
      // As with a resize, the new position may dock or undock the thumbnail before its state is
      // saved.
      th.checkDockingStatusAfterRelease();
      viewer.saveThumbnailState();
    }
    public void mouseExited(MouseEvent e){
      // Repositions on exit so a quick drag that outruns the panel still catches up.
      reposition(e);
    }
    public void mouseEntered(MouseEvent e){
    }
    public void mousePressed(MouseEvent e){
      if ( e.getModifiers() != MouseEvent.BUTTON1_MASK) return;
      // Presses on the panel's edge band are left to the resize logic in the outer class.
      if ( th.acrossBorder(e) > 0 ) return;
        int mods = e.getModifiers();
        if (!isOffViewer(e) && mods == InputEvent.BUTTON1_MASK)
        {
            isDragging=true;
            startX=e.getX();
            startY=e.getY();
        }
        
    }
    /**
     * A click is a press and release with no drag in between, so no drag is in progress.
     */
    public void mouseClicked(MouseEvent e) {isDragging=false;} 
 
    public void dispose(){
      removeMouseListener(this);
      removeMouseMotionListener(this);
      viewer=null;
      th=null; 
    }
  }

}
