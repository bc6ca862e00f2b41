/**
 * A coordinate equal to Double.NEGATIVE_INFINITY marks the point as unset; the no-argument
 * constructor and reset both produce that state.
 */
class Point2D implements Comparable<Point2D> {

	protected double	x;
	protected double	y;

	public Point2D () {
		super();
		x = Double.NEGATIVE_INFINITY;
		y = Double.NEGATIVE_INFINITY;
	}

	public Point2D (double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}

	public Point2D (Point2D copy) {
		this.x = copy.x;
		this.y = copy.y;
	}

	public void copy (Point2D copy) {
		this.x = copy.x;
		this.y = copy.y;
	}

	public boolean isEqual (Point2D p2) {
		// Exact comparison: 0.0 equals -0.0, and a NaN coordinate never matches.
		if ((p2.x == this.x) && (p2.y == this.y)) {
			return true;
		}
		return false;
	}

	/**
	 * Clear point position.
	 */
	public void reset () {
		x = Double.NEGATIVE_INFINITY;
		y = Double.NEGATIVE_INFINITY;
	}

	/**
	 * Returns <true> when point is initialized.
	 */
	public boolean isInitialized () {
		if ((x == Double.NEGATIVE_INFINITY) || (y == Double.NEGATIVE_INFINITY)) {
			return false;
		}
		return true;
	}

	public double getX () {
		return x;
	}

	public double getY () {
		return y;
	}

	public void setX (double x) {
		this.x = x;
	}

	public void setY (double y) {
		this.y = y;
	}

	public void set (Point2D p) {
		this.x = p.x;
		this.y = p.y;
	}

	public void set (double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void translate (double x, double y) {
		this.x += x;
		this.y += y;
	}

	public double dist (double x, double y) {
		// From (0,0) to (3,4) this returns 5; sqrDist returns 25.
		return (Math.sqrt(((this.x-x)*(this.x-x)) + ((this.y-y)*(this.y-y))));
	}

	public double dist (Point2D p) {
		return (dist(p.x, p.y));
	}

	public double sqrDist (double x, double y) {
		return (((this.x-x)*(this.x-x)) + ((this.y-y)*(this.y-y)));
	}

	/**
	 * The square dist method does not contain the square root operation and
	 * thus offers a faster alternative to the 'normal' dist method.
	 */
	public double sqrDist (Point2D p) {
		return (sqrDist(p.x, p.y));
	}

	/**
	 * Orders by x, then by y; never returns 0.
	 */
	public int compareTo (Point2D p2) {
		// Identical points return 1 in both directions, so sorted collections keep such points as
		// separate entries.
		if (x == p2.x) {
			if (p2.y>y) {
				return -1;
			} else {
				return 1;
			}
		} else {
			if (p2.x>x) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Grows the bounding box {minX, minY, maxX, maxY} to include this point.
	 */
	public void cmpBoundingBox (double[] box) {
		// The box must start from an existing point or from +infinity minimums and -infinity
		// maximums. An unset point pushes the minimums to -infinity. Example: box {0,0,2,2} and
		// point (3,-1) give {0,-1,3,2}.
		if (x < box[0]) {
			box[0] = x;
		}
		if (y < box[1]) {
			box[1] = y;
		}
		if (x > box[2]) {
			box[2] = x;
		}
		if (y > box[3]) {
			box[3] = y;
		}
	}
}
