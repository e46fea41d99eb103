/*
 * Map page that renders frames into a back buffer and shows them in drawTile. paintCanvas uses the
 * state's change bits and a renderer comparison to decide whether to request a rebuild or repaint.
 * It renders with a copy of sharedRenderer into backImage, then swaps that buffer with mapImage
 * under imageLock. drawTile draws mapImage, the pointer, the pins and the messages under the same
 * lock. stateLock guards mapState and paintCount, which allow at most one frame rendering and one
 * caller waiting, and reset creates the layers and buffers drawTile uses.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import java.util.Vector;

public class io extends MapPage {

    /**
     * Latest renderer settings shared between threads; every read and write here is synchronized
     * on it, and its stamp shows whether it changed during a frame.
     */
    protected MapRenderer sharedRenderer;

    private RebuildWorker updateHandler;

    private Bitmap mapImage;

    private GraphicsContext mapCanvas;

    private Bitmap backImage;

    private GraphicsContext backCanvas;

    /**
     * Guards both buffers, their canvases and the layers; drawTile holds it for the whole paint,
     * so a swap never happens mid-draw.
     */
    private Object imageLock;

    /**
     * Number of paintCanvas calls inside the throttled section, guarded by stateLock.
     */
    private int paintCount;

    private Object stateLock;

    /**
     * Snapshot of the newest state, copied in by paintCanvas and read by drawTile.
     */
    private MapState mapState;

    /**
     * Renderer matching the image now in mapImage, so drawTile projects with the settings that
     * picture was made with.
     */
    private MapRenderer paintRenderer;

    /**
     * Set when settings change or a skipped frame is owed; it forces the next paintCanvas to
     * repaint.
     */
    private boolean needsRepaint;

    /**
     * Set by reset so that the first repaint afterwards is deferred, leaving needsRepaint set for
     * the next call.
     */
    private boolean skipNextUpdate;

    /**
     * Set by drawTile when panning nears the buffer edge; it lets a frame render even while
     * pending flag 2 is set.
     */
    private boolean forceReload;

    private boolean showRoutes;

    private static Vector logMessages = new Vector();

    /**
     * Renderer stamp at the last forced reload, so one stamp triggers at most one reload.
     */
    private long lastUpdateStamp;

    private OverlayLayer overlayLayer;

    private MessageOverlay routeOverlay;

    private PinLayer poiLayer;

    private Vector visibleItems;

    private PointerLayer signLayer;

    public io() {
        imageLock = new Object();
        lastUpdateStamp = ((long) 0);
        stateLock = new Object();
        long l = System.currentTimeMillis();
        MapRenderer.register(this);
        sharedRenderer = RendererPool.obtain();
        paintRenderer = RendererPool.obtain();
        mapState = StatePool.getInstance().obtain();
        updateHandler = new RebuildWorker(this);
        l = System.currentTimeMillis() - l;
        Logger.getInstance().info((new StringBuffer()).append("Mpm3D(): ").append(l).append("ms").toString());
    }

    public final void reset() {
        super.reset();

        int i;
        i = mapData.getWidth();

        int j;
        j = mapData.getHeight();

        int k;
        k = MapPage.renderMode;
        // Layers and buffers are rebuilt under imageLock, so drawTile never sees a half-reset
        // page.
        synchronized (imageLock) {
            signLayer = new PointerLayer(k);
            overlayLayer = new OverlayLayer(true, mapData, k);
            routeOverlay = new MessageOverlay();
            poiLayer = new PinLayer();
            // One-element arrays let ensureBuffer replace both the image and its canvas in place.
            Bitmap map_image[] = {
                    mapImage
            };
            GraphicsContext map_canvas[] = {
                    mapCanvas
            };
            ensureBuffer(map_image, map_canvas, i, j);
            mapImage = map_image[0];
            mapCanvas = map_canvas[0];
            Bitmap back_image[] = {
                    backImage
            };
            GraphicsContext back_canvas[] = {
                    backCanvas
            };
            ensureBuffer(back_image, back_canvas, i, j);
            backImage = back_image[0];
            backCanvas = back_canvas[0];
            needsRepaint = true;
        }
        skipNextUpdate = true;
    }

    /**
     * Keeps a buffer that already has the requested size; otherwise it allocates a new image,
     * clips its canvas to the full area and fills it with background color 0.
     */
    private static void ensureBuffer(Bitmap images[], GraphicsContext canvases[], int bufWidth, int bufHeight) {
        boolean recreate = false;
        if (images[0] == null) {
            recreate = true;
        } else if (images[0].getWidth() != bufWidth) {
            recreate = true;
        } else if (images[0].getHeight() != bufHeight) {
            recreate = true;
        }
        if (recreate) {
            images[0] = ImageFactory.createImage(bufWidth, bufHeight);
            canvases[0] = images[0].getGraphics();
            canvases[0].setClip(0, 0, bufWidth, bufHeight);
            canvases[0].setColor(ColorScheme.getColor(true, 0));
            canvases[0].fillRect(0, 0, bufWidth, bufHeight);
        }
    }

    public final void onStop() {
        super.onStop();
        // Entering this block waits for any drawTile or buffer swap in progress to release
        // imageLock.
        synchronized (imageLock) {
        }
        overlayLayer = null;
        visibleItems = null;
    }

    protected final void updateRenderer(MapRenderer renderer) {
        // Copies the given renderer into the shared one and marks a repaint due; paintCanvas picks
        // the copy up at its next frame.
        synchronized (sharedRenderer) {
            sharedRenderer.copyFrom(renderer, false);
            needsRepaint = true;
        }
    }

    protected final void drawTile(GraphicsContext g) {
        synchronized (imageLock) {
            try {
                ScreenRect bounds = mapData;
                int i = bounds.getWidth();
                int j = bounds.getHeight();
                int k = bounds.getMinX();
                int l = bounds.getMinY();
                int xMin = k;
                int yMin = l;

                int position[];
                int cursor[];
                int screenPos[];
                synchronized (stateLock) {
                    position = mapState.getPosition();
                    cursor = mapState.getPosition();
                }
                screenPos = paintRenderer.project(position[0], position[1]);
                // While panning, the last image is drawn shifted by the position's projection,
                // over a checkerboard that fills the area it leaves uncovered.
                if (mapState.isPanning()) {
                    int offset[] = paintRenderer.project(position[0], position[1]);
                    // Offset of the image in the view is the view size minus the projected
                    // position, so width 240 and projected x 150 give 90.
                    offset[0] = i - offset[0];
                    offset[1] = j - offset[1];
                    // Margins are a quarter of the view, so with width 240 a reload is forced once
                    // the offset drops below 60 or rises above 180.
                    int marginX = i >> 2;
                    int limitX = i - marginX;
                    int marginY = j >> 2;
                    // Request a new frame once the panned image nears the edge of the buffer
                    if (lastUpdateStamp != paintRenderer.stamp) {
                        if (offset[0] < marginX || offset[0] > limitX || offset[1] < marginY || offset[1] > j - marginY) {
                            forceReload = true;
                            lastUpdateStamp = paintRenderer.stamp;
                        }
                    }
                    boolean daytime = mapState.isDaytimeColorMode();
                    g.setColor(ColorScheme.getColor(daytime, 0));
                    g.fillRect(k, l, i, j);
                    g.setColor(ColorScheme.getColor(daytime, 18));
                    // Aligns the checkerboard to the offset modulo half the view so it moves with
                    // the map: offset 150 in a 240-wide view gives minX + 150 - 120 = minX + 30.
                    int gridX = (bounds.getMinX() + offset[0]) - (offset[0] / (i >> 1)) * (i >> 1);
                    int gridY = (bounds.getMinY() + offset[1]) - (offset[1] / (j >> 1)) * (j >> 1);
                    int cellW = i >> 2;
                    int cellH = j >> 2;
                    // Checkerboard background behind the panned map image
                    for (int col = -2; col < 6; col++) {
                        for (int row = -2; row < 6; row++) {
                            if ((col + row) % 2 != 0) {
                                continue;
                            }
                            g.fillRect(gridX + col * cellW, gridY + row * cellH, cellW, cellH);
                        }

                    }

                    g.drawImage(mapImage, offset[0] + bounds.getMinX(), offset[1] + bounds.getMinY(), 3);
                    if (paintRenderer.pointerData != null && paintRenderer.pointerData.length == 3) {
                        // The pointer is drawn only when pointerData holds exactly three values,
                        // shifted by the same offset as the image.
                        signLayer.drawPointer(g, -(offset[0] + bounds.getMinX() - (i >> 1)), -(offset[1] + bounds.getMinY() - (j >> 1)), paintRenderer.pointerData[0], paintRenderer.pointerData[1], paintRenderer.pointerData[2], 0, !showRoutes, paintRenderer);
                    }
                    poiLayer.reset();
                    if (!mapState.isOverlayHidden()) {
                        poiLayer.drawPins(mapState, paintRenderer, g, xMin + offset[0] - (i >> 1), yMin + offset[1] - (j >> 1));
                    }
                    // Pins under the position's screen point become the items that getItems
                    // returns.
                    visibleItems = poiLayer.pinsAt(screenPos[0], screenPos[1], false);
                    overlayLayer.paintAt(g, cursor[0], cursor[1], paintRenderer);
                } else {
                    g.drawImage(mapImage, bounds.getMaxX(), bounds.getMaxY(), 40);
                    if (paintRenderer.pointerData != null && paintRenderer.pointerData.length == 3) {
                        signLayer.drawPointer(g, -bounds.getMinX(), -bounds.getMinY(), paintRenderer.pointerData[0], paintRenderer.pointerData[1], paintRenderer.pointerData[2], 0, !showRoutes, paintRenderer);
                    }
                    poiLayer.reset();
                    if (!mapState.isOverlayHidden()) {
                        poiLayer.drawPins(mapState, paintRenderer, g, k, l);
                    }
                    visibleItems = poiLayer.pinsAt(screenPos[0], screenPos[1], false);
                }
                // Messages for those pins appear only when overlays are shown and navigation is
                // off.
                if (visibleItems != null && visibleItems.size() != 0 && !mapState.isOverlayHidden() && !mapState.isNavigating()) {
                    routeOverlay.paintMessages(g, visibleItems, xMin + (i >> 1), yMin + (j >> 1), i, j);
                }
            } catch (Exception exception) {
                // A drawing failure is printed and the frame is left partly drawn, so the painting
                // thread keeps running.
                exception.printStackTrace();
            }
        }
    }

    protected final void paintCanvas(MapState state) {
        // Without a map source nothing is rendered or rebuilt.
        if (state.getMapSource() == null) {
            return;
        }
        showRoutes = state.isShowingRoutes();
        long l = System.currentTimeMillis();
        boolean repaint = false;
        int i = state.changed;
        MapRenderer renderer = null;
        try {
            // Works on a pooled copy, so the shared renderer is locked only while copying.
            renderer = RendererPool.obtain();
            synchronized (sharedRenderer) {
                renderer.copyFrom(sharedRenderer, false);
            }
            RenderContext route = renderer.getContext();
            boolean contextChanged = false;
            // A rebuild is needed in three cases. There is no context yet. The map source changed
            // and either view mode 7 is active or the renderer reports it needs one. Or whether
            // view mode 7 is on disagrees with the renderer's perspective.
            if (route == null) {
                contextChanged = true;
            } else if (route.mapSource != state.getMapSource() && (state.getViewMode() == 7 || renderer.needsRebuild(state))) {
                contextChanged = true;
            } else if (route.mapSource == state.getMapSource() && renderer.isPerspective() != (state.getViewMode() == 7)) {
                contextChanged = true;
            }
            boolean detailChanged = false;
            // Change bit 0x20 or a differing detail level requests a detail rebuild.
            if ((i & 0x20) != 0) {
                detailChanged = true;
            } else if (renderer.getDetailLevel() != state.getDetailLevel()) {
                detailChanged = true;
            }
            boolean orientationChanged = false;
            if (state.getOrientation() != renderer.getOrientation()) {
                orientationChanged = true;
            }
            if (contextChanged || detailChanged || orientationChanged) {
                // The rebuild reasons go to updateHandler as separate flags; this call then
                // continues with the repaint decision.
                updateHandler.requestBuild(state, contextChanged, detailChanged, orientationChanged);
            }
            if ((i & 2) != 0) {
                repaint = true;
            }
            // Change bit 2, any bit in this mask, or an owed repaint makes this call paint.
            if (needsRepaint || (i & 0x242024d) != 0) {
                repaint = true;
            }
            if (!repaint) {
                return;
            }
            // The first frame after reset is skipped but marked as owed, so the next call paints
            // it.
            if (skipNextUpdate) {
                needsRepaint = true;
                skipNextUpdate = false;
                return;
            }
            needsRepaint = false;
            MapState current = state;
            MapState frameState;
            synchronized (stateLock) {
                paintCount++;
                // Each caller copies its state into mapState first, so drawTile and the waiting
                // caller see the newest state even if this call returns early.
                current.copyTo(mapState);
                // A third concurrent caller leaves at once; its state has already been copied.
                if (paintCount > 2) {
                    paintCount--;
                    return;
                }
                // The second caller waits for the running frame, unless pending flag 2 is set and
                // no reload is forced, in which case it gives up.
                while (paintCount > 1) {
                    if (forceReload || (mapState.getPendingFlags() & 2) == 0) {
                        try {
                            stateLock.wait();
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                        }
                        continue;
                    }
                    paintCount--;
                    return;
                }
                // With pending flag 2 set and no forced reload, no frame is rendered.
                if (!forceReload && (mapState.getPendingFlags() & 2) != 0) {
                    paintCount--;
                    return;
                }
                // Renders from a private copy, so other callers can keep updating mapState during
                // the frame.
                frameState = StatePool.getInstance().obtain();
                mapState.copyTo(frameState);
                forceReload = false;
            }
            try {
                long stamp = 0L;
                MapRenderer frameRenderer = null;
                try {
                    frameRenderer = RendererPool.obtain();
                    synchronized (sharedRenderer) {
                        stamp = sharedRenderer.stamp;
                        frameRenderer.copyFrom(sharedRenderer, false);
                    }
                    GraphicsContext g;
                    Bitmap img;
                    // Only references are taken under imageLock; rendering runs without it, so
                    // drawTile is not blocked.
                    synchronized (imageLock) {
                        g = backCanvas;
                        img = backImage;
                    }
                    System.currentTimeMillis();
                    frameRenderer.render(g, img, frameState);
                    System.currentTimeMillis();
                    g.setFont(FontUtil.getFont(0, 1, 16));
                    g.setColor(0);
                    synchronized (sharedRenderer) {
                        // Writes the frame renderer back only if no updateRenderer call changed
                        // the shared one during rendering, so newer settings are not overwritten.
                        if (sharedRenderer.stamp == stamp) {
                            sharedRenderer.copyFrom(frameRenderer, false);
                        }
                    }
                    synchronized (imageLock) {
                        // Swap front and back buffers
                        if (backCanvas == g) {
                            Bitmap swapImage = mapImage;
                            mapImage = backImage;
                            backImage = swapImage;
                            GraphicsContext swapCanvas = mapCanvas;
                            mapCanvas = backCanvas;
                            backCanvas = swapCanvas;
                            // paintRenderer now describes the image that just moved to the front.
                            paintRenderer.copyFrom(frameRenderer, true);
                        }
                    }
                } catch (Exception exception) {
                    Logger.getInstance().info((new StringBuffer()).append("3D paint error: ").append(exception.getMessage()).append(" / ").append(exception.getClass().getName()).toString());
                    exception.printStackTrace();
                } finally {
                    if (frameRenderer != null) {
                        frameRenderer.release();
                    }
                    StatePool.getInstance().release(frameState);
                }
            } finally {
                // Always frees the slot and wakes the waiting caller, even after a render failure.
                synchronized (stateLock) {
                    paintCount--;
                    stateLock.notifyAll();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (renderer != null) {
                renderer.release();
            }
        }
        l = System.currentTimeMillis();
    }

    static void logDebug(String s) {
        // Keeps only the five newest messages, dropping the oldest first.
        synchronized (logMessages) {
            logMessages.addElement(s);
            while (logMessages.size() > 5) {
                logMessages.removeElementAt(0);
            }
        }
    }

    public final void convertPixelsToSemi(MapState state, int points[], int i, int j, int out[], int k) {
        MapRenderer renderer = BaseScreenHost.currentScreen();
        // Converts through the current screen's renderer, using this page's width and height.
        renderer.toScreen(state, points, 0, 4, out, 0, mapData.getWidth(), mapData.getHeight());
    }

    public final Vector getItems() {
        // Before the first drawTile this returns a new empty vector; after that it returns the
        // live list itself.
        if (visibleItems == null) {
            return new Vector();
        } else {
            return visibleItems;
        }
    }
}
