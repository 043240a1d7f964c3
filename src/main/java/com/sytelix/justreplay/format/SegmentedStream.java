/*
 * Writes tick records into one file as a chain of separate gzip members, and writes the start tick
 * and byte offset of each member to a sibling index file. Each record is the tick, the data length
 * and the data. A new member starts when a tick is SEGMENT_TICKS or more past the current member's
 * first tick, so a reader can seek to an indexed offset and decompress from there alone. Offsets
 * come from a byte counter under the compressor. Closing finishes the last member, releases its
 * deflater and closes both files.
 */
package com.sytelix.justreplay.format;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/** A tick stream split into independent gzip segments, see {@link #SEGMENT_TICKS}. */
public final class SegmentedStream implements Closeable {
	public static final int SEGMENT_TICKS = 100;

	public static final String INDEX = "index.bin";

	/** Counts the bytes written so far, the offsets stored in the index. */
	private final CountingOutputStream raw;
	private final DataOutputStream index;

	/** Stream of the current gzip segment. */
	private DataOutputStream out;
	private EndingGzip gzip;
	private int segmentStart = Integer.MIN_VALUE;
	private boolean dirty;

	public SegmentedStream(Path file) throws IOException {
		Files.createDirectories(file.getParent());
		this.raw = new CountingOutputStream(new BufferedOutputStream(Files.newOutputStream(file), 65536));
		try {
			this.index = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file.resolveSibling(INDEX))));
		} catch (IOException | RuntimeException e) {
			try {
				this.raw.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

	public void write(int tick, byte[] data) throws IOException {
		// The null check covers the first write, since segmentStart starts at MIN_VALUE. With a
		// segment started at tick 200, tick 299 stays in it and tick 300 opens a new one. A lower
		// tick gives a negative difference and stays.
		if (this.out == null || tick - this.segmentStart >= SEGMENT_TICKS) {
			startSegment(tick);
		}
		this.out.writeInt(tick);
		this.out.writeInt(data.length);
		this.out.write(data);
		this.dirty = true;
	}

	private void startSegment(int tick) throws IOException {
		if (this.gzip != null) {
			EndingGzip previous = this.gzip;
			// Clearing the field before finishing means that, if finish throws, close does not
			// finish or end this deflater a second time.
			this.gzip = null;
			try {
				this.out.flush();
				previous.finish();
			} finally {
				previous.endDeflater();
			}
		}

		this.segmentStart = tick;
		this.index.writeInt(tick);
		// Read before the GZIPOutputStream is built, because its constructor writes the header.
		// The count already includes the previous member's trailer.
		this.index.writeLong(this.raw.count);
		// Sync flush makes flush push compressed bytes through the deflater, not just the buffer.
		this.gzip = new EndingGzip(this.raw, 65536, true, STREAM_LEVEL);
		this.out = new DataOutputStream(this.gzip);
	}

	/** Flushes all streams, only when something was written since the last flush. */
	public void flush() throws IOException {
		if (!this.dirty) {
			return;
		}

		// Only write sets the flag, so repeated flushes with nothing new do no I/O.
		this.dirty = false;
		if (this.out != null) {
			this.out.flush();
		}

		this.raw.flush();
		this.index.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			try {
				if (this.gzip != null) {
					this.out.flush();
					this.gzip.finish();
				}
			} finally {
				if (this.gzip != null) {
					this.gzip.endDeflater();
				}

				// Closes the buffered stream and the file under the counter.
				this.raw.close();
			}
		} finally {
			this.index.close();
		}
	}

	private static final class CountingOutputStream extends FilterOutputStream {
		long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			this.out.write(b);
			this.count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			this.out.write(b, off, len);
			// FilterOutputStream's write(byte[]) calls this method, so each array write is counted
			// once.
			this.count += len;
		}
	}

	public static EndingGzip gzip(OutputStream out, int size, boolean syncFlush, int level) throws IOException {
		return new EndingGzip(out, size, syncFlush, level);
	}

	/** A GZIPOutputStream whose deflater can be released. */
	public static final class EndingGzip extends GZIPOutputStream {
		EndingGzip(OutputStream out, int size, boolean syncFlush, int level) throws IOException {
			super(out, size, syncFlush);
			// def is the Deflater that DeflaterOutputStream exposes to subclasses.
			this.def.setLevel(level);
		}

		/** Releases the native zlib stream once its bytes are out. */
		public void endDeflater() {
			// Must follow finish, since an ended deflater cannot compress again.
			this.def.end();
		}
	}

	/** Deflate level of the recorded segments. */
	public static final int STREAM_LEVEL = 6;
	public static final int MAX_LEVEL = java.util.zip.Deflater.BEST_COMPRESSION;

}
