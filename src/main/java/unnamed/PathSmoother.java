/*
 * Turns route strokes into a closed, arrow-shaped outline polygon that runs along one side of a
 * path, through a pointed tip and back along the other side. computePath is the entry point. Most
 * items go to buildPathFromStrokes, which flattens every satellite's parts into one stroke list.
 * buildPathRecursive then finds the starting stroke in that list, joins it to the following stroke
 * and hands the resulting centre line to PathShape.smoothPath for its edges. Type-4 items whose
 * parts meet the next item's parts take a separate offset-outline branch, and results of both
 * paths are stored in the shared static lastPath.
 */
package unnamed;

import java.util.Vector;

public final class PathSmoother
{
	/**
	 * Set from buildPathFromStrokes, even when that returns null, and at the end of the outline
	 * branch; computePath's other null returns leave it unchanged.
	 */
	public static Vector lastPath;
	/**
	 * Returns null unless both routes are present and the start route has at least two points and
	 * a non-null lowCode. Parts are collected in satellite order, then part order, so one
	 * satellite's last part sits just before the next satellite's first part and strokes can be
	 * joined across satellites.
	 */
	private static Vector buildPathFromStrokes(RouteData startRoute, SatelliteSource endRoute, OverlayPainter brewing,
			int angle, int x, long y)
	{
		if (startRoute == null || endRoute == null || startRoute.size() <= 1 || startRoute.lowCode == null)
		{
			return null;
		}
		Vector strokes = new Vector();
		for (int i = 0; i < endRoute.getSatelliteCount(); i++)
		{
			Item current;
			if ((current = endRoute.getSatellite(i)) != null && current.parts != null)
			{
				for (int j = 0; j < current.parts.length; j++)
				{
					strokes.addElement(current.parts[j]);
				}
			}
		}
		return buildPathRecursive(startRoute, strokes, brewing, angle, x, y, 0);
	}
	/**
	 * Finds current itself, compared by reference, at or after startIndex with a following stroke
	 * of at least two points, and builds the outline at the first such joint; returns null when no
	 * pair qualifies.
	 */
	private static Vector buildPathRecursive(RouteData current, Vector strokes, OverlayPainter brewing, int angle,
			int x, long y, int startIndex)
	{
		Vector result = new Vector();
		for (int strokeIndex = startIndex; strokeIndex < strokes.size(); strokeIndex++)
		{
			Object element;
			if ((element = strokes.elementAt(strokeIndex)) != current || strokeIndex >= strokes.size() - 1)
			{
				continue;
			}
			RouteData nextRoute;
			if ((nextRoute = (RouteData) strokes.elementAt(strokeIndex + 1)).size() <= 1)
			{
				continue;
			}
			// A next stroke with the same lowCode value continues the run, so the search restarts
			// just past it with that stroke as current; the == test also matches the same object
			// or two nulls.
			if (current.lowCode == nextRoute.lowCode
					|| (nextRoute.lowCode != null && current.lowCode.intValue() == nextRoute.lowCode.intValue()))
			{
				return buildPathRecursive(nextRoute, strokes, brewing, angle, x, y, strokeIndex + 1);
			}
			// Start point: current's third-from-last point if it has more than two points;
			// otherwise the midpoint of the previous stroke's last segment when that stroke has at
			// least two points and the same lowLabel; otherwise current's first point.
			int[] startPoint;
			if (current.size() > 2)
			{
				startPoint = new int[]
				{ current.getX(current.size() - 3), current.getY(current.size() - 3) };
			}
			else if (strokeIndex != 0)
			{
				RouteData previous;
				if ((previous = (RouteData) strokes.elementAt(strokeIndex - 1)).size() <= 1
						|| !current.lowLabel.equals(previous.lowLabel))
				{
					startPoint = new int[]
					{ current.getX(0), current.getY(0) };
				}
				else
				{
					// midpoint of the previous stroke's last segment
					startPoint = new int[]
					{ previous.getX(previous.size() - 2) + previous.getX(previous.size() - 1) >> 1,
							previous.getY(previous.size() - 2) + previous.getY(previous.size() - 1) >> 1 };
				}
			}
			else
			{
				startPoint = new int[]
				{ current.getX(0), current.getY(0) };
			}
			int[] endPoint;
			// shrinkPoint repeatedly pulls the start halfway toward the next stroke's first point
			// until they are at most 80 apart; that first point is then added twice.
			shrinkPoint(startPoint, endPoint = new int[]
			{ nextRoute.getX(0), nextRoute.getY(0) }, 80);
			result.addElement(startPoint);
			result.addElement(endPoint);
			result.addElement(endPoint);
			int[] lastNextPoint;
			// A next stroke ending within 80 of its first point is copied whole, its last point
			// repeated, plus the second point of the stroke after it if that has two or more
			// points; otherwise only its second point is added, pulled to within 60 of the joint.
			if (FixedMath.approxHypot(
					(lastNextPoint = new int[]
					{ nextRoute.getX(nextRoute.size() - 1), nextRoute.getY(nextRoute.size() - 1) })[0] - endPoint[0],
					lastNextPoint[1] - endPoint[1]) <= 80)
			{
				for (int pointIndex = 1; pointIndex < nextRoute.size(); pointIndex++)
				{
					result.addElement(new int[]
					{ nextRoute.getX(pointIndex), nextRoute.getY(pointIndex) });
				}
				result.addElement(lastNextPoint);
				RouteData followingRoute;
				if (strokeIndex + 2 < strokes.size()
						&& (followingRoute = (RouteData) strokes.elementAt(strokeIndex + 2)).size() > 1)
				{
					result.addElement(new int[]
					{ followingRoute.getX(1), followingRoute.getY(1) });
				}
			}
			else
			{
				int[] secondNextPoint;
				shrinkPoint(secondNextPoint = new int[]
				{ nextRoute.getX(1), nextRoute.getY(1) }, endPoint, 60);
				result.addElement(secondNextPoint);
			}
			// Removes copies of the final point sitting just before it, never shrinking the list
			// below four points.
			int[] lastPoint = (int[]) result.lastElement();
			int[] beforeLast;
			while (result.size() - 2 >= 0
					&& result.size() >= 5
					&& lastPoint[0] == (beforeLast = (int[]) result.elementAt(result.size() - 2))[0]
					&& lastPoint[1] == beforeLast[1])
			{
				result.removeElementAt(result.size() - 2);
			}
			int[] tip = new int[2];
			int[] endPt;
			int endX = (endPt = (int[]) result.lastElement())[0];
			int endY = endPt[1];
			int[] prevPt;
			int prevX = (prevPt = (int[]) result.elementAt(result.size() - 2))[0];
			int prevY = prevPt[1];
			// Steps back past points equal to the end point so the tip direction comes from a real
			// segment; if all points coincide, dist is 0 and the tip stays on the end point.
			int back = result.size() - 3;
			while (endX == prevX && endY == prevY && back >= 0)
			{
				prevX = (prevPt = (int[]) result.elementAt(back))[0];
				prevY = prevPt[1];
				back--;
			}
			int dx = endX - prevX;
			int dy = endY - prevY;
			int dist;
			// The tip lies 30 * (dx, dy) / dist past the end. With dx = 0, dy = 40 and dist 40, it
			// lands 30 past. If dx = 200, dy = 0 gives a dist above 150, dist becomes 60 and the
			// tip lands 100 past.
			if ((dist = FixedMath.approxHypot(dx, dy)) > 150)
			{
				dist = 60;
			}
			if (dist == 0)
			{
				tip[0] = endX;
				tip[1] = endY;
			}
			else
			{
				tip[0] = (dist * endX + 30 * dx) / dist;
				tip[1] = (dist * endY + 30 * dy) / dist;
			}
			// Drops leading points while the first segment crosses the segment from the
			// next-to-last point to the tip.
			if (result.size() > 4)
			{
				trimLeadingPoints(result, tip);
			}
			Vector leftEdge = new Vector();
			Vector rightEdge = new Vector();
			// fixZigzag collapses crossings on each edge: those on the negative cross-product side
			// for the left edge, the positive side for the right.
			PathShape.smoothPath(result, 20, leftEdge, rightEdge);
			fixZigzag(leftEdge, true);
			fixZigzag(rightEdge, false);
			// Stepping i back after a removal makes the new neighbour get compared too.
			for (int i = 1; i < result.size(); i++)
			{
				int[] previousPoint = (int[]) result.elementAt(i - 1);
				int[] currentPoint;
				if (previousPoint[0] == (currentPoint = (int[]) result.elementAt(i))[0]
						&& previousPoint[1] == currentPoint[1])
				{
					result.removeElementAt(i);
					i--;
				}
			}
			Vector leftTip = new Vector();
			Vector rightTip = new Vector();
			PathShape.smoothPath(result, 38, leftTip, rightTip);
			// The last points of the width-38 edges act as wings around the tip; the right edge is
			// appended reversed so the polygon goes out along the left side and back along the
			// right.
			leftEdge.addElement(leftTip.elementAt(leftTip.size() - 1));
			leftEdge.addElement(tip);
			leftEdge.addElement(rightTip.elementAt(rightTip.size() - 1));
			for (int i = 0; i < rightEdge.size(); i++)
			{
				leftEdge.addElement(rightEdge.elementAt(rightEdge.size() - 1 - i));
			}
			return leftEdge;
		}
		return null;
	}
	/**
	 * Intersects the infinite lines through p1-p2 and p3-p4; no range check is made, so the point
	 * may lie beyond either segment.
	 */
	private static boolean intersectSegments(int[] p1, int[] p2, int[] p3, int[] p4, int[] out)
	{
		return (lineIntersection(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], p4[0], p4[1], out));
	}
	/**
	 * Solves p = p1 + t * (p2 - p1) with t = numerator / denominator; a zero denominator means
	 * parallel lines and leaves out untouched. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives
	 * denominator 100, numerator 50, out = {5, 0}.
	 */
	private static boolean lineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out)
	{
		int denominator;
		if ((denominator = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3)) == 0)
		{
			return false;
		}
		long numerator;
		numerator = (y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3);
		long dx = x2 - x1;
		long dy;
		dy = y2 - y1;
		out[0] = (int) (x1 + (numerator * dx) / (long)denominator);
		out[1] = (int) (y1 + (numerator * dy) / (long)denominator);
		return true;
	}
	/**
	 * Returns the cross product (p0 - p1) x (p - p0) with its sign reversed, so the sign tells
	 * which side of the line from p1 through p0 the point p lies on; 0 means collinear.
	 */
	private static int crossProductSign(int[] p1, int[] p0, int[] p)
	{
		return (crossProduct(p1[0], p1[1], p0[0], p0[1], p[0], p[1]));
	}
	private static int crossProduct(int x1, int y1, int x0, int y0, int x, int y)
	{
		return (x - x0) * (y0 - y1) - (y - y0) * (x0 - x1);
	}
	/**
	 * Works in place on start; e.g. a start 200 from end with a limit of 80 is moved to 100 away,
	 * then 50.
	 */
	private static void shrinkPoint(int[] start, int[] end, int maxDistance)
	{
		if (start != null && end != null && start.length >= 2 && end.length >= 2)
		{
			if (FixedMath.approxHypot(start[0] - end[0], start[1] - end[1]) > maxDistance)
			{
				start[0] = start[0] + end[0] >> 1;
				start[1] = start[1] + end[1] >> 1;
				shrinkPoint(start, end, maxDistance);
				return;
			}
			return;
		}
	}
	/**
	 * Slides a four-point window along the list. When the lines through the outer pairs meet on
	 * the flag's side of the middle segment, the two middle points become that single crossing,
	 * shortening the list by one. The window starts at 0, then jumps to 2 and advances by one; the
	 * bound is re-read because the list shrinks.
	 */
	private static void fixZigzag(Vector ptrList, boolean flag)
	{
		if (ptrList.size() > 3)
		{
			int step1 = 0;
			while (step1 < ptrList.size() - 3)
			{
				int[] first = (int[]) ptrList.elementAt(step1);
				int[] second = (int[]) ptrList.elementAt(step1 + 1);
				int[] third = (int[]) ptrList.elementAt(step1 + 2);
				int[] fourth = (int[]) ptrList.elementAt(step1 + 3);
				int[] crossing = new int[2];
				if (intersectSegments(first, second, third, fourth, crossing)
						&& (flag ? crossProductSign(second, third, crossing) < 0
								: crossProductSign(second, third, crossing) > 0))
				{
					ptrList.removeElementAt(step1 + 2);
					ptrList.removeElementAt(step1 + 1);
					ptrList.insertElementAt(crossing, step1 + 1);
				}
				if (step1 == 0)
				{
					step1 += 2;
				}
				else
				{
					step1++;
				}
			}
			return;
		}
	}
	/**
	 * Removes the first point while the first segment and the segment from the next-to-last point
	 * to tip cross inside both bounding boxes; stops below three points.
	 */
	private static void trimLeadingPoints(Vector points, int[] tip)
	{
		if (points != null && points.size() >= 3 && tip != null)
		{
			int[] first = (int[]) points.elementAt(0);
			int[] second = (int[]) points.elementAt(1);
			points.lastElement();
			int[] beforeLast = (int[]) points.elementAt(points.size() - 2);
			int[] crossing = new int[2];
			if (intersectSegments(first, second, beforeLast, tip, crossing)
					&& isPointInBoxes(first, second, beforeLast, tip, crossing))
			{
				points.removeElementAt(0);
				trimLeadingPoints(points, tip);
				return;
			}
			return;
		}
		return;
	}
	/**
	 * pt already lies on both lines, so being inside both inclusive boxes places it on both
	 * segments, up to rounding.
	 */
	private static boolean isPointInBoxes(int p1[], int p2[], int p3[], int p4[], int pt[])
	{
		int x = pt[0];
		int y = pt[1];
		int minX1;
		minX1 = Math.min(p1[0], p2[0]);
		int maxX1;
		maxX1 = Math.max(p1[0], p2[0]);
		if (x >= minX1 && x <= maxX1)
		{
			int minX2;
			minX2 = Math.min(p3[0], p4[0]);
			int maxX2;
			maxX2 = Math.max(p3[0], p4[0]);
			if (x >= minX2 && x <= maxX2)
			{
				int minY1;
				minY1 = Math.min(p1[1], p2[1]);
				int maxY1 = Math.max(p1[1], p2[1]);
				if (y >= minY1 && y <= maxY1)
				{
					int minY2;
					minY2 = Math.min(p3[1], p4[1]);
					int maxY2 = Math.max(p3[1], p4[1]);
					if (y >= minY2 && y <= maxY2)
					{
						return (true);
					}
					return (false);
				}
				return (false);
			}
			return (false);
		}
		return (false);
	}
	/**
	 * Returns null for depth above 3 or a null endRoute, and turns any exception thrown inside
	 * into null. state.retries selects the current satellite, and items not of type 4 go straight
	 * to buildPathFromStrokes.
	 */
	public static Vector computePath(NavState state, RouteData startRoute, SatelliteSource endRoute,
			OverlayPainter angle, int brewing, int elapsed, long scale, int depth)
	{
		try
		{
			if (depth > 3 || endRoute == null)
			{
				return null;
			}
			int i = state.retries;
			Item current = endRoute.getSatellite(i);
			new Vector();
			if (current.type != 4)
			{
				lastPath = buildPathFromStrokes(startRoute, endRoute, angle, brewing, elapsed, scale);
				return lastPath;
			}
			if (startRoute == null)
			{
				return null;
			}
			// The last satellite has no successor to compare against.
			if (current == null || i == endRoute.getSatelliteCount() - 1 || current.parts == null
					|| current.parts.length == 0)
			{
				return null;
			}
			boolean connected;
			Item next;
			if (endRoute.getSatelliteCount() > i + 1 && (next = endRoute.getSatellite(i + 1)) != null
					&& next.parts != null)
			{
				RouteData lastRoute = current.parts[current.parts.length - 1];
				RouteData firstNextRoute = next.parts[0];
				RouteData lastNextRoute = next.parts[next.parts.length - 1];
				int th = lastRoute.getX(lastRoute.size() - 1);
				int tv = lastRoute.getY(lastRoute.size() - 1);
				int nh = lastNextRoute.getX(lastNextRoute.size() - 1);
				int nv = lastNextRoute.getY(lastNextRoute.size() - 1);
				// Connected means both coordinates differ by less than 3: first between the final
				// points of both items' last parts, then between the current last part's
				// second-to-last point and the second point of the next item's first part.
				connected = Math.abs(th - nh) < 3 && Math.abs(tv - nv) < 3;
				if (!connected && firstNextRoute.size() > 1 && lastRoute.size() > 1)
				{
					int nh2 = firstNextRoute.getX(1);
					int nv2 = firstNextRoute.getY(1);
					int th2 = lastRoute.getX(lastRoute.size() - 2);
					int tv2 = lastRoute.getY(lastRoute.size() - 2);
					connected = Math.abs(nh2 - th2) < 3 && Math.abs(nv2 - tv2) < 3;
				}
			}
			else
			{
				connected = false;
			}
			if (!connected)
			{
				lastPath = buildPathFromStrokes(startRoute, endRoute, angle, brewing, elapsed, scale);
				return lastPath;
			}
			if (endRoute.getSatelliteCount() < i + 1)
			{
				return null;
			}
			Vector centerLine = new Vector();
			Vector leftOffsets = new Vector();
			int segment = 0;
			while (segment < centerLine.size() - 1)
			{
				int[] p1 = (int[]) centerLine.elementAt(segment);
				int[] p2 = (int[]) centerLine.elementAt(segment + 1);
				if (p1[0] != p2[0] || p1[1] != p2[1])
				{
					int[] p3 = new int[2];
					int[] p4 = new int[2];
					computeOffsetPoints(p1[0], p1[1], p2[0], p2[1], p3, p4, -20);
					leftOffsets.addElement(p3);
					leftOffsets.addElement(p4);
				}
				segment++;
			}
			Vector outline = new Vector();
			int[] crossing = new int[2];
			if (leftOffsets.size() > 0)
			{
				outline.addElement(leftOffsets.firstElement());
				int k = 1;
				while (k < leftOffsets.size() - 2)
				{
					int[] p1 = (int[]) leftOffsets.elementAt(k - 1);
					int[] p2 = (int[]) leftOffsets.elementAt(k);
					int[] p3 = (int[]) leftOffsets.elementAt(k + 1);
					int[] p4 = (int[]) leftOffsets.elementAt(k + 2);
					if (segmentIntersect(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], p4[0], p4[1], crossing))
					{
						outline.addElement(new int[]
						{ crossing[0], crossing[1] });
					}
					else
					{
						outline.addElement(p2);
						outline.addElement(p3);
					}
					k += 2;
				}
				outline.addElement(leftOffsets.lastElement());
			}
			Vector rightOffsets = new Vector();
			segment = 0;
			while (segment < centerLine.size() - 1)
			{
				int[] p1 = (int[]) centerLine.elementAt(segment);
				int[] p2 = (int[]) centerLine.elementAt(segment + 1);
				if (p1[0] != p2[0] || p1[1] != p2[1])
				{
					int[] p3 = new int[2];
					int[] p4 = new int[2];
					computeOffsetPoints(p1[0], p1[1], p2[0], p2[1], p3, p4, 13);
					rightOffsets.addElement(p3);
					rightOffsets.addElement(p4);
				}
				segment++;
			}
			Vector rightOutline = new Vector();
			if (rightOffsets.size() > 0)
			{
				rightOutline.addElement(rightOffsets.firstElement());
				for (int k = 1; k < rightOffsets.size() - 2; k += 2)
				{
					int[] p1 = (int[]) rightOffsets.elementAt(k - 1);
					int[] p2 = (int[]) rightOffsets.elementAt(k);
					int[] p3 = (int[]) rightOffsets.elementAt(k + 1);
					int[] p4 = (int[]) rightOffsets.elementAt(k + 2);
					if (segmentIntersect(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], p4[0], p4[1], crossing))
					{
						rightOutline.addElement(new int[]
						{ crossing[0], crossing[1] });
					}
					else
					{
						rightOutline.addElement(p2);
						rightOutline.addElement(p3);
					}
				}
				rightOutline.addElement(rightOffsets.lastElement());
			}
			for (int p = 0; p < rightOutline.size(); p++)
			{
				outline.insertElementAt(rightOutline.elementAt(p), 0);
			}
			if (outline.size() <= 2)
			{
				return null;
			}
			for (int q = outline.size() - 1; q > 0; q--)
			{
				int[] p1 = (int[]) outline.elementAt(q);
				int[] p2 = (int[]) outline.elementAt(q - 1);
				if (p1[0] == p2[0] && p1[1] == p2[1])
				{
					outline.removeElementAt(q);
				}
			}
			// y is scaled by scale / 8192 while the edge is built, and scaled back afterwards
			for (int r = 0; r < outline.size(); r++)
			{
				int[] p1 = (int[]) outline.elementAt(r);
				p1[1] = (int) (p1[1] * scale >> 13);
			}
			int width = 20;
			if (current.type == 4)
			{
				width = 10;
			}
			Vector edge = new Vector();
			// tipIndex marks where the edge's forward pass turns back, and the arrowhead is
			// inserted there.
			int tipIndex = buildOffsetEdge(outline, edge, width >> 1);
			int[] last = (int[]) outline.elementAt(outline.size() - 1);
			int[] beforeLast = (int[]) outline.elementAt(outline.size() - 2);
			int d;
			d = FixedMath.approxHypot(last[0] - beforeLast[0], last[1] - beforeLast[1]);
			// The tip extends width * 30 / 17 along the last segment, and the wings sit 17/20 of
			// that extension to either side of the last point. For example, with width 10 and a
			// last segment of (34, 0) whose approxHypot is 34, the tip is 17 ahead and the wings
			// 14 to each side.
			int tipX = last[0] + (last[0] - beforeLast[0]) * width * 30 / (17 * d);
			int tipY = last[1] + (last[1] - beforeLast[1]) * width * 30 / (17 * d);
			int halfX = (tipX - last[0]) * 17 / 20;
			int halfY = (tipY - last[1]) * 17 / 20;
			int[] leftWing = new int[]
			{ last[0] - halfY, last[1] + halfX };
			int[] rightWing = new int[]
			{ last[0] + halfY, last[1] - halfX };
			edge.insertElementAt(rightWing, tipIndex);
			edge.insertElementAt(new int[]
			{ tipX, tipY }, tipIndex + 1);
			edge.insertElementAt(leftWing, tipIndex + 2);
			for (int s = 0; s < edge.size(); s++)
			{
				int[] p1 = (int[]) edge.elementAt(s);
				p1[1] = (int) (((long) p1[1] << 13) / scale);
			}
			lastPath = edge;
			return lastPath;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Offsets each segment sideways from the first point to the last, then back from the last to
	 * the first, so the second pass lands on the opposite side; it needs at least two points. When
	 * a new offset segment crosses the previous one in the same pass, the previous segment is cut
	 * at the crossing and the new one runs from there, saving one point.
	 */
	private static int buildOffsetEdge(Vector points, Vector edge, int offset)
	{
		int turnIndex = -1;
		int[] crossing = new int[2];
		short count = 0;
		int size = points.size();
		int index = 0;
		int step = 1;
		// walk forward along the points, then back along them on the other side
		while (step == 1 && index <= size - 1 || step == -1 && index > 0)
		{
			if (index == size - 1)
			{
				// Resetting count keeps the first backward segment from being joined to the last
				// forward one.
				turnIndex = edge.size();
				step = -1;
				count = 0;
			}
			int[] from = (int[]) points.elementAt(index);
			int[] to = (int[]) points.elementAt(index + step);
			int fromX = from[0];
			int fromY = from[1];
			int toX = to[0];
			int toY = to[1];
			int[] offsetFrom = new int[2];
			int[] offsetTo = new int[2];
			computeOffsetPoints(fromX, fromY, toX, toY, offsetFrom, offsetTo, offset);
			edge.addElement(offsetFrom);
			edge.addElement(offsetTo);
			if (count > 0)
			{
				int edgeSize = edge.size();
				int[] a1 = (int[]) edge.elementAt(edgeSize - 4);
				int[] a2 = (int[]) edge.elementAt(edgeSize - 3);
				int[] b1 = (int[]) edge.elementAt(edgeSize - 2);
				int[] b2 = (int[]) edge.elementAt(edgeSize - 1);
				// coordinates are passed as {y, x} so the crossing comes back as {x, y}
				if (segmentIntersect(a1[1], a1[0], a2[1], a2[0], b1[1], b1[0], b2[1], b2[0], crossing))
				{
					a2[0] = crossing[0];
					a2[1] = crossing[1];
					b1[0] = b2[0];
					b1[1] = b2[1];
					edge.removeElementAt(edgeSize - 1);
				}
			}
			index += step;
			count++;
		}
		return turnIndex;
	}
	/**
	 * Shifts both endpoints by the perpendicular (dy, -dx) scaled to offset; e.g. (0,0)-(10,0)
	 * with offset 5 becomes (0,-5)-(10,-5). A zero-length segment is copied unshifted.
	 */
	private static void computeOffsetPoints(int x1, int y1, int x2, int y2, int[] outOne, int[] outTwo, int offset)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int length;
		length = FixedMath.approxHypot(dx, dy);
		int offsetX = 0;
		int offsetY = 0;
		if (length != 0)
		{
			offsetX = (int) ((long) dy * offset / length);
			offsetY = -(int) ((long) dx * offset / length);
		}
		outOne[0] = x1 + offsetX;
		outOne[1] = y1 + offsetY;
		outTwo[0] = x2 + offsetX;
		outTwo[1] = y2 + offsetY;
	}
	// Writes the crossing point into out as {y, x}.
	private static boolean segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out)
	{
		if (Math.min(x1, x2) <= Math.max(x3, x4) && Math.min(x3, x4) <= Math.max(x1, x2)
				&& Math.min(y1, y2) <= Math.max(y3, y4) && Math.min(y3, y4) <= Math.max(y1, y2))
		{
			if (x1 - x3 == 0 && y1 - y3 == 0 || x1 - x4 == 0 && y1 - y4 == 0)
			{
				out[1] = x1;
				out[0] = y1;
				return true;
			}
			if (x2 - x3 == 0 && y2 - y3 == 0 || x2 - x4 == 0 && y2 - y4 == 0)
			{
				out[1] = x2;
				out[0] = y2;
				return true;
			}
			if (x1 == x2 && x3 == x4)
			{
				return false;
			}
			if (x1 == x2)
			{
				out[1] = x1;
				out[0] = y3 + (int) (((long)y4 - y3) * ((long)x1 - x3) / ((long)x4 - x3));
				return true;
			}
			if (x3 == x4)
			{
				out[1] = x3;
				out[0] = y1 + (int) (((long)y2 - y1) * ((long)x3 - x1) / ((long)x2 - x1));
				return true;
			}
			// Slopes and intercepts carry 8 fractional bits and scaledX 8 more. For example,
			// (0,0)-(10,10) against (0,10)-(10,0) gives slopes 256 and -256 and intercepts 0 and
			// 2560, so scaledX is 1280 and the crossing is (5, 5). Only the first segment's x
			// range is checked.
			long slope1 = (y1 - y2 << 8) / (x1 - x2);
			long slope2;
			slope2 = (y3 - y4 << 8) / (x3 - x4);
			if (slope1 == slope2)
			{
				return false;
			}
			long intercept1 = ((long)y1 << 8) - slope1 * x1;
			long intercept2 = ((long)y3 << 8) - slope2 * x3;
			long scaledX = (intercept2 - intercept1 << 8) / (slope1 - slope2);
			long crossX = scaledX >> 8;
			if (crossX < Math.min(x1, x2) || crossX > Math.max(x1, x2))
			{
				return false;
			}
			int crossY = (int) ((scaledX * slope1 >> 8) + intercept1 >> 8);
			out[1] = (int)crossX;
			out[0] = crossY;
			return true;
		}
		return false;
	}
}
