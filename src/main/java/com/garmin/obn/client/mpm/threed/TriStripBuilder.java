package com.garmin.obn.client.mpm.threed;

import unnamed.FeatureBlock;
import unnamed.Fixed32Math;
import unnamed.Fixed16Math;

/**
 * Builds fixed width tri strips out of lines, with angled ends.
 */
public final class TriStripBuilder
{
	/**
	 * Pre-calculated sin/cos values to start with.
	 */
	private static int[] sinTable = null;
	private static int[] cosTable = null;
	
	/**
	 * One cached table per width, so width must be 0..511.
	 */
	private int[][] scaledTables = new int[512][];
	
	/**
	 * This is shared scratch, so one builder serves one caller at a time. A single strip, caps
	 * included, must fit in 4096 ints.
	 */
	private int[] outBuffer = new int[4096];
	
	private int[][] stripBuffers = new int[96][];
	
	/**
	 * Must run before buildStrips meets a new width, because that reads both tables. Later calls
	 * do nothing.
	 */
	public static void initTables()
	{
		if (cosTable == null)
		{
			cosTable = new int[256];
			sinTable = new int[256];
			
			// Entry k covers angle (k - 128) << 8, so index 0 is -32768 and index 255 is 32512.
			for (int i = -128; i <= 127; i++)
			{
				int angle = i << 8;
				// cosTable is filled from Fixed16Math.sin and sinTable from cos; every lookup below
				// is written against this filling.
				cosTable[i + 128] = Fixed16Math.sin(angle);
				sinTable[i + 128] = Fixed16Math.cos(angle);
			}
		}
	}
	
	static int[] scaleInts(float scale, int[] list)
	{
		int[] ret = new int[list.length];
		
		for (int i = 0; i < list.length; i++)
		{
			// The cast truncates toward zero: 3 * 0.5 gives 1, and -3 * 0.5 gives -1.
			ret[i] = (int)(list[i] * scale);
		}
		
		return ret;
	}

	static float[] scaleFloats(float scale, float[] list)
	{
		float[] ret = new float[list.length];
		
		for (int i = 0; i < list.length; i++)
		{
			ret[i] = list[i] * scale;
		}
		
		return ret;
	}
	
	/**
	 * Inputs: angle theta
	 *         x,y pairs in list
	 * Output:
	 *         rx, ry, in the output list.
	 */
	static void rotatePoints(int theta, int[] list, int[] out)
	{
		int sinT = Fixed16Math.sin(theta);
		int cosT = Fixed16Math.cos(theta);
		
		// An odd trailing value in list is ignored; out needs at least list.length entries.
		for (int i = 0; i < list.length / 2; i++)
		{
			// Points go to 16.16 for the rotation and come back with >> 16.
			int x = list[i << 1] << 16;
			int y = list[(i << 1) + 1] << 16;
			
			out[i << 1] = (Fixed16Math.multiply(x, cosT) - Fixed16Math.multiply(y, sinT)) >> 16;
			out[(i << 1) + 1] = (Fixed16Math.multiply(x, sinT) + Fixed16Math.multiply(y, cosT)) >> 16;
		}
	}
	
	/**
	 * list holds point indices into out, which holds x,y pairs. With fewer than two indices, list
	 * itself is returned, not a copy.
	 */
	static int[] decimatePoints(int[] list, int[] out)
	{
		if (list.length < 2)
		{
			return list;
		}

		// The first point is always kept. Later points are measured against the last kept point,
		// not the previous one.
		int[] tmp = new int[list.length];
		
		int ct = 0;
		
		/*
		 * Remove any point closer than 4 pixels to the last kept point, by
		 * manhattan distance.
		 */
		tmp[ct++] = list[0];
		
		int last_x = out[list[0] << 1];
		int last_y = out[(list[0] << 1) + 1];
		
		for (int i = 1; i < list.length; i++)
		{
			int x = out[list[i] << 1];
			int y = out[(list[i] << 1) + 1];
			
			int difx = x - last_x;
			int dify = y - last_y;
			
			if (difx < 0)
			{
				difx = -difx;
			}
			
			if (dify < 0)
			{
				dify = -dify;
			}
			
			// Keeps points at Manhattan distance 4 or more: from (0,0), (2,1) is dropped and (3,1)
			// is kept.
			if ((difx + dify) > 3)
			{
				tmp[ct++] = list[i];
				last_x = x;
				last_y = y;
			}
		}
		
		int[] compressed = new int[ct];
		
		System.arraycopy(tmp, 0, compressed, 0, ct);
		
		return compressed;
	}
	
