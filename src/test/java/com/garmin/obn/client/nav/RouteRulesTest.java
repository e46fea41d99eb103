package com.garmin.obn.client.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.device.StatusException;

import harness.Phone;
import standin.server.DeskSwitches;
import unnamed.ResultCallback;
import unnamed.TileData;

/**
 * The rules under route guidance: RouteMatcher's answer for a position on the route, at a maneuver and off
 * the route, and RouteQuery's handling of the route reply (good, without version, canceled). The
 * route is the stand-in's: Wakefield Street east, Pulteney Street north, Flinders Street west.
 */
public class RouteRulesTest {

    private static final double[] START = {-34.9292, 138.6034};
    private static final double[] END = {-34.9278, 138.6028};

    /** The program started as shipped (its profile, its sound driver), with no server. */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithoutServer();
        Phone.waitFor("the navigation module", 20000, new Phone.Condition() {
            public boolean holds() {
                return Nav.pvtValues != null;
            }
        });
        Nav.pvtValues = NavProfile.getInstance().getRecalcDistanceTable();
        Nav.pvtMode = NavProfile.getInstance().getOffRouteHeadingAngle();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static int semi(double degrees) {
        return (int) Math.round(degrees / 180.0 * 2147483648.0);
    }

    private static TileData route() throws Exception {
        return TileData.read(new ByteArrayInputStream(DeskSwitches.routeReply(START[0], START[1], END[0], END[1])));
    }

    private static final int EAST = 16384;
    private static final int NORTH = 0;
    private static final int WEST = 49152;

    @Test
    public void onTheRouteAtAManeuverAndOffTheRoute() throws Exception {
        RouteMatcher matcher = new RouteMatcher(route(), semi(END[0]), semi(END[1]));
        RouteState state = new RouteState();
        // on Wakefield Street, heading east
        assertEquals(0, matcher.updatePosition(semi(-34.9292), semi(138.6040), EAST, 10, state));
        assertEquals("Wakefield Street", state.nextRoadName);
        // turned into Pulteney Street, heading north: the next maneuver record is passed
        assertEquals(2, matcher.updatePosition(semi(-34.9286), semi(138.6052), NORTH, 10, state));
        assertEquals("Pulteney Street", state.nextRoadName);
        assertEquals(0, matcher.updatePosition(semi(-34.9283), semi(138.6052), NORTH, 10, state));
        // a block east of Pulteney Street, heading north: no leg is near enough
        assertEquals(1, matcher.updatePosition(semi(-34.9283), semi(138.6092), NORTH, 10, state));
        // on Wakefield Street heading west, against the leg: the heading rules the leg out
        matcher = new RouteMatcher(route(), semi(END[0]), semi(END[1]));
        assertEquals(1, matcher.updatePosition(semi(-34.9292), semi(138.6040), WEST, 10, new RouteState()));
    }

    /** Before the first match the map's preloader (NearbySearcher) seeks segment 0, point 0, then walks on. */
    @Test
    public void aCursorSoughtBeforeTheFirstMatchWalksFromTheFirstLeg() throws Exception {
        TileData route = route();
        RouteCursor cursor = new RouteCursor(route.getFeatures(), route.getCoordinates(), 1);
        cursor.reset();
        cursor.seekTo(0, 0, semi(START[0]), semi(START[1]));
        assertEquals(0, cursor.getSegmentIndex());
        assertTrue(cursor.advance());
        assertTrue(cursor.advance());
    }

    private static final class Listener implements ResultCallback {
        Object result;

        public void onSuccess(Object o) {
            result = o;
        }

        public void onError(Throwable t) {
            result = t;
        }
    }

    private static RouteQuery query(Listener listener) {
        return new RouteQuery(listener, semi(START[0]), semi(START[1]), semi(END[0]), semi(END[1]), -1,
                "Dest", "60 Flinders Street", 1, 0, false, -1);
    }

    @Test
    public void routeReplyWithoutVersionIsRefusedAndACanceledQueryStaysSilent() throws Exception {
        Listener listener = new Listener();
        try {
            query(listener).load(new ByteArrayInputStream(DeskSwitches.replyWithoutVersion()));
            throw new AssertionError("no StatusException");
        } catch (StatusException e) {
            assertEquals(4, e.getStatusCode());
        }
        assertNull(listener.result);

        RouteQuery canceled = query(listener);
        canceled.reset();
        canceled.load(new ByteArrayInputStream(DeskSwitches.routeReply(START[0], START[1], END[0], END[1])));
        assertNull(listener.result);

        RouteQuery good = query(listener);
        good.load(new ByteArrayInputStream(DeskSwitches.routeReply(START[0], START[1], END[0], END[1])));
        assertTrue(listener.result instanceof TileData);
    }
}
