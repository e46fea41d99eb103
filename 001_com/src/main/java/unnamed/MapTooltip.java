/*
 * Paints a tooltip for the map point (px,py). pickLabel first checks route alert icons near the
 * point, then hit-tests the shapes of visible map layers. paintAt draws a wrapped pointer bubble
 * above the map centre for an alert message, or a one-line boxed label beside the centre for a map
 * feature name. The lookup result is cached by position and projector, and the wrapped lines by
 * text, so repeated paints skip hit-testing and wrapping. hasMatchedItem is shared state:
 * pickLabel sets it on an alert hit, and paintAt reads it to choose the style.
 */
package unnamed;

public final class MapTooltip {
	private static final int PAD = 6;
	private static final AppFont labelFont = FontUtil
			.getFont(129, 0, 8);
	private static final AppFont smallFont = FontUtil
	.getFont(0, 0, 8);
	/**
	 * Font heights are measured once at class initialisation and reused by every paint.
	 */
	private static final int labelFontHeight = labelFont.getHeight();
	private static final int smallFontHeight = smallFont.getHeight();
	
	private int wrapWidth;
	private boolean hasMatchedItem;
	private String lastText;
	private String[] lastLines;
	private int lastX;
	private int lastY;
	private RouteProjector lastProjector;
	private String cachedText;
	private MapArea mapArea;
	
