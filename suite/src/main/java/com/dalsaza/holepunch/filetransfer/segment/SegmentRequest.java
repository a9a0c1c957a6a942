package com.dalsaza.holepunch.filetransfer.segment;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to hold information pertaining to a request we send to 
 * the server for a segment.  It stores the segment index and the deadline
 * after which the request times out.
 */
	
public final class SegmentRequest implements Delayed {

	/**
	 * Segment index (also called "sequence" of packets).
	 */
	private long segmentIndex; 

	/**
	 * The time in milliseconds at which this request times out.
	 */
	private long deadline;

	public SegmentRequest(long segmentIndex, long timeoutMillis) {
		this.segmentIndex = segmentIndex;
		this.deadline = timeoutMillis;			
	}

	public final long getSegmentIndex() {
		return this.segmentIndex;
	}

	public final long getDelay(TimeUnit timeunit) {
		long remainingMillis = this.deadline - System.currentTimeMillis();
		return timeunit.convert(remainingMillis, TimeUnit.MILLISECONDS);
	}
	
	public final boolean equals(Object object) {
		if (object instanceof SegmentRequest) {
			return (this.segmentIndex == ((SegmentRequest)object).segmentIndex);
		}

		return false;
	}

	public final int hashCode() {
		int objectHashCode = 177;
		objectHashCode += (int)(this.segmentIndex ^ (this.segmentIndex >>> 32)); 
		
		return objectHashCode;
	}

	public final int compareTo(Delayed object) {
		Delayed request = (Delayed)object;
		long thisDelay = this.getDelay(TimeUnit.NANOSECONDS);
		long otherDelay = request.getDelay(TimeUnit.NANOSECONDS);

		if (thisDelay < otherDelay) {
			return -1;
		} else if (thisDelay == otherDelay) {
			return 0;
		} else {
			return 1;
		}
	}
}
