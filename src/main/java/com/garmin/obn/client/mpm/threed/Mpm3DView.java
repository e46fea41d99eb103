/*
 * Shows a 3D-rendered map as a layer, double-buffered so that rendering into one image does not
 * disturb drawing of the other. drawOverlay works out from the view state whether a world rebuild
 * or a repaint is needed. It renders a pooled copy of the shared scene into the back buffer, then
 * swaps the buffers and updates sceneCopy. draw blits the front buffer and paints route arrow,
 * pushpins, labels and balloons from sceneCopy, with a moving checkerboard while panning. Three
 * monitors are used: scene guards the shared scene and its version, canvasLock the buffers and
 * overlay painters, and paintLock the queued view state and paint count.
 */
package com.garmin.obn.client.mpm.threed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.ColorPalette;
import unnamed.InfoBalloon;
import com.garmin.obn.client.sys.Logger;
import unnamed.MapLabelPainter;
import unnamed.MapLayer;
import unnamed.MapViewState;
import unnamed.PoolManager;
import unnamed.PushpinOverlay;
import unnamed.RotatingArrow;
import unnamed.TileTransform;

public class Mpm3DView extends MapLayer
{

    /**
     * backCanvas draws into backBuffer and frontCanvas into frontBuffer; each image and its
     * graphics are swapped together.
     */
    private MidpGfx backCanvas;
    private GfxImage frontBuffer;
    private GfxImage backBuffer;
    private MidpGfx frontCanvas;
    /**
     * Guards the four buffer fields and the overlay painters; draw holds it for its whole run.
     */
    private Object canvasLock = new Object();

    /**
     * Latest scene, shared by setScene and drawOverlay; its version tells a running paint whether
     * setScene replaced it meanwhile.
     */
    protected MapRenderer scene;
    /**
     * Snapshot of the scene that produced frontBuffer, so draw's sampling and overlays match the
     * image shown.
     */
    private MapRenderer sceneCopy;
    private WorldBuildTask updater;
    /**
     * Set when a paint is owed but not yet done: after a buffer resize, a new scene or the
     * deferred first paint.
     */
    private boolean needsRepaint;
    /**
     * Holds viewstate.isPositionValid() from the last drawOverlay; draw passes its negation to the
     * route arrow.
     */
    private boolean daytime;
    /**
     * Latest requested view, written under paintLock by each drawOverlay call so that a paint that
     * waited renders the newest state.
     */
    private MapViewState viewState;
    private Object paintLock = new Object();
    /**
     * Paints running or waiting: 1 means one running and 2 one waiting; further requests are
     * dropped.
     */
    private int pendingPaints;
    /**
     * Set by draw when panning brings the focus into the screen margin; it lets a queued paint go
     * ahead despite user action flag 2.
     */
    private boolean forceRedraw;
    /**
     * Makes the first paint request after onStart only mark needsRepaint.
     */
    private boolean skipPaint;
    private static Vector recentMessages = new Vector();

    /**
     * The sceneCopy version that last forced a redraw, so each version forces at most one.
     */
    private long lastSceneVersion = 0;

    private MapLabelPainter overlayLayer;
    private InfoBalloon markerRenderer;
    private PushpinOverlay labelRenderer;
    private RotatingArrow overlayRenderer;
    /**
     * Items near the focus point found by the last draw; null before that and after onStop.
     */
    private Vector visibleItems;

    /**
     * Registers this view through the static MapRenderer.setListener, takes two renderers from
     * ObjectPool and a view state from PoolManager, and logs how long construction took.
     */
    public Mpm3DView()
    {
        long start = System.currentTimeMillis();
        MapRenderer.setListener(this);
        scene = ObjectPool.acquire();
        sceneCopy = ObjectPool.acquire();

        viewState = PoolManager.getInstance().acquire();
        updater = new WorldBuildTask(this);

        long duration = System.currentTimeMillis() - start;
        Logger.getInstance().info("Mpm3D(): " + duration + "ms");
    }

    public final void onStart()
    {
        // Sizes the buffers to the map model, then skipPaint defers the first paint.
        super.onStart();
        resizeBuffers(mapModel.getWidth(), mapModel.getHeight(), MapLayer.scale);
        skipPaint = true;
    }

