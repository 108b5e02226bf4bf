/*
 * Holds the vertices of one barrier piece and walks them with one cursor, next, that advance,
 * nextPoint and reset share. advance yields single vertices and nextPoint yields consecutive
 * edges. The current position is published in the public fields x and y, and for an edge end also
 * in z and m, so a caller reads them right after a call returns true. intersects tests a link
 * against every edge using orientation signs.
 */
package com.syrinia;

/* one piece of a barrier line: vertices that step in one direction */
public class Segment {
	double[] xs;
	double[] ys;
	int next      = 0;
	int direction = 0;
	public double x,y;
	public double z,m;

	private PathSink sink = null;

	public void setPoints(int n,double[] xs,double[] ys){
		// Copies the first n coordinates, so later changes to the caller's arrays do not reach
		// this segment, and rewinds the cursor.
		this.xs=java.util.Arrays.copyOf(xs,n);
		this.ys=java.util.Arrays.copyOf(ys,n);
		next=0;
	}

	public void setDirection(int direction){
		this.direction=direction;
	}

	public void setSink(PathSink sink){
		this.sink=sink;
	}

	/* back before the first vertex */
	public void reset(){
		next=0;
	}

	/* the next vertex into x,y */
	public boolean advance(){
		if (next>=xs.length){
			return false;
		}
		x=xs[next];
		y=ys[next];
		next++;
		return true;
	}

	/* the next edge: its start into x,y and its end into z,m */
	public boolean nextPoint(){
		// An edge needs two vertices from the cursor on, so a piece of n vertices yields n - 1
		// edges.
		if (next+1>=xs.length){
			return false;
		}
		x=xs[next];
		y=ys[next];
		z=xs[next+1];
		m=ys[next+1];
		next++;
		return true;
	}

	/* whether the segment (x0,y0)-(x1,y1) crosses or touches one of the edges */
	public boolean intersects(double x0,double y0,double x1,double y1){
		for (int a=0;a+1<xs.length;a++){
			double ax=xs[a],ay=ys[a],bx=xs[a+1],by=ys[a+1];
			double d1=side(ax,ay,bx,by,x0,y0);
			double d2=side(ax,ay,bx,by,x1,y1);
			double d3=side(x0,y0,x1,y1,ax,ay);
			double d4=side(x0,y0,x1,y1,bx,by);
			// Example: edge (0,0)-(2,0) and link (1,-1)-(1,1) give d1 = -2 and d2 = 2, so the
			// link's ends lie on opposite sides. They also give d3 = 2 and d4 = -2, so the edge is
			// not skipped and the method returns true.
			if (d1*d2>0 || d3*d4>0){
				continue;
			}
			// on one line: they meet only where their extents overlap
			if (d1!=0 || d2!=0 || d3!=0 || d4!=0
					|| Math.min(ax,bx)<=Math.max(x0,x1) && Math.min(x0,x1)<=Math.max(ax,bx)
					&& Math.min(ay,by)<=Math.max(y0,y1) && Math.min(y0,y1)<=Math.max(ay,by)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Cross product of b - a and p - a: positive when p lies left of the direction a to b,
	 * negative when it lies right, zero when the three points are on one line.
	 */
	private static double side(double ax,double ay,double bx,double by,double px,double py){
		return (bx-ax)*(py-ay)-(by-ay)*(px-ax);
	}

	/**
	 * The copy gets its own vertex arrays and starts at the first vertex, whatever the cursor of
	 * this piece is.
	 */
	public Segment copy(){
		Segment out=new Segment();
		out.setPoints(xs.length,xs,ys);
		out.direction=direction;
		out.sink=sink;
		return out;
	}
}
