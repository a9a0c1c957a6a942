package com.dalsaza.holepunch.filetransfer.segment;

import com.shared.bytes.ByteConverter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.DelayQueue;

/**
 * 
 * This class manages segment requests and responses in sequence so that we can avoid flooding the 
 * server with requests as well we can limit the amount of concurrent requests we allow ourselves to 
 * schedule.
 * 
 */

public final class SegmentReceiver implements Runnable {

	/**
	 * A list of all segments that have not been requested yet.
	 */
	private LinkedList pendingSegments = new LinkedList();
	/**
	 * A queue of all in flight segment request objects according to their timeout times.
	 */
	private DelayQueue timeoutQueue = new DelayQueue();
	/**
	 * A hash map of segment request objects that are currently in flight, keyed by their segment index.
	 */
	private HashMap inFlight = new HashMap();
	/**
	 * The socket that sends and receives all requests to and from the server.
	 */
	private DatagramSocket socket;
	/**
	 * The address of the server in the Internet address format so that we can send and 
	 * receive messages over the socket.
	 */
	private InetAddress serverAddress;
	/**
	 * The file the received data is written to.
	 */
	private RandomAccessFile outputFile;

	/**
	 * serverPort:			The port number of the server.
	 * initialBurst:		The number of segments to request concurrently.
	 * timeoutMillis:		The number of seconds to wait before resending a segment request.
	 * segmentCount:		The number of segments.
	 * segmentSize:		The size of each segment in bytes.
	 * lock:				Our locking object so the DelayQueue and inFlight Hash don't get out of sync.
	 */
	private int serverPort, initialBurst, timeoutMillis;
	private long segmentCount;
	private int segmentSize;
	private final Object lock = new Object();

	/**
	 * The thread that waits for request timeouts, interrupted when the transfer is finished.
	 */
	private Thread worker;

	/**
	 * 
	 * Constructs a new SegmentReceiver class and schedules the receiving of file packets.
	 * When this constructor is finished receiving will start; on a fatal error the application quits.
	 * 
	 * @param server The hostname or IP address of the server.
	 * @param saveFile The relative or absolute path of the file to save the downloaded data to.
	 * @param port The port that the server accepts segment requests on.
	 * @param burst The number of segment requests sent at the start.
	 * @param timeout The timeout in seconds after which a segment that has not been received is requested again.
	 */
	public SegmentReceiver(String server, String saveFile, int port, int burst, int timeout) {
		
		try {
			this.socket = new DatagramSocket();
			socket.setReceiveBufferSize(64*1024); // 64 KBytes
		} catch (SocketException e) {
			System.err.println(e);
			System.exit(1);
		}
		try {
			this.serverAddress = InetAddress.getByName(server);
		} catch (UnknownHostException e) {
			System.err.println(e);
			System.exit(1);
		}
		try {
			byte[] buffer = new byte[0];
			socket.send(new DatagramPacket(buffer, 0, this.serverAddress, port));
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}

		byte[] informationPacketBytes = new byte[36];
		DatagramPacket informationPacket = new DatagramPacket(informationPacketBytes, informationPacketBytes.length);

		try {
			int socketTimeout = socket.getSoTimeout();
			socket.setSoTimeout(1500);
			socket.receive(informationPacket);
			socket.setSoTimeout(socketTimeout);
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}

		if (informationPacket.getLength() != 36) {
			System.err.println("Information packet has incorrect length. " + informationPacket.getLength());
			System.exit(1);
		}

		SegmentPacket segment = null;
		try {
			segment = new SegmentPacket(informationPacketBytes);
		} catch(InvalidPacketException e) {
			System.err.println("Error during information phase: " + e);
			System.exit(1);
		}

		// little-endian segment size in the first four payload bytes
		byte[] blockSizeBytes = segment.getPayload();
		int blockSize = ((blockSizeBytes[0]<0)?(0x100+(int)blockSizeBytes[0]):(int)blockSizeBytes[0])+
				(((blockSizeBytes[1]<0)?(0x100+(int)blockSizeBytes[1]):(int)blockSizeBytes[1])<<8)+
				(((blockSizeBytes[2]<0)?(0x100+(int)blockSizeBytes[2]):(int)blockSizeBytes[2])<<16)+
				(((blockSizeBytes[3]<0)?(0x100+(int)blockSizeBytes[3]):(int)blockSizeBytes[3])<<24);

		// a segment and its 24 byte header have to fit into a single UDP datagram (65507 bytes at most)
		if (blockSize <= 0 || blockSize > 65507 - 24) {
			System.err.println("Information packet has invalid segment size. " + blockSize);
			System.exit(1);
		}

		long fileSize = ByteConverter.toLong(segment.getPayload(), 4);
		if (fileSize==0) {
			System.err.println("File length is zero, cannot continue.");
			System.exit(1);
		}

		try {
			this.outputFile = new RandomAccessFile(saveFile, "rw");
			if (this.outputFile.length()>fileSize) {
				this.outputFile.setLength(fileSize);
			}
		} catch (FileNotFoundException e) {
			System.err.println(e);
			System.exit(1);
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}

		this.serverPort = port;
		this.initialBurst = burst;
		this.timeoutMillis = timeout;
		this.segmentCount = fileSize/blockSize+((fileSize%blockSize==0)?0:1);
		this.segmentSize = blockSize;

		for (long i=0;i<this.segmentCount;++i)
			this.pendingSegments.add(Long.valueOf(i));
		System.out.println("Receiving file. There are "+this.segmentCount+" segments to receive.");

		new Thread(new PacketReader(this, this.socket)).start();
		this.worker = new Thread(this);
		this.worker.start();
	}			

