/*
 * Holds one traffic sample: id, station, direction, a packed position with its zoom, and tile
 * coordinates derived from those two through FixedMath. fromStream and toStream convert to and
 * from a TxNode with seven values in the fixed order id, stationId, direction, packedPos, zoom,
 * flags, index. Any other field keeps its default or is recomputed on read.
 */
package unnamed;

public final class TrafficSample {
	public long id=0,
		timestamp=0;	// creation time
	public int stationId=0,
		direction=0,
		tileX,
		tileY,
		packedPos=0,
		radius=30;
	public int zoom=0;
	public byte kind=-1;
	public int length=-1;
	public int index=-1;
	
	public boolean loaded=false;
	
	public byte flags=0;
	
	// ******* create *******************************************************************************
	
	public TrafficSample() {
		super();
		
		// Records creation time, so samples rebuilt by fromStream carry the read time rather than
		// any earlier one.
		this.timestamp=System.currentTimeMillis();
	}
	
	public TrafficSample(long id, int stationId, int direction, int position, int zoom, int depth, int segment) {
		super();
		
		this.timestamp=System.currentTimeMillis();
		
		this.initialize(id, stationId, direction, position, zoom, depth, segment);
	}
	
	private void initialize(long id, int stationId, int direction, int position, int zoom, int depth, int segment) {
		this.timestamp=System.currentTimeMillis();
		
		this.id=id;
		this.stationId=stationId;
		this.direction=direction;
		
		this.packedPos=position;
		this.zoom=zoom;
		
		this.length=depth;
		// Zero or negative depth is stored as -1, the same as the default.
		if (this.length<=0)
			this.length=-1;
		
		this.index=segment;
		
		// Keeps tileX and tileY consistent with the packedPos and zoom just set.
		this.unpackPosition();
		
		this.loaded=true;
	}
	
	// ******* position *******************************************************************************
	
	public final long packPosition() {
		// Rebuilds packedPos from FixedMath.hypot of the tile coordinates and leaves zoom
		// unchanged.
		packedPos=FixedMath.hypot(tileX, tileY);
		return packedPos;
	}
	
	public final void unpackPosition() {
		// Both coordinates come from packedPos scaled by FixedMath with zoom as the second
		// argument.
		tileX=(int)FixedMath.scaleByCosine((long)packedPos, zoom);
		tileY=(int)FixedMath.scaleBySine((long)packedPos, zoom);
	}
	
	public static TrafficSample fromStream(TxNode node) {
		TrafficSample record=new TrafficSample();
		
		record.id=node.getValue(0);
		
		// An id of 0 or less marks the sample as not loaded and skips the other values, leaving
		// defaults such as index -1 and tile coordinates 0.
		record.loaded=(record.id>0L);
		if (record.loaded==true) {
			record.stationId=(int)node.getValue(1);
			record.direction=(int)node.getValue(2);
			record.packedPos=(int)node.getValue(3);
			record.zoom=(int)node.getValue(4);
			
			// The byte cast keeps only the low 8 bits of the stored value.
			record.flags=(byte)node.getValue(5);
			
			record.index=(int)node.getValue(6);
			record.unpackPosition();
		}
		
		return record;
	}
	
	/**
	 * Value order must match fromStream; length, kind, radius, timestamp and the tile coordinates
	 * are not written.
	 */
	public static TxNode toStream(TrafficSample record) {
		TxNode node=new TxNode();
		
		node.addValue(record.id);
		node.addValue((long)record.stationId);
		node.addValue((long)record.direction);
		node.addValue((long)record.packedPos);
		node.addValue((long)record.zoom);
		
		node.addValue((long)record.flags);
		
		node.addValue((long)record.index);
		return node;
	}
	
}
