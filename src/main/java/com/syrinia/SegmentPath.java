/*
 * Splits a list of (x, y, z) points into Segment runs that share one z level and one direction
 * code, then walks those runs point by point or tests them against a line. buildSegments must run
 * first, with a sink set, because it fills segments and count and logs through the sink. reset,
 * advance and nextPoint share index, and each resets the next segment when the current one is used
 * up. The walk puts the current point in the public fields.
 */
package com.syrinia;

public class SegmentPath {
	/**
	 * Holds count built runs; index is the run the walk is in.
	 */
	Segment[] segments;
	int index   = 0;
	int count   = 0;
	public double x,y;
	public double z,m;

	private PathSink sink = null;  // receives log messages and is handed on to every segment

	private static final String[] MESSAGES;

	// decodes the message table
	static {
		// Each character is XORed with one of five keys chosen by its position modulo 5.
		String[] encoded = {"", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int n=0;n<encoded.length;n++){
			char[] chars=encoded[n].toCharArray();
			int pos=0;
			while(pos<chars.length){
				int key;
				switch (pos % 5){
					case 0:
						key=10;
						break;
					case 1:
						key=39;
						break;
					case 2:
						key=51;
						break;
					case 3:
						key=113;
						break;
					default:
						key=125;
						break;
				}
				chars[pos]=(char) (chars[pos] ^ key);
				pos++;
			}
			decoded[n]=new String(chars).intern();
		}
		MESSAGES=decoded;
	}

	/**
	 * Segments built later get the sink inside buildSegments.
	 */
	public void setSink(PathSink sink) {
		this.sink=sink;
		for (int i=0;i<count;i++){
			segments[i].setSink(this.sink);
		}
	}

	/* restart iteration at the first segment */
	public void reset(){
		index=0;
		try{
			if (segments!=null) {
				segments[index].reset();
			}
		}catch (RuntimeException e){
			throw e;
		}
	}

	/**
	 * Copies only x and y, unlike nextPoint. When the last segment runs out, index wraps to 0 and
	 * the first segment is reset before false is returned, so the next call starts over.
	 */
	public boolean advance(){
		do{
			try{
				if (segments[index].advance()){
					x=segments[index].x;
					y=segments[index].y;
					return true;
				}
				index++;
				if (index<count){
					segments[index].reset();
				}
			}catch(RuntimeException e){
				throw e;
			}
		}while(index<count);
		index=0;
		segments[index].reset();
		return false;
	}
	public boolean nextPoint(){
		try{
			while (index!=count){
				// Same walk as advance, but z and m are copied too.
				if (segments[index].nextPoint()){
					x=segments[index].x;
					y=segments[index].y;
					z=segments[index].z;
					m=segments[index].m;
					return true;
				}
				index++;
				if (index<count){
					segments[index].reset();
				}
				if (index>=count){
					break;
				}
			}
			index=0;
			segments[index].reset();
			return false;
		}catch (RuntimeException e){
			throw e;
		}
	}
	/**
	 * True at the first segment that intersects the line from (x0,y0) to (x1,y1); false when there
	 * are no segments.
	 */
	public boolean crosses(double x0,double y0,double x1,double y1){
		try{
			int a=0;
			while(a<count){
				if (segments[a].intersects( x0,y0,x1,y1)){
					return true;
				}
				a++;
			}
			return false;
		}catch (RuntimeException e){
			throw e;
		}
	}

