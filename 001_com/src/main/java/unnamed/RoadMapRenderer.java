/*
 * Builds a list of map elements (line features from the tile's block records, then labels and
 * highway shields from each drawable layer) and paints them each frame. buildFeatures must run
 * before render, which reads the features array. The first render converts line features to screen
 * coordinates and, if needed, flips y, each only once per renderer. Each render then queues
 * elements (direction line first, then elements kept from the last frame, then the rest), chooses
 * an entry per element, hides those outside the bounds or overlapping an earlier one, paints the
 * others and keeps up to 256 painted ones for the next frame's queue.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RoadMapRenderer {
	
	/**
	 * Line features first, then labels and shields in layer order; set by buildFeatures and read
	 * by every render.
	 */
	private Element[] features;
    /**
     * Number of valid slots in visibleFeatures from the last render; reset to zero when the paint
     * pass starts.
     */
    private int featureCount = 0;
    /**
     * Painted elements kept for the next frame, at most 256; the paint pass stops once it is full.
     */
    private Element[] visibleFeatures = new Element[256];
    /**
     * Indexed by an entry key; read only when a nonzero feature mask is given to render or passed
     * to selectMatching.
     */
    private long[] featureMasks;
    private boolean coordsOffsetApplied = false;////fwObjects are in tile coordinate system, need to be screen coordinate system
    private boolean yFlipped = false;////fwObjects are in montior coordinate system, need to be lat-lon coordinate system if isYDownAsOriginal() returns true
    /**
     * Reused for every area label to reduce the label's polygon to the points its entries are
     * placed between.
     */
    private PolygonProcessor polygonTriangulator = new PolygonProcessor();
    /**
     * Reused across renders and reallocated only when shorter than
     * features.length + visibleFeatures.length + 1.
     */
    private Element[] renderQueue = null;
	
    public RoadMapRenderer() {
		super();
	}

	static{
		// Runs once when the class is initialized, so Element resources are loaded before any
		// renderer is built or used.
		Element.loadResources();
	}
	
	/**
     * Fill the value of features array with the line features, followed by
     * the labels and highway shields of each layer in Drawable.layerTypes.
     *
     * @param tiles Layer data for this tile
     * @param drawables FW Objects/Drawables
     * @param symbolTable label strings
     */
	
	public final void buildFeatures(TileBundle tiles, SortedItemList drawables, String[] symbolTable) {
        // Line features are added before any label, so they precede labels in features and in the
        // render queue's full-list part.
        Vector featureVector = new Vector();
        
        collectLineFeatures(tiles, featureVector);
        
        //for labels, walk Drawable.layerTypes from the last entry to the first
        for (int dataIndex = Drawable.layerTypes.length - 1; dataIndex >= 0; --dataIndex) {
            // A layer missing from drawables is skipped.
            RouteTileData tileData = drawables.findById(Drawable.layerTypes[dataIndex]);
            if (tileData == null) {
                continue;
            }
            
            // The table is made per layer, so a label repeated within one layer shares one holder
            // with all its entries, while the same label in another layer gets a new holder.
            Hashtable areaLabelTable = new Hashtable();////if a label shows up multiple times, this is to make sure only show it once
            boolean lineData = Drawable.isLineType(Drawable.layerTypes[dataIndex]);
            
            short[] indexArray = tileData.getIndexes();////label id
			short[] point2D = tileData.getEdgeIds();////geometry points
			short[] blockCountArray = tileData.getNodeIds();////blockCount for a road or polygon
			short[] attArray = tileData.getLinkIds();////entry keys

            int coordOffset = 0;
            for (int levelDataIndex = 0; levelDataIndex < blockCountArray.length; levelDataIndex++) {
                short stringIndex = indexArray[levelDataIndex];
                
                // A negative index means the item has no label; its points are still skipped by
                // the coordOffset update at the end of the loop.
                if (stringIndex >= 0) {
                    String label = symbolTable[stringIndex];
                    
                    Element labelHolder = null;
                    labelHolder = (Element) areaLabelTable.get(label);
                    boolean hasLabel = (labelHolder != null);
                    
                    if (!hasLabel) {
                        if (lineData) {
                            labelHolder = new LineLabel();
                        } else {
                            // labels starting with a control character 0x01..0x04 are highway shields
                            char ch = label.charAt(0);
                            if (ch >= 0x01 && ch <= 0x04) {
                                labelHolder = new HighwayShieldPainter();
                            } else {
                                labelHolder = new AreaLabel();
                            }
                        }
                        labelHolder.label = label;
                        areaLabelTable.put(label, labelHolder);
                        featureVector.addElement(labelHolder);
                    }


                    short blockCount = blockCountArray[levelDataIndex];
                    
                    if (lineData) {
                        // A line needs at least two points; one-point lines add no entry.
                        if (blockCount >= 2) {
                            // Minimums start at the largest short and maximums at the smallest, so
                            // the first point sets both. Example: points (10,4) and (30,8) give a
                            // box 10..30 by 4..8 and the entry {20,-6,20,-6}.
                            short minx = 0x7FFF,miny = 0x7FFF;
                            short maxx = (short)0x8000,maxy = (short)0x8000;
                            for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
                                short x = point2D[((coordOffset + blockIndex)<<1)];
                                short y = point2D[((coordOffset + blockIndex)<<1)+1];
                                if (x > maxx) maxx = x;
                                if (x < minx) minx = x;
                                if (y > maxy) maxy = y;
                                if (y < miny) miny = y;
                            }
                            
                            //add the label at the middle point of the line's bounding box
                            int scrx = ((minx+maxx)>>1);
                            int scry = ((miny+maxy)>>1);
                            // The entry repeats the centre point as both pairs, with y negated;
                            // render negates it again when the display is y-down.
                            labelHolder.addEntry(new int[]{scrx,-scry,scrx,-scry}, attArray[levelDataIndex]);
                        }
                    } else {
                        if (labelHolder instanceof AreaLabel) {
                            label = labelHolder.label;
                            //replace street, road, highway, boulevard, avenue by st, rd, hwy, blvd, ave
                            final String upper_label = label.toUpperCase();
                            // Each replaceWord call changes only the first whole-word occurrence,
                            // so "MAIN STREET STREET" becomes "MAIN ST STREET". The label is kept
                            // uppercase.
                            final String label2 = replaceWord(upper_label, "STREET", "ST");
                            final String label3 = replaceWord(label2, "ROAD", "RD");
                            final String label4 = replaceWord(label3, "HIGHWAY", "HWY");
                            final String label5 = replaceWord(label4, "BOULEVARD", "BLVD");
                            final String label6 = replaceWord(label5, "AVENUE", "AVE");
                            labelHolder.label = label6;
                            
                            // Points are shifted into 16.16 fixed point for the processor and
                            // shifted back by 16 when entries are made.
                            int[][] areaPoly = new int[blockCount][2];
                            for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
                                areaPoly[blockIndex][0] = point2D[((coordOffset + blockIndex)<<1)]<<16;
                                areaPoly[blockIndex][1] = point2D[((coordOffset + blockIndex)<<1)+1]<<16;
                            }
                            // 1966080 is 30 in 16.16 fixed point
                            final int num = polygonTriangulator.process(1966080, areaPoly, areaPoly);
                            // Each entry is the segment between two consecutive result points, so
                            // num points give num-1 entries and a count of one or less gives none.
                            for (int polyIndex = 1; polyIndex < num; ++polyIndex) {
                                labelHolder.addEntry(new int[]{areaPoly[polyIndex][0]>>16, -areaPoly[polyIndex][1]>>16,
                                                                areaPoly[polyIndex-1][0]>>16, -areaPoly[polyIndex-1][1]>>16}, attArray[levelDataIndex]);
                            }
                            
                        } else {
                            // A shield's first entry is the segment from its first point to its
                            // second, shorts coordOffset*2 through coordOffset*2+3.
                            if (blockCount >= 2) {
                                labelHolder.addEntry(new int[]{point2D[(coordOffset<<1)], -point2D[((coordOffset<<1)+1)],
                                                                point2D[((coordOffset<<1)+2)], -point2D[((coordOffset<<1)+3)]}, attArray[levelDataIndex]);
                            }
                            
                            // The second entry starts blockCount shorts past the first point; with
                            // blockCount 4 it reads shorts +2..+5, the second and third points.
                            if (blockCount >= 4) {
                                //show shield
                                labelHolder.addEntry(new int[]{point2D[((coordOffset<<1)+blockCount-2)], -point2D[((coordOffset<<1)+blockCount-1)],
                                                                point2D[((coordOffset<<1)+blockCount)], -point2D[((coordOffset<<1)+blockCount+1)]}, attArray[levelDataIndex]);
                            }
                        }
                    }
                }
                // Advanced for every item, labelled or not, so the next item's first point stays
                // aligned in point2D.
                coordOffset += blockCountArray[levelDataIndex];
            }
        }

        // Replaces the previous array; elements from an earlier build are no longer queued except
        // through visibleFeatures.
        features = new Element[featureVector.size()];
        featureVector.copyInto(features);
    }

    /**
     * Replace the first whole-word occurrence of oldString by newString in sourceString
     */
    private static final String replaceWord(String sourceString, String oldString, String newString) {
        // Occurrences that are not whole words are skipped. Example: "STREETS STREET" first
        // matches at 0, rejected since 'S' follows, then at 8, giving "STREETS ST".
        int index = sourceString.indexOf(oldString);
        while (index >= 0 && !isWordAt(sourceString, index, oldString.length())) {
            index = sourceString.indexOf(oldString, index + 1);
        }
        if(index >= 0){
            StringBuffer buffer = new StringBuffer();
            buffer.append(sourceString.substring(0,index));
            buffer.append(newString);
            buffer.append(sourceString.substring(index+oldString.length()));
            return buffer.toString();
        }
        return sourceString;

    }

    /**
     * A match is a whole word when each side is either the string's end or a character that is not
     * a letter or digit.
     */
    private static boolean isWordAt(String s, int start, int length) {
        int end = start + length;
        return (start == 0 || !isWordChar(s.charAt(start - 1)))
            && (end == s.length() || !isWordChar(s.charAt(end)));
    }

    private static boolean isWordChar(char c) {
        // Spaces and punctuation are word boundaries; letters and digits are not.
        return Character.isUpperCase(c) || Character.isLowerCase(c) || Character.isDigit(c);
    }
    
    /**
     * Groups line features by mpType, keeping record order within a type, then appends the types
     * in ascending order. An mpType outside 0..6 or more than 64 records of one type throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void collectLineFeatures(TileBundle tiles, Vector featureVector) {
        final int MAX_OBJ_CNT = 64;
        
    	LineFeature[][] lineFeatureMap = new LineFeature[7][MAX_OBJ_CNT];
        int[] lineCount = new int[7];
        
        Callback[] records = tiles.getRecords();
        int[] coords = tiles.getInts();
        
        //make line fw objects for render and selection
        for (int recIndex = 0; recIndex < records.length; recIndex++) {
            if (records[recIndex] instanceof BlockRecord) {
                BlockRecord blockRecord = (BlockRecord) records[recIndex];
                // coords holds x,y pairs, so the coordinate index is doubled to find the pair.
                int blockArrayIndex = blockRecord.getCoordIndex();
                int mpType = blockRecord.getMpType();
                
                LineFeature newLineFeature = new LineFeature(blockRecord.getMpType(), blockRecord.getBlockId(), coords[(blockArrayIndex << 1)], coords[(blockArrayIndex << 1) + 1]);
                lineFeatureMap[mpType][lineCount[mpType]++] = newLineFeature;
            }
        }

        for (int mpType = 0; mpType < lineFeatureMap.length; ++mpType) {
            for (int w = 0; w < lineCount[mpType]; ++w) {
                featureVector.addElement(lineFeatureMap[mpType][w]);
            }
        }
    }

    /**
    * Sets the masks that entry keys are checked against when selecting entries
    */
    public final void setFeatureMasks(long[] masks) {
        // The array is stored as given and indexed by entry key.
        featureMasks = masks;
    }

    /**
    * render:
    * selects an entry for each feature, hides features that lie outside the
    * bounds or overlap an earlier one, and paints the rest.
    * @param featureMask mask tested against featureMasks; 0 disables the test
    * @param drawable with correct spatial info set already
    * @param bounds Rectangular subspace in view space
    */
    public final void render(Graphics2 g, long featureMask, Drawable drawable, RotatedRect bounds, DrawControl drawControl) {
        // The timer laps after selection, after hiding and after painting.
        Stopwatch timer = new Stopwatch();
        
        timer.start();

        // Each line feature gets one entry: its projected point repeated as x,y,x,y with key -1,
        // which the selection pass treats as passing any mask.
        if (!coordsOffsetApplied) {////fwObjects are in tile coordinate system, need to be screen coordinate system
            RouteProjector converter = drawable.getProjector();
            for (int msgroads = 0; msgroads < features.length; msgroads++) {
                if (features[msgroads] instanceof LineFeature) {
                    LineFeature endFeature = (LineFeature) features[msgroads];
                    int[] xy = new int[4];
                    converter.project(endFeature.x, endFeature.y, xy, 0);
                    xy[1] = xy[1];
                    // The projected point is copied into the second pair so the entry spans a
                    // single point.
                    xy[2] = xy[0];
                    xy[3] = xy[1];
                    endFeature.addEntry(xy, (short) -1);
                }
            }
            coordsOffsetApplied = true;
        }
        // Negates y in both points of every entry of every feature; the flag keeps this to once
        // per renderer.
        if (!yFlipped && Drawable.isYDownAsOriginal()) {////fwObjects are in montior coordinate system, need to be lat-lon coordinate system if isYDownAsOriginal() returns true
            int featLen = features.length;
            for (int iii=0; iii<featLen; ++iii){
                Element feat = features[iii];
                int[][] p = feat.entries;
                
                int pLen = feat.entryCount;
                for (int nj=0; nj<pLen; ++nj) {
                	p[nj][1] = -p[nj][1];
                	p[nj][3] = -p[nj][3];
                }
            }
        	yFlipped = true;
        }
        

        // Room for one direction line, every kept element and every feature; kept elements are
        // never queued twice, so the queue cannot overflow.
        if (renderQueue == null || renderQueue.length < features.length + visibleFeatures.length + 1) {
            renderQueue = new Element[features.length + visibleFeatures.length + 1];
        }

        //assemble the render queue
        int totalRenderObjects = 0;
        RouteProjector converter = drawable.getProjector();
       
        // The direction line is rebuilt each render and queued first, so it wins every overlap.
        // Being marked visible, it is never kept in visibleFeatures.
        if (drawControl.hasDirectionLine() && drawControl.getPoi() != null) {
            int[] srcXY = null;
            MapPoi srcPoint = drawControl.getPoi();
            if (srcPoint != null) {
                srcXY = srcPoint.getSourceXY();
            }
            
            int[] dstXY = null;
            MapPoi dstPoint = drawControl.getPoi();
            if (dstPoint != null) {
                dstXY = dstPoint.getDestinationXY();
            }
            
            int[] xy2 = new int[4];
            converter.project(srcXY[0], srcXY[1], xy2, 0);
            xy2[1] = xy2[1];
            xy2[2] = xy2[0];
            xy2[3] = xy2[1];
            
            // Matches the y flip already applied to the stored features.
            if (Drawable.isYDownAsOriginal()) {
                xy2[1] = -xy2[1];
                xy2[3] = -xy2[3];
            }
            
            //a line
            LineFeature gline = new LineFeature(dstXY[1], dstXY[0], srcXY[0], srcXY[1]);
            gline.addEntry(xy2, (short) -1);
            gline.visible = true;
            
            renderQueue[totalRenderObjects++] = gline;
        }

        // Features kept from the last render go ahead of the full list and are skipped when the
        // full list is queued, so each is queued once.
        for (int visibleObjIndex = 0; visibleObjIndex < featureCount; ++visibleObjIndex) {
            // Only kept elements with a positive hitCount are re-queued; queued ahead of the rest,
            // they win overlaps against new elements, which keeps shown labels stable between
            // frames.
            if (visibleFeatures[visibleObjIndex].hitCount > 0) {
            	renderQueue[totalRenderObjects++] = visibleFeatures[visibleObjIndex];
            }
        }
        
        // isQueued searches only this kept prefix, by identity, for each feature.
        int keptEnd = totalRenderObjects;
        for (int visibleObjIndex = 0; visibleObjIndex < features.length; ++visibleObjIndex) {
        	if (!isQueued(features[visibleObjIndex], keptEnd)) {
        		renderQueue[totalRenderObjects++] = features[visibleObjIndex];
        	}
        }

        int screenX = bounds.getCenterX();
        int screenY = bounds.getCenterY();
				
		boolean[] minihits = new boolean[totalRenderObjects];

        // An element with a positive hitCount keeps its selected entry unless a nonzero mask
        // rejects that entry's key; a key of -1 always passes. Otherwise selectMatching chooses
        // again, and an element left without an entry is marked hidden.
        for (int i = 0; i < totalRenderObjects; ++i) {
            Element fwObj = renderQueue[i];
            
            if (fwObj.hitCount > 0) {
            	short featKey = fwObj.entryKeys[fwObj.selectedIndex];
                if (featureMask != 0
    		        && (featKey != -1 && (featureMasks[featKey] & featureMask) == 0)) {
    		        fwObj.selectedIndex = -1;
    		        fwObj.hitCount = 0;
    	        }
            } else {
            	fwObj.selectedIndex = -1;
            }

            if (fwObj.selectedIndex == -1) {
                fwObj.selectMatching(featureMasks, featureMask, screenX, screenY, drawable);
            }

            if (fwObj.selectedIndex != -1) {
              fwObj.handleInput(drawable);
            } else {
              minihits[i] = true;
            }
        }

        timer.lapAndRestart();

        // The shared event flags are cleared every render before the hiding and paint passes.
        Element.eventFlagsB = Element.eventFlagsA = Element.eventFlagsC = 0L;

        // Hide objects outside the bounds or overlapping an earlier object; earlier objects take precedence
        for (int renderZOrder = 0; renderZOrder < totalRenderObjects; ++renderZOrder) {
            if (minihits[renderZOrder]) {
            	continue;
            }
            
            RotatedRect rect = renderQueue[renderZOrder].bounds;
            if (!bounds.intersects(rect)) {
            	minihits[renderZOrder] = true;
            } else {
	            for (int j = renderZOrder + 1; j < totalRenderObjects; j++) {
	                if (!minihits[j] && renderQueue[j].bounds.intersects(rect)) {
	                    minihits[j] = true;
	                }
	            }
            }
        }

        timer.lapAndRestart();

		boolean isDayMode = drawControl.isDaytimeColorMode();

        // The kept list is rebuilt from this frame's painted elements.
        featureCount = 0;
        for (int i = 0; i < totalRenderObjects; ++i) {
            Element feature = renderQueue[i];
            
            if (minihits[i]) {
            	// Zeroing hitCount keeps a hidden element out of next frame's kept part and forces
            	// a fresh selection.
            	feature.hitCount = 0;
            	continue;
            }
            
            feature.paint(g, isDayMode);

            // A newly painted element gets a hitCount of 1533; a positive value makes the next
            // frame keep its selection. An existing positive value is left as it is.
            if (feature.hitCount == 0) {
                feature.hitCount = 1533;
            }
            
            if (feature.hitCount > 0 && !feature.visible) {
                visibleFeatures[featureCount++] = feature;
                // When 256 are kept the loop ends, so the remaining queued elements are not
                // painted this frame.
                if (featureCount == visibleFeatures.length) {
                    break;
                }
            }
        }

        timer.recordLap();
    }

    /**
     * Reports whether the element is among the first count queue slots, compared by reference.
     */
    private boolean isQueued(Element feature, int count) {
        for (int i = 0; i < count; ++i) {
            if (renderQueue[i] == feature) {
                return true;
            }
        }
        return false;
    }
}
