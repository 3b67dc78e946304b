/*
 * Passes G.711 bytes written to it on to out, switching between mu-law and a-law through lookup
 * tables when convertEncoding is set. Raw media types convert and forward each byte at once. Other
 * types first go through parseWAVHeader, which stashes bytes in headerBuffer until it finds the
 * data chunk's size or fills the buffer. Only after that does write forward bytes.
 */
package com.ibm.voice.server.vc.media;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

abstract class G711OutputStream extends AudioFilterOutputStream implements G711Constants {
	private static final String CNAME = "G711OutputStream";
	
	OutputStream out = null;

	String mediaType = null;

	boolean headerParsed = false;

	ByteBuffer headerBuffer = null;

	int chunkIDdataPos = -1;

	int encodingFilter = -1;

	boolean convertEncoding = false;

	public G711OutputStream(OutputStream out, String mediaType,
			int encodingFilter) {
		super(out, mediaType);
		this.out = out;
		this.mediaType = mediaType;
		this.encodingFilter = encodingFilter;
		// Conversion is on from the start only when the raw type differs from the law that
		// encodingFilter names (1 with mu-law, 0 with a-law). For WAV data, parseWAVHeader may
		// turn it on later.
		if (encodingFilter == 1 && mediaType != null
				&& mediaType == Media.RAW_MULAW) {
			this.convertEncoding = true;
		} else if (encodingFilter == 0 && mediaType != null
				&& mediaType == Media.RAW_ALAW) {
			this.convertEncoding = true;
		}
	}

	public void write(int b) throws IOException {
		if (mediaType == Media.RAW_MULAW || mediaType == Media.RAW_ALAW) {
			// raw data
			b = convertEncoding(b);
			out.write(b);
		} else if (!headerParsed) {
			// Once a data chunk is found, position equals limit, so this loop writes nothing and
			// the header bytes never reach out. Only when no data chunk was found does flip leave
			// the stashed bytes to be written as audio.
			if(parseWAVHeader(b)){
				while (headerBuffer.hasRemaining()) {
					b = convertEncoding(headerBuffer.get());
					this.out.write(b);
				}
			}
		} else {
			b = convertEncoding(b);
			out.write(b);
		}
	}

	public void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			write(b[i]);
	}

	int convertEncoding(int b) {
		if (convertEncoding) {
			switch (encodingFilter) {
			case 0:
				// Masking with 0xFF keeps the index in 0..255, so a negative byte such as -1 picks
				// entry 255.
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
		boolean parseWAVHeader(int b) {
		if (headerBuffer == null) {
			headerBuffer = ByteBuffer.wrap(new byte[Integer.getInteger(
					"wavheader.size", 100)]);
		}
		if (headerBuffer.hasRemaining()) {
			// stash it away
			byte current = (byte) b;
			headerBuffer.put(current);
			int pos = headerBuffer.position();
			// No byte is checked before position 35, which also keeps pos - 4 inside the buffer.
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
						// If the compression code in bytes 20 and 21 (7 mu-law, 6 a-law) is not the
						// code of encodingFilter, conversion is turned on.
						int compressionCode = (headerBuffer.get(20) | headerBuffer
								.get(21));
						if (compressionCode != (encodingFilter == 0 ? 7 : 6)) {
							convertEncoding = true;
						}
						headerBuffer.limit(pos);
						headerBuffer.position(pos);
						headerParsed = true;
					}
				}
			}
		}
		if (!headerParsed && !headerBuffer.hasRemaining()) {
			// no data chunk in a full buffer: no WAV header, the stashed bytes are audio
			headerBuffer.flip();
			headerParsed = true;
		}
		return headerParsed;
	}
}
