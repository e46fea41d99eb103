package com.garmin.obn.client.nav;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.ByteEncoder;
import unnamed.RouteLeg;

/**
 * Serializes route legs into a compact binary form, grouped by node.
 */
public final class RouteEncoder {

    /** Root node of route */
    private RouteNode head = null;
    /** Last record added */
    private RouteNode tail = null;
    /** Route format version */
    private int version;
    /** Route attribute flags */
    private int flags;

    /**
     * Add a route leg into the serialization
     */
    public final void addRecord(RouteLeg rl) {
        // Skip empty segments
        if (rl.getNodeX() == 0 && rl.getNodeY() == 0) {
            return;
        }
        // Create node if we have none to start, otherwise link in a new node when the node changes
        if (tail == null) {
            // The first leg creates head and tail. The check below then matches, so no second node
            // is added.
            tail = new RouteNode(this, rl.getNodeX(), rl.getNodeY());
            head = tail;
        }
        // Consecutive legs with the same node share one RouteNode. A node that appears again after
        // another one gets a new RouteNode.
        if (RouteNode.xCoordOf(tail) != rl.getNodeX() || RouteNode.yCoordOf(tail) != rl.getNodeY()) {
            RouteNode nt = new RouteNode(this, rl.getNodeX(), rl.getNodeY());
            RouteNode.setNextNode(tail, nt);
            tail = RouteNode.nextNodeOf(tail);
        }
        tail.addPoint(rl.getPointX(), rl.getPointY(), rl.getPointCost());
    }

    /**
     * Write the stored route data into a valid route format
     * @return an encoded version of the route
     */
    public final String encode() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RouteNode node = head;
        // Readers expect this fixed int first, then version as a short and flags as a byte.
        dos.writeInt(-132197865);
        dos.writeShort(version);
        dos.writeByte(flags);
        RoutePoint rn2;
        for (; node != null; node = node.getNextNode()) {
            dos.writeInt(node.getXCoord());
            dos.writeInt(node.getYCoord());
            // writeByte keeps only the low 8 bits, so a node can record at most 255 points.
            dos.writeByte(node.getPointCount());
            rn2 = node.getFirstPoint();
            for (; rn2 != null; rn2 = rn2.next) {
                dos.writeInt(rn2.x);
                // y and cost keep only their low 16 bits.
                dos.writeShort(rn2.y);
                dos.writeShort(rn2.cost);
            }
        }
        dos.flush();
        dos.close();
        byte[] bytes = baos.toByteArray();
        return ByteEncoder.encode(bytes, 8);
    }

    /**
     * Set the version of the route structure
     * @param version
     */
    public final void setVersion(int version) {
        this.version = version;
    }

    /**
     * Set global route flags
     * @param flags
     */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

}
