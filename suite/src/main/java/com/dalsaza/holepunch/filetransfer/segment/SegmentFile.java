package com.dalsaza.holepunch.filetransfer.segment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * A wrapper for the RandomAccessFile that supports segments of any size.
 *
 */
public final class SegmentFile {
	
	/**
	 * file:		Stream object used to read data from the file on the hard disk.
	 * segmentSize:	The desired segment size in bytes so that file can be divided.
	 */
	private RandomAccessFile file;
	private int segmentSize;
	
	/** 
	 * Constructor for the SegmentFile class.
	 * @param path The relative or absolute path of the file to read.
	 * @param minSize The number of bytes of each segment.  If the file is not longer than this,
	 * half the file length is used instead, and at least one byte.
	 */
	public SegmentFile(String path, int minSize) throws FileNotFoundException {
		
		this.file = new RandomAccessFile(path, "r");
		this.segmentSize = minSize;
		try {
			System.out.println("File Size: "+this.file.length());
		} catch (IOException e) {
			System.err.println(e);
		}
		
		try {
			if (this.file.length()==0 || this.segmentSize<this.file.length()) {
				return;
			}
			this.segmentSize = (int)Math.max(1, this.file.length() / 2);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * Gets the number of segments that exist in the file, index of segments is 0-based, 
	 * so count-1 is the index of the last segment.
	 * @return The number of segments that the file is comprised of.
	 */
	public final long getSegmentCount() {
		try {
			return (this.file.length()==0?0:this.file.length()/segmentSize+(this.file.length()%segmentSize==0?0:1));
		} catch(IOException e) {
		}
		return 0;
	}

	/**
	 * Gets the size of each segment.
	 * @return The size of each segment in bytes.
	 */
    public final int getSegmentSize() {
        return this.segmentSize;
    }

	/**
	 * Gets the total file length.
	 * @return The size of the file in bytes.
	 */
	public final long getFileLength() {
		try {
			return this.file.length();
		} catch (IOException e) {
			System.err.println(e);
		}
		
		System.exit(1);
		return 0;
	}
	
	/**
	 * Reads a segment of the size declared in the constructor from the file and returns it as an array of bytes.
	 * @param index The index of the segment in the file to read.
	 * @return The bytes of the segment; the last segment may be shorter.
	 */
	public synchronized final byte[] readSegment(long index) {
		try {
			this.file.seek(index*this.segmentSize);
			int size =  index==this.getSegmentCount()-1 ? ((int)this.file.length())-((int)index)*this.segmentSize : this.segmentSize;
			byte[] segment = new byte[size];
			
			int bytesRead;			
			if ((bytesRead = this.file.read(segment)) != segment.length) {
				System.out.println("Bytes read "+bytesRead+" doesn't match array size "+segment.length+".");
			}
			return segment;
		} catch (IOException e) {
			System.err.println(e);
		}
		
		System.exit(1);
		return null;
	}
}