    public final void onResize(int width, int height)
    {
        super.onResize(width, height);
        // Uses the model's size when a model is attached, and the given size otherwise.
        if (mapModel != null)
        {
            resizeBuffers(mapModel.getWidth(), mapModel.getHeight(), MapLayer.scale);
        }
        else
        {
            resizeBuffers(width, height, MapLayer.scale);
        }
    }

    /**
     * Recreates the overlay painters for scale and resizes both buffers under canvasLock, so draw
     * never sees a half-updated set.
     */
    private void resizeBuffers(int width, int height, int scale)
    {
        synchronized(canvasLock)
        {
            overlayRenderer = new RotatingArrow(scale);
            overlayLayer = new MapLabelPainter(true, mapModel, scale);
            markerRenderer = new InfoBalloon();
            labelRenderer = new PushpinOverlay();

            // One-element arrays carry the current image and graphics into ensureCanvas and bring
            // back possibly new ones.
            GfxImage[] img = new GfxImage[]
            {
                frontBuffer
            };
            MidpGfx[] gfx = new MidpGfx[]
            {
                frontCanvas
            };
            ensureCanvas(img, gfx, width, height);
            frontBuffer = img[0];
            frontCanvas = gfx[0];

            img = new GfxImage[]
            {
                backBuffer
            };
            gfx = new MidpGfx[]
            {
                backCanvas
            };
            ensureCanvas(img, gfx, width, height);
            backBuffer = img[0];
            backCanvas = gfx[0];
            needsRepaint = true;
        }
    }

    /**
     * Replaces img[0] and gfx[0] only when the image is missing or its size differs from w by h,
     * clearing a new image to palette entry 0 with mode flag true; otherwise both stay as they
     * are, contents included.
     */
    private static void ensureCanvas(GfxImage[] img, MidpGfx[] gfx, int w, int h)
    {
        boolean resize = false;

        if (img[0] == null)
        {
            resize = true;
        }
        else if (img[0].getWidth() != w)
        {
            resize = true;
        }
        else if (img[0].getHeight() != h)
        {
            resize = true;
        }

        if (resize == true)
        {
            img[0] = GfxModule.createBlankImage(w, h);
            gfx[0] = img[0].getGraphics();
            gfx[0].setClip(0, 0, w, h);
            gfx[0].setColor(ColorPalette.getColor(true, 0));
            gfx[0].fillRect(0, 0, w, h);
        }
    }

    public final void onStop()
    {
        super.onStop();
        // The empty block waits for any draw holding canvasLock to finish before overlayLayer and
        // visibleItems are cleared.
        synchronized(canvasLock)
        {
        }
        overlayLayer = null;
        visibleItems = null;
    }

    /**
     * needsRepaint makes the next drawOverlay paint the new scene even when no change flag is set.
     */
    protected final void setScene(MapRenderer newScene)
    {
        synchronized(scene)
        {
            scene.copyFrom(newScene, false);
            // A new version, so a paint that copied the scene before does not write back over it.
            scene.version++;
            needsRepaint = true;
        }
    }

