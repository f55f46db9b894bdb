package org.dravevo.zms.ui.component;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.dravevo.zms.db.core.model.AncestryData;

/**
 * Draws a species' ancestry: one {@link AncestryDiagramPoint} per node, the roots in the top row
 * and each child in a row below all of its parents, with a line from each parent to its children.
 */
public class AncestryDiagram extends JPanel
{
    private static final int POINT_SIZE = 96;
    private static final int GAP_X = 24;
    private static final int GAP_Y = 48;
    private static final int MARGIN = 16;

    private final List<AncestryDiagramPoint> points = new ArrayList<>();
    /** Column (in steps of a point and a gap, possibly fractional) and row of each point */
    private final Map<AncestryDiagramPoint, Point.Double> positions = new HashMap<>();
    /** The parents of each point that are in the diagram */
    private final Map<AncestryDiagramPoint, List<AncestryDiagramPoint>> parents = new HashMap<>();
    private MouseListener pointMouseListener;

    public AncestryDiagram()
    {
        // No layout manager; doLayout below sets the bounds of every point from positions.
        setLayout(null);
    }

    /**
     * Sets the listener added to every point; the clicked point is the source of its events.
     */
    public void setPointMouseListener(MouseListener listener)
    {
        for (AncestryDiagramPoint point : points)
        {
            // The old listener is taken off first so that no point ever holds both; AWT ignores a
            // null listener on either call.
            point.removeMouseListener(pointMouseListener);
            point.addMouseListener(listener);
        }
        pointMouseListener = listener;
    }

    public List<AncestryDiagramPoint> getPoints()
    {
        // The live list, not a copy; setData clears and refills it.
        return points;
    }

    /**
     * Rebuilds the points from the nodes, all of them not selected, and places them. A node object
     * that is shown already keeps its point: the date edit that a press on a point commits
     * rebuilds the diagram, and the click that follows must still reach that point.
     */
    public void setData(AncestryData[] data)
    {
        // Keyed by object identity, so only the very same node object keeps its point; an equal
        // but new object gets a new one.
        Map<AncestryData, AncestryDiagramPoint> oldPoints = new IdentityHashMap<>();
        for (AncestryDiagramPoint point : points)
        {
            oldPoints.put(point.getData(), point);
        }
        points.clear();
        positions.clear();
        parents.clear();

        Map<Integer, AncestryDiagramPoint> pointsById = new HashMap<>();
        for (AncestryData node : data)
        {
            // Removing the entry leaves in oldPoints only the points to drop; a node object listed
            // twice gets a second, new point.
            AncestryDiagramPoint point = oldPoints.remove(node);
            if (point == null)
            {
                point = new AncestryDiagramPoint(node);
                if (pointMouseListener != null)
                {
                    point.addMouseListener(pointMouseListener);
                }
                add(point);
            }
            // A point that is kept may have been selected before the rebuild.
            point.setSelected(false);
            points.add(point);
            // With two nodes of one ID, parent links naming that ID lead to the later one.
            pointsById.put(node.getID(), point);
        }
        for (AncestryDiagramPoint point : oldPoints.values())
        {
            // Only points whose node object is gone from the data leave the panel.
            remove(point);
        }
        for (AncestryDiagramPoint point : points)
        {
            List<AncestryDiagramPoint> pointParents = new ArrayList<>();
            for (int id : point.getData().getParents())
            {
                // Parent IDs with no node in the data, and links of a node to itself, are dropped.
                AncestryDiagramPoint parent = pointsById.get(id);
                if (parent != null && parent != point)
                {
                    pointParents.add(parent);
                }
            }
            parents.put(point, pointParents);
        }

        // Rows by generation: a root is in row 0, a child one row below its lowest parent
        Map<AncestryDiagramPoint, Integer> rowOf = new HashMap<>();
        List<List<AncestryDiagramPoint>> rows = new ArrayList<>();
        for (AncestryDiagramPoint point : points)
        {
            // rowOf is shared, so each row is computed once; visiting is fresh for each walk.
            int row = getRow(point, rowOf, new HashSet<>());
            while (rows.size() <= row)
            {
                rows.add(new ArrayList<>());
            }
            rows.get(row).add(point);
        }

        int columns = 0;
        for (List<AncestryDiagramPoint> row : rows)
        {
            columns = Math.max(columns, row.size());
        }
        for (int y = 0; y < rows.size(); y++)
        {
            List<AncestryDiagramPoint> row = rows.get(y);
            // Each row is ordered by the mean column of the parents, so that lines cross less;
            // roots keep the order of the data.
            Map<AncestryDiagramPoint, Double> parentColumn = new HashMap<>();
            for (int i = 0; i < row.size(); i++)
            {
                double sum = 0;
                int count = 0;
                for (AncestryDiagramPoint parent : parents.get(row.get(i)))
                {
                    // A parent in a loop of parent links may not be placed yet
                    Point.Double position = positions.get(parent);
                    if (position != null)
                    {
                        sum += position.x;
                        count++;
                    }
                }
                // A point with no placed parent sorts by its index, which is its order in the
                // data; parents in columns 1 and 2 give 1.5.
                parentColumn.put(row.get(i), count > 0 ? sum / count : i);
            }
            // List.sort is stable, so ties keep the order of the data.
            row.sort(Comparator.comparing(parentColumn::get));
            // Rows narrower than the widest one are centred
            double start = (columns - row.size()) / 2.0;
            for (int x = 0; x < row.size(); x++)
            {
                positions.put(row.get(x), new Point.Double(start + x, y));
            }
        }

        // For example, 3 columns and 2 rows give 32 + 288 + 48 = 368 by 32 + 192 + 48 = 272; no
        // data gives 32 by 32.
        setPreferredSize(new Dimension(
                2 * MARGIN + columns * POINT_SIZE + Math.max(columns - 1, 0) * GAP_X,
                2 * MARGIN + rows.size() * POINT_SIZE + Math.max(rows.size() - 1, 0) * GAP_Y));
        // revalidate lets an enclosing scroll pane take the new size and calls doLayout again.
        revalidate();
        repaint();
    }