	public MapTooltip(boolean dayVsNight, MapArea mapArea, int widthPref){
		this.mapArea = mapArea;
		// Wrap width is fixed at construction, e.g. a 240 px map area gives 160.
		wrapWidth = 2*mapArea.getWidth()/3;
	}	
	public final void paintAt(DrawSurface g, int px, int py, Drawable canvas){
		RouteProjector proj = canvas.getProjector();
		if(g==null || proj==null){
			return;
		}
		try{
			String msg = null;
			// On the same position and projector the earlier lookup is reused, together with the
			// hasMatchedItem it set.
			if(lastX==px && lastY==py && lastProjector==proj){
				msg = cachedText;
			}else{
				hasMatchedItem = false;
				msg = pickLabel(px,py,canvas);
				lastX = px;
				lastY = py;
				lastProjector = proj;
				cachedText = msg;
			}
			if(msg==null || msg.trim().length()<=0){
				return;
			}
			if(hasMatchedItem){
				String[] lines = null;
				if(msg.equals(lastText) && lastLines!=null){
					lines = lastLines;
				}else{
					// Wraps the text to at most two lines within wrapWidth.
					lines = TextWrapper.truncateLines(msg, 2, wrapWidth, smallFont);
					lastText = msg;
					lastLines = lines;
				}
				int bx = mapArea.getCenterX();
				int by = mapArea.getCenterY()-14;
				// The first call draws the shadow offset by 3 px; the second draws the bubble over
				// it.
				paintBubble(g, bx, by, lines, true);
				paintBubble(g, bx, by, lines, false);
			}else{
				// The box starts 11 px right of and 17 px above the map centre. It is 3 px padding
				// plus the text width plus 3 px wide, and the label font height plus 6 high.
				int bx = mapArea.getCenterX()+14-3;
				int by = mapArea.getCenterY()-14-3;
				int bw = labelFont.stringWidth(msg)+2*3;
				// keep the label inside the map area
				if(!mapArea.containsPoint(bx+bw,by)){
					int shifted = mapArea.getMaxX()-bw;
					bx = shifted<0 ? 0 : shifted;
				}
				fillBox(g,bx+3,by+3,bw,labelFontHeight+2*3);
				if(g.getColor()!=0xFFFFFFFF){
					g.setColor(0xFFFFFFFF);
				}
				g.fillRect(bx,by,bw,labelFontHeight+2*3);
				if(g.getColor()!=0xFF404040){
					g.setColor(0xFF404040);
				}
				g.drawRect(bx,by,bw,labelFontHeight+2*3);
				g.drawString(msg,labelFont,bx+3,by+3);
			}
		}catch(Exception ignore){
		}
	}
	/**
	 * The box is the widest non-null line plus 12 wide and line count × font height plus 12 high,
	 * centred on x. Its bottom sits 30 px above the point, or 15 px if its top-left would leave
	 * the map area. Example: two lines, height 12, widest 80, fx=120, fy=146 give w=92, h=36,
	 * tx=74, ty=80. The shadow offsets the box and pointer base by 3, but the apex stays at
	 * (fx,fy).
	 */
	private void paintBubble(DrawSurface g, int fx, int fy, String[] lines, boolean dropShadow) {
		try{
			int count = 0;
			for(int i=0;i<lines.length;i++){
				if(lines[i]==null) continue;
				count++;
			}
			AppFont font = smallFont;
			int w = 0;
			for (int i=0;i<lines.length;i++){
				if(lines[i] == null) continue;
				int strW = font.stringWidth(lines[i]);
				if(strW > w){
					w = strW;
				}
			}
			int h = smallFontHeight*count;
			h += PAD<<1;
			w += (PAD<<1);
			
			int above = 30;
			int x = fx;
			int y = fy;
			if(dropShadow){
				x += 3;
				y += 3;
			}
			int tx = x-(w>>1);
			int ty = y-above-h;
			if(!mapArea.containsPoint(tx,ty)){
				above = 15;
				ty = y-above-h;
			}
			g.setColor(dropShadow?0xFF404040:0xFFFFFFFF);
			g.fillRect(tx,ty, w,h);
			if(!dropShadow){
				g.setColor(0xFF404040);
				g.drawRect(tx,ty, w,h);
			}			
			g.setColor(dropShadow?0xFF404040:0xFFFFFFFF);
			int baseY = y-above;
			g.drawTriangle(fx, fy,	x-5,	baseY-1,	x+5, baseY-1);
			g.setColor(0xFF404040);
			g.drawLine(fx, fy, x-5, baseY);
			g.drawLine(fx, fy, x+5, baseY);
			if(dropShadow){
				return;
			}
			g.setColor(0xFF000000);
			g.setFont(smallFont);
			int tl = ty + PAD;
			// A single line is drawn with anchor 20 at the padding. Several lines use anchor 17 at
			// the box's horizontal middle. Only the first count entries are drawn, so null entries
			// must come after the non-null ones.
			if(count==1){
				g.drawString(lines[0], tx+PAD, tl, 20);
			}else{
				tx += (w>>1);
				for (int i=0;i<count;i++){
					g.drawString(lines[i],tx, tl, 17);
					tl += smallFontHeight;
				}
			}
		}catch (Exception ignore){
		}
	}
	/**
	 * Converts the screen point into the projector's local coordinates. On first use per projector
	 * it fills proj.vertexIndexes with the local position of every route coordinate pair; later
	 * calls reuse that array.
	 */
	private String pickLabel(int px, int py, Drawable canvas){
		RouteProjector proj = canvas.getProjector();
		if(proj==null || proj.segments==null || proj.segments.length==0){
			return null;
		}
		int[] trans = new int[2];
		proj.mapToLocal(px, py, trans, 0);
		px = trans[0];
		py = trans[1];		
		try {
			RouteBundleHolder nav = proj.route;
			if (proj.vertexIndexes == null) {
				if (proj.vertexIndexes == null) {
					proj.coordinates = proj.route.getInts();
					proj.vertexIndexes = new int[proj.coordinates.length];
					for (int j = 0; j < proj.coordinates.length; j += 2) {
						try {
							proj.mapToLocal(proj.coordinates[j], proj.coordinates[j + 1], proj.vertexIndexes, j);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			int[] verticesPixel = proj.vertexIndexes;
			int segmentsCount = proj.segments.length;
			int routeLabelCount = nav.getStrings().length;
			// Segments are scanned forward when the first is an AlertIcon and backward otherwise;
			// start and end markers are skipped. A hit needs the alert vertex within 24 px on both
			// axes. An invalid message index then ends the whole search with null instead of
			// moving on to map layers.
			int i = (proj.segments[0] instanceof AlertIcon) ? 0 : (segmentsCount - 1);
			int step = (proj.segments[0] instanceof AlertIcon) ? 1 : -1;
			while (i>=0 && i<segmentsCount) {
				Callback segment = proj.segments[i];
				i += step;
				if ((segment instanceof RouteStartMarker) 
						|| (segment instanceof RouteEndMarker)) {
					continue;
				}
				if (segment instanceof AlertIcon) {
					AlertIcon msgIcon = (AlertIcon)segment;
					int index = ((AlertIcon)segment).getIndex();
					int vx = verticesPixel[index << 1];
					int vy = verticesPixel[(index << 1) + 1];
					if (Math.abs(px - vx) < 25 && Math.abs(py - vy) < 25) {
						int msgIndex = msgIcon.getMessageIndex();
						if(msgIndex==-1 || routeLabelCount<=msgIndex) {
							return null;
						}
						hasMatchedItem = true;
						return nav.getStrings()[msgIndex];
					}
				}
			}
			String[] nameList = nav.getStrings();
			SortedItemList ids = canvas.getSortedItems();
			// Shape coordinates are tested against the negated local y.
			py = -py;
			long flags = canvas.getLayerMask();
			long[] fullIds = ids.getIds();
			// scan map layers in reverse painting order
			for(int xc = Drawable.layerIds.length-1;xc>=0;xc--){
				int lid = Drawable.layerIds[xc];
				if(!Drawable.isOn(lid) && !Drawable.isFlagged(lid)){continue;}
				RouteTileData data = ids.findById(lid);
				if(data==null){continue;}
				short[] linkIds = data.getLinkIds();
				short[] nameIndexes = data.getIndexes();
				int polyIndex = -1;
				if(Drawable.hasSubShapes(lid)){
					int[][][] outline = data.getTileIndex();
					int shapeCount = outline.length;
					shapes:
					for (int shape=0;shape<shapeCount;shape++) {
						// A shape qualifies when there are no link ids, the mask has all bits set,
						// or the shape's id shares a bit with the layer mask.
						if ((linkIds==null || flags==0xFFFFFFFFFFFFFFFFL || (fullIds[linkIds[shape]]&flags)!=0L)
								&& outline[shape]!=null) {
							int areaCount = outline[shape].length;
							for (int j = 0; j < areaCount; j++) {
								int[] line = outline[shape][j];
								// Outline values are shifted right 16 to keep their integer part.
								// Each line is read as a strip where every three consecutive
								// vertices form a triangle.
								int X0 = line[0]>>16;
								int Y0 = line[1]>>16;
								int X1 = line[2]>>16;
								int Y1 = line[3]>>16;
								int operand = line.length;
								for(int k=4;k<operand;k+=2){
									int X2 = line[k]>>16;
									int Y2 = line[k+1]>>16;
									int side0 = (X1-X0)*(py-Y0)-(Y1-Y0)*(px-X0);
									int side1 = (X2-X1)*(py-Y1)-(Y2-Y1)*(px-X1);
									int side2 = (X0-X2)*(py-Y2)-(Y0-Y2)*(px-X2);
									// inside the triangle when all three sides have the same sign
									if((side0>=0 && side1>=0 && side2>=0) ||
											(side0<=0 && side1<=0 && side2<=0)){
										polyIndex = shape;
										break shapes;
									}
									X0 = X1;
									Y0 = Y1;
									X1 = X2;
									Y1 = Y2;
								}						 
							}
						}
					}
				}else{
					// coords is one flat x,y array for all shapes; pointCounts gives each shape's
					// vertex count. fps moves through it and jumps straight to the next shape's
					// start when a shape is filtered out.
					short[] coords = data.getEdgeIds();
					short[] pointCounts = data.getNodeIds();
					int shapeCount = pointCounts.length;
					int fps = 0;
					paths:
					for (int shape=0;shape<shapeCount;shape++) {
						int operand = fps+(pointCounts[shape]<<1);
						if (linkIds==null || flags==0xFFFFFFFFFFFFFFFFL || (fullIds[linkIds[shape]]&flags)!=0L) {
							int X0 = coords[fps];
							int Y0 = coords[fps+1];
							int X1 = coords[fps+2];
							int Y1 = coords[fps+3];
							fps+=4;
							while(fps<operand){
								int X2 = coords[fps];
								int Y2 = coords[fps+1];
								fps+=2;
								int side0 = (X1-X0)*(py-Y0)-(Y1-Y0)*(px-X0);
								int side1 = (X2-X1)*(py-Y1)-(Y2-Y1)*(px-X1);
								int side2 = (X0-X2)*(py-Y2)-(Y0-Y2)*(px-X2);
								// inside the triangle when all three sides have the same sign
								if((side0>=0 && side1>=0 && side2>=0) ||
										(side0<=0 && side1<=0 && side2<=0)){
									polyIndex = shape;
									break paths;
								}
								X0 = X1;
								Y0 = Y1;
								X1 = X2;
								Y1 = Y2;
							}
						}else{
							fps = operand;
						}
					}
				}
				short nameIndex;
				// A negative or out-of-range name index lets the scan continue with the next
				// layer.
				if(polyIndex>=0 && (nameIndex = nameIndexes[polyIndex])>=0 && nameIndex<nameList.length){
					return nav.getStrings()[nameIndex];
				}
			}
		}catch (Exception ignore){
		}
		return null;		
	}
	
	/**
	 * Draws the shadow rectangle, trimming its width to the map's right edge when the far end lies
	 * outside. A negative size draws nothing.
	 */
	private void fillBox(DrawSurface g, int x, int y, int w, int h){
		if(g==null || w<0||h<0){
			return;
		}
		try{
			int tw = w;
			if(!mapArea.containsPoint(x+tw,y)){
				tw = mapArea.getMaxX()-x;
			}
			g.setColor(0xFF404040);
			g.fillRect(x, y, tw, h);			
		}catch(Exception ignore){
		}
	}
}