	/**
	 * Gets the size of an each individual segment in bytes, we use this so our PacketReader object
	 * can make the right size arrays when reading from the socket.
	 * @return The segment size in this SegmentReceiver as in bytes.
	 */
	public final int getSegmentSize() {
		return this.segmentSize;
	}

	/**
	 * Whether a packet came from the server that the requests are sent to.
	 */
	final boolean isFromServer(DatagramPacket packet) {
		return this.serverAddress.equals(packet.getAddress()) && this.serverPort == packet.getPort();
	}

	/**
	 * Waits for timeouts of segments so we can reapply requests.  If a segment's timer runs out
	 * a new request for that segment is sent to the server.
	 */
	@Override
	public final void run() {
		// send the first requests, then keep resending timed out ones while requests
		// are in flight or segments are still pending
		for (int i=0; i<initialBurst; ++i)
			sendNextRequest();

		while (!this.timeoutQueue.isEmpty() || !this.pendingSegments.isEmpty()) {
			SegmentRequest ref = null;

			try {
				ref = (SegmentRequest)this.timeoutQueue.take();
			} catch (InterruptedException e) {
			}					

			if (ref != null) {
				System.out.println("Segment "+ref.getSegmentIndex()+" timed out.");
				synchronized(this.lock) {
					this.inFlight.remove(Long.valueOf(ref.getSegmentIndex()));
					requestSegment(ref.getSegmentIndex());
				}
			}
		}
		this.socket.close();

		try {
			this.outputFile.close();
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * This function is called by our PacketReader object when it has received a valid UDP
	 * packet containing a segment.
	 *
	 * The request for the segment is removed from the inFlight map and the timeoutQueue.
	 * If it was still pending there, sendNextRequest() is called to request the next segment.
	 * The payload is then written to the output file.
	 * 
	 * @param segment The segment packet we are accepting.
	 */
	public final synchronized void acceptSegment(SegmentPacket segment) {
		if (segment.getSequence() < 0 || segment.getSequence() >= this.segmentCount) {
			return;
		}

		// keep the timeoutQueue and inFlight map in sync with the timeout thread
		synchronized(this.lock) {
			SegmentRequest ref = null;
			
			// in case the same segment arrives twice, make sure that we only ever
			// remove one timer and only send one new request per segment
			ref = (SegmentRequest)this.inFlight.remove(Long.valueOf(segment.getSequence()));
			if (ref != null) {
				if (this.timeoutQueue.remove(ref)) {
					sendNextRequest();
				}
			}
		}

		try {	
			this.outputFile.seek(segment.getSequence()*this.segmentSize);
			this.outputFile.write(segment.getPayload());
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}

		System.out.println("Segment "+segment.getSequence()+" received.");
		if (this.timeoutQueue.isEmpty() && this.pendingSegments.isEmpty()) {
			this.worker.interrupt();
		}
	}

	/**
	 * Takes the first pending segment and passes its index to requestSegment()
	 * in order to send the request.
	 */
	private void sendNextRequest() {
		long index;

		synchronized(this.lock) {
			if (this.pendingSegments.isEmpty()) {
				return;
			} else {
				index = ((Long)this.pendingSegments.removeFirst()).longValue();
			}
		}
		requestSegment(index);
	}

	/**
	 * This function sends a request to the server to send us a particular segment and
	 * registers the request in inFlight and the timeoutQueue.
	 * 
	 * @param index The index of the segment.
	 */
	private void requestSegment(long index) {
		SegmentRequest ref = new SegmentRequest(index, System.currentTimeMillis() + this.timeoutMillis*1000);
		synchronized(this.lock) {
			this.inFlight.put(Long.valueOf(ref.getSegmentIndex()), ref);
			this.timeoutQueue.offer(ref);
		}

		byte[] packetBytes = ByteConverter.toBytes(index);
		try {
			this.socket.send(new DatagramPacket(packetBytes, packetBytes.length, this.serverAddress, this.serverPort));
			return;
		} catch (IOException e) {
			System.out.println("Unable to send request for segment "+index+": "+e.getLocalizedMessage());
		}
	}
}