    /**
     * The row of a point, computed once; a parent link that leads back to the point itself is not
     * followed.
     */
    private int getRow(AncestryDiagramPoint point, Map<AncestryDiagramPoint, Integer> rowOf, Set<AncestryDiagramPoint> visiting)
    {
        Integer known = rowOf.get(point);
        if (known != null)
        {
            return known;
        }
        // A parent on the current path is skipped, so a loop of links ends; the point closing it
        // takes its row from its other parents only.
        visiting.add(point);
        int row = 0;
        for (AncestryDiagramPoint parent : parents.get(point))
        {
            if (!visiting.contains(parent))
            {
                row = Math.max(row, getRow(parent, rowOf, visiting) + 1);
            }
        }
        visiting.remove(point);
        rowOf.put(point, row);
        return row;
    }

    @Override
    public void doLayout()
    {
        // The diagram is centred when the panel is wider than it needs
        int offsetX = Math.max(0, (getWidth() - getPreferredSize().width) / 2);
        for (AncestryDiagramPoint point : points)
        {
            Point.Double position = positions.get(point);
            // For example, column 1.5 gives x = 16 + round(1.5 * 120) = 196.
            point.setBounds(
                    offsetX + MARGIN + (int) Math.round(position.x * (POINT_SIZE + GAP_X)),
                    MARGIN + (int) Math.round(position.y * (POINT_SIZE + GAP_Y)),
                    POINT_SIZE, POINT_SIZE);
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // A copy, so that the hints and stroke do not carry over into the painting of the points.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Lines are drawn before the children paint, so the points cover the line ends.
        g2.setColor(UIManager.getColor("Label.disabledForeground"));
        g2.setStroke(new BasicStroke(2));
        // Lines go from the bottom of each parent to the top of its child
        for (AncestryDiagramPoint point : points)
        {
            Rectangle child = point.getBounds();
            for (AncestryDiagramPoint parent : parents.get(point))
            {
                Rectangle from = parent.getBounds();
                double x1 = from.getCenterX();
                double y1 = from.y + from.height;
                // Only a gap larger than one row means rows lie in between; a child above its
                // parent, as in a loop, gets a straight line.
                if (child.y - y1 > GAP_Y)
                {
                    // A link over rows in between bends aside, so that it is not hidden behind the
                    // points of those rows
                    g2.draw(new QuadCurve2D.Double(x1, y1, (x1 + child.getCenterX()) / 2 + 2 * POINT_SIZE,
                            (y1 + child.y) / 2, child.getCenterX(), child.y));
                }
                else
                {
                    // A quadratic curve runs halfway to its control point, so this one bulges
                    // about one point width (96) right of the straight line.
                    g2.draw(new Line2D.Double(x1, y1, child.getCenterX(), child.y));
                }
            }
        }
        g2.dispose();
    }
}