	private void growStripBuffers()
	{
		// Doubles capacity, e.g. 96 to 192, and keeps the existing entries.
		int[][] tmp = new int[stripBuffers.length << 1][];
		
		System.arraycopy(stripBuffers, 0, tmp, 0, stripBuffers.length);
		
		stripBuffers = tmp;
	}

	/**
	 * @param offset offset in the short array where the points start
	 * @param len number of points (not 2xpts) to use
	 * @param ahangles (128 === 180-degree angle)
	 * @return a 2D array of tri strip coordinates
	 */
	public final int[][] buildStrips(short[] list, int offset, int len,
			int width, byte[] ahangles, boolean computeAHs, boolean atLeftEdge, boolean atRightEdge)
	{
		/*
		 * Input format: short list, x0, y0, x1, y1, x2, y2, ...
		 * ahangles hold the angle of each segment.
		 */

		int h = 0;
		int ahIndex = 0;
		int j = offset;
		
		int point_len = len;

		int[] row0 = new int[8];
		int[] row1 = new int[8];

		int[] intersection0 = new int[2];
		int[] intersection1 = new int[2];
		int[] intersection2 = new int[2];
		int[] intersection3 = new int[2];
		
		int[] scaledArray = scaledTables[width];

		byte ahangle_o = 0;

		int[] tmp = null;
		
		int stripCount = 0;

		/*
		 * The scaling table speeds things up quite a bit. width is used as
		 * the scaling factor
		 */
		if ((scaledArray = scaledTables[width]) == null)
		{
			scaledArray = new int[512];
			// width << 15 is width / 2 in 16.16, so each side is offset by half the width: width 4
			// gives 2.0 (131072).
			long scale = width << 15;
			/*
			 * Sin/cos values scaled by the width
			 */
			for (int i = 0; i < scaledArray.length >> 1; i++)
			{
				scaledArray[i << 1] = (int) (scale * sinTable[i] >> 16);
				scaledArray[(i << 1) + 1] = (int) (scale * cosTable[i] >> 16);
			}
			scaledTables[width] = scaledArray;
		}

		/*
		 * If we don't have a ahangle array, calculate the angle of each
		 * segment with atan2
		 */
		if (ahangles == null)
		{
			computeAHs = true;
			// With no ahangles given, angles are always computed into a fresh array of len - 1.
			ahangles = new byte[point_len - 1];
		}

		if (computeAHs)
		{
			int lastx_int = list[j++];
			int lasty_int = list[j++];

			for (int i = 1; i < point_len; i++)
			{
				int x_inc = list[j++];
				int y_inc = list[j++];

				int dx = x_inc - lastx_int;
				int dy = y_inc - lasty_int;

				// Keeps the top byte of the atan2 result as the segment angle, where 128 is a half
				// turn.
				ahangles[ahIndex++] = (byte) (Fixed32Math.atan2(dy, dx) >> 24);

				lastx_int = x_inc;
				lasty_int = y_inc;
			}
			// Rewinds so the main loop reads the same points again.
			j = offset;
			ahIndex = 0;
		}
		
		tmp = outBuffer;

		int last_x = list[j++] << 16;
		int last_y = list[j++] << 16;

		for (int i = 1; i < point_len; i++)
		{
			int x_inc = list[j++] << 16;
			int y_inc = list[j++] << 16;

			/*
			 * note: only the upper 8 bits are used for looking up the angle
			 */
			byte rawAngle = ahangles[ahIndex++];
			// Subtracting 64 turns by a quarter to get the side direction. Adding 128 maps the
			// signed byte to 0..255, and << 1 makes a pair index. rawAngle 0 gives index 128, and
			// -128 gives 384.
			int ahangle = (((byte) (rawAngle - 64)) + 128) << 1;

			// row0 holds start+side, start-side, end+side, end-side. After the swap at the loop
			// end, row1 holds the previous segment in the same layout.
			int sx = scaledArray[ahangle];
			int sy = scaledArray[ahangle + 1];

			/*
			 * Offset both ends of the segment to either side.
			 */
			row0[0] = last_x + sx;
			row0[1] = last_y + sy;
			row0[2] = last_x - sx;
			row0[3] = last_y - sy;
			row0[4] = x_inc + sx;
			row0[5] = y_inc + sy;
			row0[6] = x_inc - sx;
			row0[7] = y_inc - sy;

			/*
			 * Start our strip!
			 */
			if (i == 1)
			{
				if (atLeftEdge)
				{
					// Cap offsets count table slots, with 512 slots to a full turn. So 256 is a
					// half turn, and 128, 192 and 64 are a quarter, three eighths and an eighth; %
					// 512 wraps. The false branches are never taken, since ccw_order is always
					// true.
					boolean ccw_order = true;

					/*
					 * Add an end cap of triangles fanning out from the start
					 * point.
					 */
					tmp[h++] = last_x + scaledArray[(ahangle + 256 + (ccw_order ? 128
							: 0))
							% 512];
					tmp[h++] = last_y + scaledArray[(ahangle + 256 + (ccw_order ? 129
							: 0))
							% 512];
					tmp[h++] = last_x + scaledArray[(ahangle + 256 + (ccw_order ? 192
							: 0))
							% 512];
					tmp[h++] = last_y + scaledArray[(ahangle + 256 + (ccw_order ? 193
							: 0))
							% 512];
					tmp[h++] = last_x + scaledArray[(ahangle + 256 + (ccw_order ? 64
							: 0))
							% 512];
					tmp[h++] = last_y + scaledArray[(ahangle + 256 + (ccw_order ? 65
							: 0))
							% 512];
				}
				tmp[h++] = row0[0];
				tmp[h++] = row0[1];
				tmp[h++] = row0[2];
				tmp[h++] = row0[3];
			}

			/*
			 * If this is not the first go, join this segment to the previous
			 * one: the strip-ends are lined up with the edge intersections,
			 * sharp turns get extra end caps, and a new strip is started when
			 * the intersection falls outside the segments.
			 */
			if (i > 1)
			{
				// intersectLines returns true for parallel lines, so the negations below mean an
				// intersection was found.
				boolean intersectionAO_NULL = intersectLines(row0[0], row0[1],
						row0[4], row0[5], row1[0], row1[1], row1[4], row1[5],
						intersection0);
				boolean intersectionAN_NULL = intersectLines(row0[2], row0[3],
						row0[6], row0[7], row1[2], row1[3], row1[6], row1[7],
						intersection1);

				// Byte wrap gives the turn as -128..127 across the half-turn seam: 120 followed by
				// -120 gives diff 16 and avg -128.
				byte ahangle_diff = (byte) (rawAngle - ahangle_o);
				byte avg_ahangle = (byte) (rawAngle - (byte) (ahangle_diff >> 1));

				/*
				 * If both intersections succeeded and the difference is big
				 * enough to make end caps worthwhile
				 */
				if (!intersectionAO_NULL && !intersectionAN_NULL
						&& (ahangle_diff < -1 || ahangle_diff > 1))
				{
					// A turn of 64 (a quarter) or more takes a capped path; smaller turns join at
					// the two intersections.
					long xxx = 0;
					long yyy = 0;
					long xxx2 = 0;
					long yyy2 = 0;

					// Down sharply
					if (ahangle_diff <= -64)
					{
						/*
						 * If the current intersection point is outside of the
						 * current line, or the previous line, then close up
						 * current strip and start a new one
						 */
						if (!withinBounds(intersection0[0], row1[0], row1[4],
								intersection0[1], row1[1], row1[5],
								intersection0[0], row0[0], row0[4],
								intersection0[1], row0[1], row0[5]))
						{
							// Closes the strip with the previous segment's end pair and copies
							// exactly h + 4 ints out. Then outBuffer restarts with this segment's
							// start pair.
							tmp[h] = row1[4];
							tmp[h + 1] = row1[5];
							tmp[h + 2] = row1[6];
							tmp[h + 3] = row1[7];

							if (stripBuffers.length == stripCount)
							{
								growStripBuffers();
							}
							stripBuffers[stripCount] = new int[h + 4];
							
							// tmp and outBuffer are the same array, so this copies what was just
							// written.
							System.arraycopy(outBuffer, 0, stripBuffers[stripCount], 0, h + 4);
							
							stripCount++;

							tmp[0] = row0[0];
							tmp[1] = row0[1];
							tmp[2] = row0[2];
							tmp[3] = row0[3];

							h = 4;
						}
						else
						{
							// These two points lie on a line across the turn at avg_ahangle,
							// offset by half the width. Intersecting it with the minus-side edges
							// of both segments bounds the cap.
							long xx = -655360;
							long yy = width << 15;
							long xx2 = 655360;
							long yy2 = width << 15;

							xxx = (xx * sinTable[avg_ahangle + (128)] >> 16)
									- (yy * cosTable[avg_ahangle + (128)] >> 16);
							yyy = (xx * cosTable[avg_ahangle + (128)] >> 16)
									+ (yy * sinTable[avg_ahangle + (128)] >> 16);
							xxx2 = (xx2 * sinTable[avg_ahangle + (128)] >> 16)
									- (yy2 * cosTable[avg_ahangle + (128)] >> 16);
							yyy2 = (xx2 * cosTable[avg_ahangle + (128)] >> 16)
									+ (yy2 * sinTable[avg_ahangle + (128)] >> 16);

							intersectLines(last_x + xxx, last_y + yyy, last_x + xxx2,
									last_y + yyy2, row1[2], row1[3], row1[6], row1[7],
									intersection2);

							intersectLines(last_x + xxx, last_y + yyy, last_x + xxx2,
									last_y + yyy2, row0[2], row0[3], row0[6], row0[7],
									intersection3);

							tmp[h] = intersection0[0]; // Extra pixel
							tmp[h + 1] = intersection0[1];
							tmp[h + 2] = intersection2[0];
							tmp[h + 3] = intersection2[1];

							tmp[h + 4] = intersection0[0]; // Extra pixel
							tmp[h + 5] = intersection0[1];
							tmp[h + 6] = intersection3[0];
							tmp[h + 7] = intersection3[1];

							h += 8;
						}
					}
					// Up sharply
					else if (ahangle_diff >= 64)
					{
						if (!withinBounds(intersection1[0], row1[2], row1[6],
								intersection1[1], row1[3], row1[7],
								intersection1[0], row0[2], row0[6],
								intersection1[1], row0[3], row0[7]))
						{
							tmp[h] = row1[4];
							tmp[h + 1] = row1[5];
							tmp[h + 2] = row1[6];
							tmp[h + 3] = row1[7];

							if (stripBuffers.length == stripCount)
							{
								growStripBuffers();
							}
							stripBuffers[stripCount] = new int[h + 4];
							
							System.arraycopy(outBuffer, 0, stripBuffers[stripCount], 0, h + 4);
							
							stripCount++;

							tmp[0] = row0[0];
							tmp[1] = row0[1];
							tmp[2] = row0[2];
							tmp[3] = row0[3];

							h = 4;
						}
						else
						{
							// Same construction mirrored: the line is intersected with the
							// plus-side edges.
							long xx = -655360;
							long yy = -width << 15;
							long xx2 = 655360;
							long yy2 = -width << 15;

							xxx = (xx * sinTable[avg_ahangle + (128)] >> 16)
									- (yy * cosTable[avg_ahangle + (128)] >> 16);
							yyy = (xx * cosTable[avg_ahangle + (128)] >> 16)
									+ (yy * sinTable[avg_ahangle + (128)] >> 16);
							xxx2 = (xx2 * sinTable[avg_ahangle + (128)] >> 16)
									- (yy2 * cosTable[avg_ahangle + (128)] >> 16);
							yyy2 = (xx2 * cosTable[avg_ahangle + (128)] >> 16)
									+ (yy2 * sinTable[avg_ahangle + (128)] >> 16);

							intersectLines(last_x + xxx, last_y + yyy, last_x + xxx2,
									last_y + yyy2, row1[0], row1[1], row1[4], row1[5],
									intersection2);

							intersectLines(last_x + xxx, last_y + yyy, last_x + xxx2,
									last_y + yyy2, row0[0], row0[1], row0[4], row0[5],
									intersection3);

							tmp[h] = intersection2[0];
							tmp[h + 1] = intersection2[1];
							tmp[h + 2] = intersection1[0]; // Extra pixel
							tmp[h + 3] = intersection1[1];

							tmp[h + 4] = intersection3[0];
							tmp[h + 5] = intersection3[1];
							tmp[h + 6] = intersection1[0]; // Extra pixel
							tmp[h + 7] = intersection1[1]; // Extra pixel

							h += 8;
						}
					}
					else
					{
						/*
						 * The ol' straight shot. Intersections are fairly close
						 * to each other
						 */
						tmp[h] = intersection0[0];
						tmp[h + 1] = intersection0[1];
						tmp[h + 2] = intersection1[0];
						tmp[h + 3] = intersection1[1];

						h += 4;
					}

				}
				else
				{
					// Parallel edges or a turn of at most 1 emit this segment's start pair
					// unchanged.
					tmp[h] = row0[0];
					tmp[h + 1] = row0[1];
					tmp[h + 2] = row0[2];
					tmp[h + 3] = row0[3];

					h += 4;
				}
			}

			// End of strip
			if (i == point_len - 1)
			{
				// The last segment always closes with its end pair; caps follow only at the right
				// edge.
				tmp[h++] = row0[4];
				tmp[h++] = row0[5];
				tmp[h++] = row0[6];
				tmp[h++] = row0[7];

				if (atRightEdge)
				{
					// Add an end cap of triangles fanning out from the end
					// point.
					tmp[h++] = x_inc + scaledArray[(ahangle + 64) % 512];
					tmp[h++] = y_inc + scaledArray[(ahangle + 65) % 512];
					tmp[h++] = x_inc + scaledArray[(ahangle + 192) % 512];
					tmp[h++] = y_inc + scaledArray[(ahangle + 193) % 512];
					tmp[h++] = x_inc + scaledArray[(ahangle + 128) % 512];
					tmp[h++] = y_inc + scaledArray[(ahangle + 129) % 512];
				}
			}

			last_x = x_inc;
			last_y = y_inc;

			// Swapping rows reuses both arrays instead of allocating one per segment.
			ahangle_o = rawAngle;
			int[] tmpRow = row1;
			row1 = row0;
			row0 = tmpRow;
		}

		// The last strip is always added, even when empty: len 1 returns one strip of length 0.
		if (stripBuffers.length == stripCount)
		{
			growStripBuffers();
		}
		
		stripBuffers[stripCount] = new int[h];
		
		System.arraycopy(outBuffer, 0, stripBuffers[stripCount], 0, h);
		
		int[][] finalSizeResults = new int[stripCount + 1][];
		
		// Inner arrays are fresh per call, but stripBuffers keeps references to them until later
		// calls overwrite them.
		System.arraycopy(stripBuffers, 0, finalSizeResults, 0, stripCount + 1);

		return finalSizeResults;
	}