    /**
     * Holds canvasLock throughout, so buffers cannot be swapped or resized mid-frame; any
     * exception skips the rest of the frame after its trace is printed.
     */
    protected final void draw(MidpGfx g)
    {
        synchronized(canvasLock)
        {
            try
            {
                int w = mapModel.getWidth();
                int h = mapModel.getHeight();
                int dx0 = mapModel.getMinX();
                int dy0 = mapModel.getMinY();

                int[] focus;
                int[] focus2;
                // Focus is read under paintLock because drawOverlay writes viewState there.
                synchronized(paintLock)
                {
                    focus = viewState.getMapFocusPoint();
                    focus2 = viewState.getMapFocusPoint();
                }
                // Screen position of the focus in the scene the front buffer shows.
                int[] screenFocus = sceneCopy.sample(focus[0], focus[1]);

                if (viewState.isPanning())
                {
                    int[] screenpoint = sceneCopy.sample(focus[0], focus[1]);
                    // Mirrored within the screen to (w - sx, h - sy); the front buffer is centred
                    // on this point below.
                    screenpoint[0] = w - screenpoint[0];
                    screenpoint[1] = h - screenpoint[1];
                    
                    // A quarter of the width and height on each side forms the margin: with w 240,
                    // the point must stay within x 60..180.
                    int xIgnore = (w >> 2);
                    int xReEnd = w - xIgnore;
                    int yIgnore = (h >> 2);

                    // Once per new sceneCopy version, a point inside the margin sets forceRedraw,
                    // which lets the next queued paint run even while user action flag 2 is set.
                    if (lastSceneVersion != sceneCopy.version)
                    {
                        boolean scroll = false;

                        if (screenpoint[0] < xIgnore)
                        {
                            scroll = true;
                        }
                        else if (screenpoint[0] > xReEnd)
                        {
                            scroll = true;
                        }
                        else if (screenpoint[1] < yIgnore)
                        {
                            scroll = true;
                        }
                        else if (screenpoint[1] > (h - yIgnore))
                        {
                            scroll = true;
                        }

                        if (scroll == true)
                        {
                            synchronized(paintLock)
                            {
                                forceRedraw = true;
                            }
                            lastSceneVersion = sceneCopy.version;
                        }
                    }

                    boolean dayMode = viewState.isDaytimeColorMode();
                    g.setColor(ColorPalette.getColor(dayMode, 0));
                    g.fillRect(dx0, dy0, w, h);

                    g.setColor(ColorPalette.getColor(dayMode, 18));
                    // Offset is minX plus screenpoint modulo half the width, the checkerboard
                    // period, so the pattern follows the pan: w 240 and x 250 give minX + 10.
                    int xOffset = ((mapModel.getMinX() + screenpoint[0]) - ((screenpoint[0] / (w >> 1)) * (w >> 1)));
                    int yOffset = ((mapModel.getMinY() + screenpoint[1]) - ((screenpoint[1] / (h >> 1)) * (h >> 1)));

                    int hStep = (w >> 2);
                    int vStep = (h >> 2);

                    // Eight by eight quarter-screen cells, starting two cells before the offset,
                    // cover the screen for any offset below half its size.
                    for (int x = -2; x < 6; x++)
                    {
                        for (int y = -2; y < 6; y++)
                        {
                            // Parity of x + y picks alternate cells; Java's % gives 0 for even
                            // negative sums too.
                            if ((x + y) % 2 == 0)
                            {
                                g.fillRect(xOffset + (x * hStep), yOffset + (y * vStep), hStep, vStep);
                            }
                        }
                    }

                    // The image is centred on the moved point, so the last rendered frame moves
                    // with the pan.
                    g.drawImage(frontBuffer, screenpoint[0] + mapModel.getMinX(), screenpoint[1] + mapModel.getMinY(), Graphics.HCENTER | Graphics.VCENTER);

                    if (sceneCopy.routeArrow != null && sceneCopy.routeArrow.length == 3)
                    {
                        // The arrow origin shifts by the same amount the image moved from the
                        // centre.
                        overlayRenderer.draw(g, -((screenpoint[0] + mapModel.getMinX()) - (w >> 1)), -((screenpoint[1] + mapModel.getMinY()) - (h >> 1)),
                                sceneCopy.routeArrow[0], sceneCopy.routeArrow[1], sceneCopy.routeArrow[2], 0, !daytime, sceneCopy);
                    }

                    labelRenderer.clear();
                    if (!viewState.isTrackTraffic())
                    {
                        labelRenderer.draw(viewState, sceneCopy, g, dx0 + screenpoint[0] - (w >> 1), dy0 + screenpoint[1] - (h >> 1));
                    }

                    visibleItems = labelRenderer.itemsAt(screenFocus[0], screenFocus[1], false);
                    overlayLayer.paint(g, focus2[0], focus2[1], sceneCopy);
                }
                else
                {
                    // Not panning: the buffer's bottom-right corner goes at the model's max
                    // corner, filling the map area.
                    g.drawImage(frontBuffer, mapModel.getMaxX(), mapModel.getMaxY(), Graphics.BOTTOM | Graphics.RIGHT);

                    if (sceneCopy.routeArrow != null && sceneCopy.routeArrow.length == 3)
                    {
                        overlayRenderer.draw(g, -mapModel.getMinX(), -mapModel.getMinY(), sceneCopy.routeArrow[0], sceneCopy.routeArrow[1],
                                sceneCopy.routeArrow[2], 0, !daytime, sceneCopy);
                    }

                    labelRenderer.clear();
                    if (!viewState.isTrackTraffic())
                    {
                        labelRenderer.draw(viewState, sceneCopy, g, dx0, dy0);
                    }

                    visibleItems = labelRenderer.itemsAt(screenFocus[0], screenFocus[1], false);
                }

                // Balloons are drawn only when items lie near the focus and neither traffic
                // tracking nor navigation is on.
                if (visibleItems != null && visibleItems.size() != 0 && !viewState.isTrackTraffic() && !viewState.isNavigating())
                {
                    markerRenderer.drawList(g, visibleItems, dx0 + (w >> 1), dy0 + (h >> 1), w, h);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one update for viewstate and returns at once when there is no map. It asks updater for
     * a world rebuild when the map, route or leg differs from the current scene. It repaints into
     * the back buffer when change flags or needsRepaint call for it.
     */
    protected final void drawOverlay(MapViewState viewstate)
    {
        if (viewstate.getMap() == null)
        {
            return;
        }

        daytime = viewstate.isPositionValid();

        long startTime = System.currentTimeMillis();
        boolean paint = false;
        int flags = viewstate.changed;
        MapRenderer rr = null;

        try
        {
            // Works on a pooled copy taken under the scene monitor, so the checks below do not
            // hold that monitor.
            rr = ObjectPool.acquire();
            synchronized(scene)
            {
                rr.copyFrom(scene, false);
            }

            TileTransform model = rr.getTransform();

            boolean modelChanged = false;
            // Rebuilds when there is no transform, when the map changed and either load progress
            // is 7 or the scene is culled for this view, or when the same map's loaded state
            // disagrees with progress 7.
            if (model == null)
            {
                modelChanged = true;
            }
            else if (model.source != viewstate.getMap() && (viewstate.getMapLoadProgress() == 7 || (rr.isCulled(viewstate))))
            {
                modelChanged = true;
            }
            else if (model.source == viewstate.getMap() && rr.isMapLoaded() != (viewstate.getMapLoadProgress() == 7))
            {
                modelChanged = true;
            }

            boolean scaleChanged = false;
            // Bit 0x20 of the change flags, or a route object other than the scene's map data,
            // requests a scale rebuild.
            if ((flags & 0x20) != 0)
            {
                scaleChanged = true;
            }
            else if (rr.getMapData() != viewstate.getRoute())
            {
                scaleChanged = true;
            }

            boolean legChanged = false;
            if (viewstate.getRouteLeg() != rr.getDetailLevel())
            {
                legChanged = true;
            }

            if (modelChanged || scaleChanged || legChanged)
            {
                updater.requestBuild(viewstate, modelChanged, scaleChanged, legChanged);
            }

            if ((flags & 2) != 0)
            {
                paint = true;
            }
            // Flag 2, any bit of 0x242024d, or an owed repaint starts a paint.
            if (needsRepaint || (flags & 0x242024d) != 0)
            {
                paint = true;
            }

            if (paint)
            {
                // The first request after onStart is deferred: needsRepaint stays set so the next
                // call paints.
                if (skipPaint)
                {
                    needsRepaint = true;
                    skipPaint = false;
                }
                else
                {
                    needsRepaint = false;

                    // at most one paint waits behind a running one; while the user
                    // action flag 2 is set, waiting paints are dropped unless forced
                    MapViewState newView = null;
                    synchronized(paintLock)
                    {
                        pendingPaints++;
                        // Each caller writes its state into viewState before queueing, so even a
                        // dropped request updates what the waiting paint will render.
                        viewstate.copyTo(viewState);

                        // A third request while one paint runs and one waits is dropped at once.
                        if (pendingPaints <= 2)
                        {
                            // wait() releases paintLock, so later callers can update viewState and
                            // a finishing paint can notify.
                            while (pendingPaints > 1)
                            {
                                if (forceRedraw || (viewState.getUserAction() & 2) == 0)
                                {
                                    try
                                    {
                                        paintLock.wait();
                                    }
                                    catch (InterruptedException ie)
                                    {
                                        ie.printStackTrace();
                                    }
                                }
                                else
                                {
                                    pendingPaints--;
                                    return;
                                }
                            }

                            // Checked again after waking, because viewState and forceRedraw may
                            // have changed meanwhile.
                            if (!forceRedraw && (viewState.getUserAction() & 2) != 0)
                            {
                                pendingPaints--;
                                return;
                            }
                            else
                            {
                                // Private copy, so later writes to viewState do not change this
                                // paint.
                                newView = PoolManager.getInstance().acquire();
                                viewState.copyTo(newView);
                                forceRedraw = false;
                            }

                        }
                        else
                        {
                            pendingPaints--;
                            return;
                        }
                    }

                    MapRenderer copy = null;
                    try
                    {
                        long sceneVersion = -1;
                        copy = ObjectPool.acquire();
                        // The version is recorded together with the copy, so a setScene during the
                        // paint can be detected.
                        synchronized(scene)
                        {
                            sceneVersion = scene.version;
                            copy.copyFrom(scene, false);
                        }

                        MidpGfx g = null;
                        GfxImage back = null;
                        // The back buffer is captured under canvasLock and painted outside it, so
                        // draw is not blocked while rendering.
                        synchronized(canvasLock)
                        {
                            g = backCanvas;
                            back = backBuffer;
                        }

                        long storePaint = System.currentTimeMillis();
                        copy.paint(g, back, newView);
                        long endPaint = System.currentTimeMillis();

                        g.setColor(FontFactory.blendColor(0, 0x01, 0x10));
                        g.setColor(0);

                        synchronized(scene)
                        {
                            // State the paint left in copy is kept in scene unless setScene ran
                            // meanwhile.
                            if (scene.version == sceneVersion)
                            {
                                scene.copyFrom(copy, false);
                            }
                        }

                        synchronized(canvasLock)
                        {
                            // If resizeBuffers replaced the back buffer during the paint, this
                            // frame is discarded and sceneCopy keeps matching the front buffer.
                            if (backCanvas == g)
                            {
                                GfxImage image = frontBuffer;
                                frontBuffer = backBuffer;
                                backBuffer = image;

                                MidpGfx graphics = frontCanvas;
                                frontCanvas = backCanvas;
                                backCanvas = graphics;

                                // sceneCopy now describes the image just brought to the front.
                                sceneCopy.copyFrom(copy, true);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.getInstance().info("3D paint error: " + e.getMessage() + " / " + e.getClass().getName());
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Pooled objects go back and pendingPaints drops even on failure;
                        // notifyAll wakes a paint waiting in the loop above.
                        if (copy != null)
                        {
                            copy.release();
                        }
                        PoolManager.getInstance().release(newView);
                        synchronized(paintLock)
                        {
                            pendingPaints--;
                            paintLock.notifyAll();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rr != null)
            {
                rr.release();
            }
        }

        long paintCost = System.currentTimeMillis() - startTime;
    }

    /**
     * Keeps only the five latest messages, removing the oldest first.
     */
    static void logMessage(String text)
    {
        synchronized(recentMessages)
        {
            recentMessages.addElement(text);
            while (recentMessages.size() > 5)
            {
                recentMessages.removeElementAt(0);
            }
        }
    }

    /**
     * Forwards to the module model's setupRender with pixels and target from index 0, the value 4,
     * and the map model's width and height.
     */
    public final void pixelsToSemi(MapViewState viewstate, int[] pixels, int x, int y, int[] target, int off)
    {
        MpmThreedModule.getModel().setupRender(viewstate, pixels, 0, 4, target, 0, mapModel.getWidth(), mapModel.getHeight());
    }

    /**
     * Never returns null; an empty Vector is returned before the first draw and after onStop.
     */
    public final Vector getVisibleItems()
    {
        if (visibleItems == null)
        {
            return new Vector();
        }
        return visibleItems;
    }
}