	/**
	 * Needs at least two points of at least three values each. Example: (0,0,0),(1,1,0),(2,0,0)
	 * gives code 1 and then code 2, so two segments [p0,p1] and [p1,p2] that share the corner
	 * point.
	 */
	public boolean buildSegments(double[][] point){
		// direction codes of a step (dx,dy):
		// 1: dx>=0, dy>=0   2: dx>=0, dy<0   3: dx<0, dy<=0   4: dx<0, dy>0
		// the first pass only counts the segments, the second one fills them in
		for (int pass=0;pass<2;pass++){
			this.count=0;
			double[] xs=new double[point.length];
			double[] ys=new double[point.length];
			double nextZ=0;
			double currentZ=point[0][2];
			int startDirection;
			double startDX=point[1][0]-point[0][0];
			double startDY=point[1][1]-point[0][1];
			try{
				if (startDY>=0 && startDX>=0){
					startDirection=1;
				}else
					if (startDY<0 && startDX>=0){
					startDirection=2;
				}else
					if (startDY<=0 && startDX<0){
					startDirection=3;
				}else{
					startDirection=4;
				}
			}catch(RuntimeException e){
				throw e;
			}
			int direction=startDirection;
			xs[0]=point[0][0];
			ys[0]=point[0][1];
			int length=1;
			int i=1;
			int startIndex=-1;
			while(i<point.length){
				// If the outer loop comes back without i having moved, no point was taken and the
				// loop would never end, so it stops with an error.
				if (i==startIndex){
					throw new RuntimeException(MESSAGES[7]+i+MESSAGES[5]+point[i][0]+""+point[i][1]+MESSAGES[6]+point[i][2]);
				}
				startIndex=i;
				// collect points while level and direction stay the same
				while (i<point.length && currentZ==point[i][2] && direction==startDirection){
					xs[length]=point[i][0];
					ys[length]=point[i][1];
					currentZ=point[i][2];
					length++;
					i++;
					if (i>=point.length){
						continue;
					}
					nextZ=point[i][2];
					if (nextZ!=currentZ){
						continue;
					}
					double newDX=point[i][0]-point[i-1][0];
					double newDY=point[i][1]-point[i-1][1];
					if (newDY>=0 && newDX>=0){
						direction=1;
					}else
						if (newDY<0 && newDX>=0){
						direction=2;
					}else
						if (newDY<=0 && newDX<0){
						direction=3;
					}else{
						direction=4;
					}
				}
				try{
					// A run of one point, as when the level changes again right after a new start,
					// is refused.
					if (length==1){
						throw refuse(nextZ,currentZ);
					}
				}catch (RuntimeException e){
					throw e;
				}
				try{
					if (pass==1){
						segments[count]=new Segment();
						segments[count].setPoints(length,xs,ys);
						segments[count].setSink(sink);
						segments[count].setDirection(startDirection);
					}
				}catch (RuntimeException e){
					throw e;
				}
				count++;
				if (i>=point.length){
					break;
				}
				// On a level change the new segment starts at point i itself, not shared with the
				// previous one, and its direction comes from the step from i to i+1.
				if (nextZ!=currentZ){
					if (i+1==point.length){
						// the last line has one point only: refused as any such line
						throw refuse(nextZ,currentZ);
					}
					double newDX=point[i+1][0]-point[i][0];
					double newDY=point[i+1][1]-point[i][1];
					if (newDY>=0 && newDX>=0){
						direction=1;
					}else
						if (newDY<0 && newDX>=0){
						direction=2;
					}else
						if (newDY<=0 && newDX<0){
						direction=3;
					}else{
						direction=4;
					}
					xs[0]=point[i][0];
					ys[0]=point[i][1];
					length=1;
					i++;
				}else
					if (direction!=startDirection){
					xs[0]=point[i-1][0];
					ys[0]=point[i-1][1];
					length=1;
				}
				currentZ=nextZ;
				startDirection=direction;
			}
			try{
				if (pass==0){
					// The counted size lets the second pass fill the array.
					segments=new Segment[count];
				}
			}catch (RuntimeException e){throw e;}
		}
		sink.log(MESSAGES[1]+count+MESSAGES[4]);
		return true;
	}
	/* warns of a line of one point and gives the error that refuses it */
	private RuntimeException refuse(double nextZ,double currentZ){
		sink.warn(MESSAGES[8]);
		sink.warn(MESSAGES[0]+nextZ+MESSAGES[2]+currentZ);
		return new RuntimeException(MESSAGES[3]);
	}
	/**
	 * Each segment is copied through its own copy(); the walk restarts at index 0, and x, y, z and
	 * m keep their default of zero.
	 */
	public SegmentPath copy(){
		try{
			SegmentPath out=new SegmentPath();
			out.sink=sink;
			out.segments=new Segment[count];
			for (int a=0;a<count;a++){
				out.segments[a]=segments[a].copy();
			}
			out.count=count;
			out.index=0;
			return out;
		}catch (RuntimeException e){throw e;}
	}
}