	/**
	 * Asserts (all) values are bounded by minmax'es, with wiggle room wiggled
	 * into VARIABLE_WIGGLE_ROOM
	 */
	private static boolean withinBounds(int testx, int group0x0, int group0x1,
			int testy, int group1y0, int group1y1, int test2x, int group2x0,
			int group2x1, int test2y, int group3y0, int group3y1)
	{
		// Bounds widen by 256 on each side: for 1000..2000, 744 passes and 743 fails. The order of
		// each pair does not matter.
		final int VARIABLE_WIGGLE_ROOM = 256;

		boolean pass = true;

		pass &= (((group0x0 < group0x1) ? (testx >= group0x0
				- VARIABLE_WIGGLE_ROOM && testx <= group0x1 + VARIABLE_WIGGLE_ROOM)
				: (testx >= group0x1 - VARIABLE_WIGGLE_ROOM && testx <= group0x0
						+ VARIABLE_WIGGLE_ROOM)));
		pass &= (((group1y0 < group1y1) ? (testy >= group1y0
				- VARIABLE_WIGGLE_ROOM && testy <= group1y1 + VARIABLE_WIGGLE_ROOM)
				: (testy >= group1y1 - VARIABLE_WIGGLE_ROOM && testy <= group1y0
						+ VARIABLE_WIGGLE_ROOM)));
		pass &= (((group2x0 < group2x1) ? (test2x >= group2x0
				- VARIABLE_WIGGLE_ROOM && test2x <= group2x1 + VARIABLE_WIGGLE_ROOM)
				: (test2x >= group2x1 - VARIABLE_WIGGLE_ROOM && test2x <= group2x0
						+ VARIABLE_WIGGLE_ROOM)));
		pass &= (((group3y0 < group3y1) ? (test2y >= group3y0
				- VARIABLE_WIGGLE_ROOM && test2y <= group3y1 + VARIABLE_WIGGLE_ROOM)
				: (test2y >= group3y1 - VARIABLE_WIGGLE_ROOM && test2y <= group3y0
						+ VARIABLE_WIGGLE_ROOM)));

		return pass;
	}

