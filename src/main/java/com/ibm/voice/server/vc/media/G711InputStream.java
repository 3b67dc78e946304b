package com.ibm.voice.server.vc.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads G.711 audio from another stream and can map each byte between mu-law and a-law. For WAV
 * input, the header is consumed before any data is returned.
 */
abstract class G711InputStream extends AudioFilterInputStream implements
		G711Constants {
	private InputStream in = null;

	private String mediaType = null;

	private boolean headerParsed = false;

	private ByteBuffer headerBuffer = null;

	private int chunkIDdataPos = -1;

	private int encodingFilter = -1;

	private boolean convertEncoding = false;

	public G711InputStream(InputStream in, String mediaType, int encodingFilter) {
		super(in, mediaType);
		this.in = in;
		this.mediaType = mediaType;
		this.encodingFilter = encodingFilter;
		this.headerParsed = false;
		this.headerBuffer = null;
		this.chunkIDdataPos = -1;
		this.convertEncoding = false;

		// mediaType is compared by reference, so only the Media constants themselves enable
		// conversion here.
		if (encodingFilter == 1 && mediaType != null
				&& mediaType == Media.RAW_MULAW) {
			this.convertEncoding = true;
		} else if (encodingFilter == 0 && mediaType != null
				&& mediaType == Media.RAW_ALAW) {
			this.convertEncoding = true;
		}
	}

	public int read() throws IOException {
		int b = -1;
		boolean isFromBuffer = false;
		if (mediaType != Media.RAW_MULAW && mediaType != Media.RAW_ALAW) {
			// The header loop ends at the data chunk, at a full buffer or at the end of the stream.
			if (!headerParsed) {
				// consume bytes until the header has been parsed
				while (!parseWAVHeader(b = in.read())) {
				}
				return read();
			} else if (headerBuffer.hasRemaining()) {
				b = headerBuffer.get() & 0xFF;
				isFromBuffer = true;
			} else {
				b = in.read();
			}
		} else {
			b = this.in.read();
		}
		switch (b) {
		// A -1 from the stream means end of data and is returned unchanged.
		case -1: {
			if (!isFromBuffer) {
				break;
			}
		}
		default:
			b = convertEncoding(b);
			break;
		}
		return b;
	}

	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		int i = off;
		for (i = off; i < off + len; i++) {
			int byteValue = this.read();
			// While buffered header bytes remain, -1 is data rather than end of stream.
			if (headerBuffer != null && headerBuffer.hasRemaining()
					|| byteValue != -1) {
				b[i] = (byte) byteValue;
				count++;
			} else {
				break; // break on eof
			}
		}// end of for
		// A len of zero also returns -1.
		if (count == 0){
			count = -1;  // separate the case of eof and no bytes read.
		}
		return count;
	}
	
	int convertEncoding(int b) {
		if (convertEncoding) {
			switch (encodingFilter) {
			case 0:
				// Casting to byte and masking gives an index in 0..255 for any int. For example,
				// -1 maps to entry 255.
				b = G711Constants.a8tou8_lut[(((byte) b) & 0xFF)];
				break;
			case 1:
				b = G711Constants.u8toa8_lut[(((byte) b) & 0xFF)];
				break;
			default:
				break;
			}
		}
		return b;
	}

	/**
	 * Stashes one byte per call. Returns true once four bytes follow the data chunk id, once the
	 * buffer is full, or at the end of the stream (b is -1). The buffer size comes from system
	 * property wavheader.size, default 100. With the 58-byte header from Media.makeaWavHeader, the
	 * id ends at position 54 and parsing finishes at 58.
	 */
	boolean parseWAVHeader(int b) {
		if (headerBuffer == null) {
			headerBuffer = ByteBuffer.wrap(new byte[Integer.getInteger(
					"wavheader.size", 100)]);
		}
		if (b != -1 && headerBuffer.hasRemaining()) {
			// stash it away
			byte current = (byte) b;
			headerBuffer.put(current);
			int pos = headerBuffer.position();
			if (pos >= 35) {
				// check for "data" chunk
				if (chunkIDdataPos == -1) {
					byte x = headerBuffer.get(pos - 4);
					byte y = headerBuffer.get(pos - 3);
					byte z = headerBuffer.get(pos - 2);
					if (x == 'd' && y == 'a' && z == 't' && current == 'a') {
						// found the data chunk
						chunkIDdataPos = pos;
					}
				} else {
					// check if "data"'s size is present.
					if (pos == (chunkIDdataPos + 4)) {
						// Bytes 20 and 21 hold the compression code (7 mu-law, 6 a-law). If it
						// is not the code of encodingFilter, conversion is turned on.
						int compressionCode = (headerBuffer.get(20) | headerBuffer
								.get(21));
						if (compressionCode != (encodingFilter == 0 ? 7 : 6)) {
							convertEncoding = true;
						}
						// Setting the limit equal to the position leaves nothing remaining, so the
						// stashed header is not replayed.
						headerBuffer.limit(pos);
						headerBuffer.position(pos);
						headerParsed = true;
					}
				}
			}
		}
		if (!headerParsed && (b == -1 || !headerBuffer.hasRemaining())) {
			// no data chunk in a full buffer or before the end: no WAV header, the stashed bytes
			// are audio
			headerBuffer.flip();
			// After the flip, every stashed byte is readable again, and read() returns them on
			// later calls.
			headerParsed = true;
		}
		return headerParsed;
	}
}