	/**
	 * Returns true if the lines are parallel, else writes the intersection
	 * to outputarray (length 2) and returns false. Uses 16.16 fixed point.
	 */
	private static boolean intersectLines(long p_x0, long p_y0, long p_x1,
			long p_y1, long p_x2, long p_y2, long p_x3, long p_y3, int[] outputarray)
	{
		long ua = ((p_x3 - p_x2) * (p_y0 - p_y2) >> 16)
				- ((p_y3 - p_y2) * (p_x0 - p_x2) >> 16);
		long ub = ((p_y3 - p_y2) * (p_x1 - p_x0) >> 16)
				- ((p_x3 - p_x2) * (p_y1 - p_y0) >> 16);

		// Parallel or coincident lines leave outputarray untouched.
		if (ub == 0)
		{
			return true;
		}

		// Turns ua/ub into a 16.16 fraction t. The result is p0 + t * (p1 - p0), a point on the
		// first line.
		ua = (ua << 32) / ub >> 16;

		outputarray[0] = (int) (p_x0 + (ua * (p_x1 - p_x0) >> 16));
		outputarray[1] = (int) (p_y0 + (ua * (p_y1 - p_y0) >> 16));
		return false;
	}

	public static FeatureBlock buildModel(ChunkBuffer buffer, short vertexColor)
	{
		FeatureBlock ret = new FeatureBlock();
		
		ret.setPriority(vertexColor);
		
		int vertCount = buffer.chunkCount;
		short[] rawCoords = buffer.data;
		int[] chunkSizes = buffer.chunkSizes;
		
		int vertDataPos = 0;
		
		short[] pointCounts = new short[vertCount];
		// The input stores three shorts per point and only the first two are kept; a chunk of 9
		// gives 3 points and 6 coordinates.
		short[] pointCoordinates = new short[(buffer.totalBytes / 3) << 1];
		
		int coordinateCursor = 0;
		
		for (int i = 0; i < vertCount; i++)
		{
			int pointCount = chunkSizes[i] / 3;
			pointCounts[i] = (short)pointCount;
			
			for (int p = 0; p < pointCount; p++)
			{
				pointCoordinates[coordinateCursor++] = rawCoords[vertDataPos++];
				pointCoordinates[coordinateCursor++] = rawCoords[vertDataPos++];
				// Skips the third value of each point.
				vertDataPos++;
			}
		}
		
		ret.setPointCounts(pointCounts);
		ret.setCoordinates(pointCoordinates);
		
		return ret;
	
	}
}
