/*
 * Static helpers for G.711 audio: lookups of media types, beeps and RTP payload numbers, wrapping
 * of streams in codec filter streams, and prepending a WAV header to a finished recording. The
 * filter classes are found by reflection from CODEC_PKG_NAME plus a CODEC_NAMES entry. Their
 * constructors are cached in two-entry tables indexed by codec 0 (mu-law) or 1 (a-law). Beep bytes
 * are loaded from class-path resources in the static block, which comes after every field
 * initializer and so runs after them.
 */
package com.ibm.voice.server.vc.media;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Media {
	
	public static final String AUDIO = "audio/*";
	public static final String RAW_MULAW = "audio/basic";
	public static final String RAW_ALAW = "audio/x-alaw-basic";
	/**
	 * Both WAV types share one string, so a media type alone cannot tell mu-law WAV from a-law
	 * WAV.
	 */
	public static final String WAV_MULAW = "audio/x-wav";
	public static final String WAV_ALAW = "audio/x-wav";
	
	/**
	 * These values are positions in MEDIATYPE_LIST, and 0 and 1 also index BEEPS, CODEC_NAMES and
	 * the constructor tables.
	 */
	public static final int TYPE_RAW_MULAW = 0;
	public static final int TYPE_RAW_ALAW = 1;
	public static final int TYPE_WAV_MULAW = 2;
	public static final int TYPE_WAV_ALAW = 3;
	
	/**
	 * Returns the MEDIATYPE_LIST index of the first equal entry, or -1. Since "audio/x-wav" first
	 * matches index 2, a WAV type always yields TYPE_WAV_MULAW. mediaType must not be null because
	 * equals is called on it.
	 */
	public static final int isSupportedMediaType(String mediaType){
		int isSupported = -1;
		for(int i=0; i < MEDIATYPE_LIST.length; i++){
			if(mediaType.equals(MEDIATYPE_LIST[i])){
                isSupported = i;
				break;
			}
		}
		return isSupported;
	}
	
	/**
	 * Returns null for a codec whose resource was missing when the class loaded; codec must be 0
	 * or 1.
	 */
	public static final byte[] getBeep(int codec) {
		return BEEPS[codec];
	}
	
	/**
	 * 0 and 8 are the static RTP payload types for G.711 mu-law and a-law; WAV types and any other
	 * value give -1.
	 */
	public static final byte getRTPPayLoadType(int codec){
		byte rtpType = -1;
		if(codec == TYPE_RAW_MULAW){
			rtpType = 0;
		} else if(codec == TYPE_RAW_ALAW){
			rtpType = 8;
		}
		return rtpType;
	}
	
	/**
	 * Builds the codec's AudioFilterInputStream with media type AUDIO. A reflection failure is
	 * logged and the original stream is returned unchanged. A codec outside 0..1 throws from the
	 * table lookup instead.
	 */
	public static final InputStream filterAudio(InputStream is, int codec) {
		String methodName = "filterAudio";
		try {
			Object[] parmValues = { is, AUDIO };
			is = (InputStream) loadCodecInputFilter(codec).newInstance(
					parmValues);
		}catch (InstantiationException ie) {
			LOGGER.exception(null, 2L, className,methodName, ie);
		} catch (IllegalAccessException ia) {
			LOGGER.exception(null, 2L, className,methodName, ia);
		} catch (IllegalArgumentException iae) {
			LOGGER.exception(null, 2L, className,methodName, iae);
		} catch (SecurityException se) {
			LOGGER.exception(null, 2L, className,methodName, se);
		} catch (NoSuchMethodException nsme) {
			LOGGER.exception(null, 2L, className,methodName, nsme);
		} catch (ClassNotFoundException cnfe) {
			LOGGER.exception(null, 2L, className,methodName, cnfe);
		} catch (ExceptionInInitializerError ei) {
			LOGGER.textMessage(null, 2L, className,methodName, ei.getMessage());
		} catch (LinkageError le) {
			LOGGER.textMessage(null, 2L, className, methodName, le
					.getMessage());
		} catch (InvocationTargetException e) {
			LOGGER.exception(null, 2L, className,methodName, e);
		}

		return is;
	}
	
	/**
	 * 
	 * @param os
	 * @param codec - codec of the audio written (TYPE_RAW_MULAW or TYPE_RAW_ALAW).
	 * @param mediaFormat - TYPE_* of the file written.
	 * @return OutputStream 
	 */
	public static final OutputStream filterAudio(OutputStream os, int codec, int mediaFormat) {
		String methodName = "filterAudio";
		
		// Equal values mean the audio is already in the file's form, e.g. codec 0 with
		// TYPE_RAW_MULAW 0 returns os as is. Codec 1 with TYPE_WAV_MULAW 2 loads
		// G711ulawAudioFilterOutputStream with RAW_ALAW.
		if(codec != mediaFormat){
			try {
				// The filter is that of the file's law (mediaFormat % 2: WAV_MULAW 2 is mu-law);
				// it converts from the media type of the audio written, the codec's raw type.
				Object[] parmValues = { os, MEDIATYPE_LIST[codec] };
				os = (OutputStream) loadCodecOutputFilter(mediaFormat % 2)
						.newInstance(parmValues);
			} catch (InstantiationException ie) {
				LOGGER.exception(null, 2L, className,methodName, ie);
			} catch (IllegalAccessException ia) {
				LOGGER.exception(null, 2L, className,methodName, ia);
			} catch (IllegalArgumentException iae) {
				LOGGER.exception(null, 2L, className,methodName, iae);
			} catch (SecurityException se) {
				LOGGER.exception(null, 2L, className,methodName, se);
			} catch (NoSuchMethodException nsme) {
				LOGGER.exception(null, 2L, className,methodName, nsme);
			} catch (ClassNotFoundException cnfe) {
				LOGGER.exception(null, 2L, className,methodName, cnfe);
			} catch (ExceptionInInitializerError ei) {
				LOGGER.textMessage(null, 2L, className, methodName,ei.getMessage());
			} catch (LinkageError le) {
				LOGGER.textMessage(null, 2L, className, methodName, le
						.getMessage());
			} catch (InvocationTargetException e) {
				LOGGER.exception(null, 2L, className,methodName, e);
			}
		}
		return os;
	}

	/**
	 * Prepends a 58-byte WAV header to a raw recording by writing header and audio into a sibling
	 * ".tmp" file, then moving it over the original. RAW formats leave the file untouched. Errors
	 * are logged, not thrown, and the same File is returned either way.
	 */
	public static final  File addWavHeader(File recording, int mediaFmt) {
		String methodName = "addWavHeader";
		//format is either g.711ulaw or g.711alaw
		if(mediaFmt == TYPE_WAV_MULAW || mediaFmt == TYPE_WAV_ALAW){
			File tmpFile = new File(recording.getAbsolutePath() + ".tmp");
			FileOutputStream tmpFos = null;
			FileInputStream recFis = null;
			FileChannel tmpFC =null;
			// The length is read before copying, so it sets both the header's sizes and the number
			// of bytes transferred.
			long recordingLen = recording.length();  
			// WAV compression codes: 7 = mu-law, 6 = a-law
			int encodingFilter = (mediaFmt == Media.TYPE_WAV_MULAW) ? 7 : 6;
			try {
				tmpFos = new FileOutputStream(tmpFile);
				recFis = new FileInputStream(recording);
				tmpFC = tmpFos.getChannel();
				//add header to the buffer
				tmpFC.write(makeaWavHeader(recordingLen, encodingFilter));
				//append the data file
				tmpFC.transferFrom(recFis.getChannel(), WAV_HEADER_SIZE, recordingLen);
				// force(true) flushes data and metadata to the device before the move replaces the
				// original.
				tmpFC.force(true);
				//replace the original file
				tmpFos.close(); tmpFos = null;
				recFis.close(); recFis = null;
				// Both streams are closed and set to null first, so the original can be replaced
				// and the finally block skips them. A failed move throws, leaving the original.
				Files.move(tmpFile.toPath(), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (FileNotFoundException e) {
				LOGGER.exception(null, 4L, className, methodName, e);
			} catch (IOException e) {
				LOGGER.exception(null, 4L, className, methodName, e);
			} finally {
				if(tmpFos != null){
					try { 
						tmpFos.close(); tmpFos = null;
					} catch(IOException e){
					}
				}
				if(recFis != null){
					try{
						recFis.close(); recFis = null;
					} catch (IOException ioe){
					}
				}
			}
		}
		return recording;
	}
	
	private static final Constructor loadCodecInputFilter(int codec)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, LinkageError, ExceptionInInitializerError {
		String methodName = "loadCodecInputFilter";
		Constructor codec_init = null;

		// A cached constructor is returned without locking. On a miss the class name is built,
		// e.g. codec 0 gives com.ibm.voice.server.vc.media.G711ulawAudioFilterInputStream, and its
		// (InputStream, String) constructor is stored for later calls.
		codec_init = CODEC_INPUT_TABLE[codec];

		if (codec_init == null) {
			synchronized (Media.class) {
				if (codec_init == null) {

					StringBuffer codecBuf = new StringBuffer(CODEC_PKG_NAME);
					final Class[] codecParms = { InputStream.class, String.class };
					codecBuf.append(CODEC_NAMES[codec]).append(
							"AudioFilterInputStream");
					final String codecClassName = codecBuf.toString();
					LOGGER.textMessage(null, 1L, className,
							methodName, codecClassName);

					final Class codecClass = Class.forName(codecClassName);
					codec_init = codecClass
							.getDeclaredConstructor(codecParms);
						CODEC_INPUT_TABLE[codec] = codec_init;

				}
			}
		}// end of if
		return codec_init;
	}

private static final Constructor loadCodecOutputFilter(int codec)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, LinkageError, ExceptionInInitializerError {
		String methodName = "loadCodecOutputFilter";
		Constructor codec_init = null;

		// Same lookup as loadCodecInputFilter, for G711ulawAudioFilterOutputStream or
		// G711alawAudioFilterOutputStream with an (OutputStream, String) constructor.
		codec_init = CODEC_OUTPUT_TABLE[codec];

		if (codec_init == null) {
			synchronized (Media.class) {
				if (codec_init == null) {

					StringBuffer codecBuf = new StringBuffer(CODEC_PKG_NAME);
					final Class[] codecParms = { OutputStream.class, String.class };
					codecBuf.append(CODEC_NAMES[codec]).append(
							"AudioFilterOutputStream");
					final String codecClassName = codecBuf.toString();
					LOGGER.textMessage(null, 1L, className,
							methodName, codecClassName);

					final Class codecClass = Class.forName(codecClassName);
					codec_init = codecClass
							.getDeclaredConstructor(codecParms);
						CODEC_OUTPUT_TABLE[codec] = codec_init;
				}
			}
		}// end of if
		return codec_init;
	}

	/**
	 * Builds the little-endian header: RIFF, an 18-byte fmt chunk (one channel, 8000 samples and
	 * bytes per second, 8 bits), a fact chunk and the data chunk id and size. For len 16000 the
	 * RIFF size is 58 - 8 + 16000 = 16050, and the data size and sample count are both 16000, one
	 * byte per sample.
	 */
	private static final ByteBuffer makeaWavHeader(long len, int encodingFilter){
		final byte[] wavHeader = new byte[WAV_HEADER_SIZE];
		
		wavHeader[0]='R'; 
		wavHeader[1]='I'; 
		wavHeader[2]='F'; 
		wavHeader[3]='F'; 
		// len is cast to int, so only its low 32 bits are written.
		int size = (int) (wavHeader.length - 8 + len); 
		wavHeader[4]=(byte)(size&0xff); 
		wavHeader[5]=(byte)(size>>8&0xff); 
		wavHeader[6]=(byte)(size>>16&0xff); 
		wavHeader[7]=(byte)(size>>24&0xff); 
		wavHeader[8]='W'; 
		wavHeader[9]='A'; 
		wavHeader[10]='V'; 
		wavHeader[11]='E'; 
		wavHeader[12]='f'; 
		wavHeader[13]='m'; 
		wavHeader[14]='t'; 
		wavHeader[15]=' '; 
		final int chunk_data_size = 18; 
		wavHeader[16]=(byte)(chunk_data_size&0xff); 
		wavHeader[17]=(byte)(chunk_data_size>>8&0xff); 
		wavHeader[18]=(byte)(chunk_data_size>>16&0xff);
		wavHeader[19]=(byte)(chunk_data_size>>24&0xff);
		// Here encodingFilter holds the WAV compression code, which the G711 streams'
		// parseWAVHeader reads back from bytes 20 and 21.
		wavHeader[20]=(byte)(encodingFilter&0xff); //wCompressionCode
		wavHeader[21]=(byte)(encodingFilter>>8&0xff);
		final int channels = 1; //number of channels
		wavHeader[22]=(byte)(channels&0xff);
		wavHeader[23]=(byte)(channels>>8&0xff);
		int sample_rate =8000; //samples per sec
		wavHeader[24]=(byte)(sample_rate&0xff);
		wavHeader[25]=(byte)(sample_rate>>8&0xff);
		wavHeader[26]=(byte)(sample_rate>>16&0xff);
		wavHeader[27]=(byte)(sample_rate>>24&0xff);
		sample_rate = 8000; //average bytes per sec
		wavHeader[28]=(byte)(sample_rate&0xff);
		wavHeader[29]=(byte)(sample_rate>>8&0xff);
		wavHeader[30]=(byte)(sample_rate>>16&0xff);
		wavHeader[31]=(byte)(sample_rate>>24&0xff);
		final int align = 1; //block align
		wavHeader[32]=(byte)(align&0xff);
		wavHeader[33]=(byte)(align>>8&0xff);
		final int bits = 8; //sample bits
		wavHeader[34]=(byte)(bits&0xff);
		wavHeader[35]=(byte)(bits>>8&0xff);
		final int data=0;
		wavHeader[36]=(byte)(data&0xff); //extra data
		wavHeader[37]=(byte)(data>>8&0xff);
		//fact chunk
		wavHeader[38]='f';
		wavHeader[39]='a';
		wavHeader[40]='c';
		wavHeader[41]='t';
		final int chunk_length = 4; //fact chunk size
		wavHeader[42]=(byte)(chunk_length&0xff);
		wavHeader[43]=(byte)(chunk_length>>8&0xff);
		wavHeader[44]=(byte)(chunk_length>>16&0xff);
		wavHeader[45]=(byte)(chunk_length>>24&0xff);
		int samples = (int) (len); //dwsamples
		wavHeader[46]=(byte)(samples&0xff);
		wavHeader[47]=(byte)(samples>>8&0xff);
		wavHeader[48]=(byte)(samples>>16&0xff);
		wavHeader[49]=(byte)(samples>>24&0xff);
		//data chunk
		wavHeader[50]='d';
		wavHeader[51]='a';
		wavHeader[52]='t';
		wavHeader[53]='a';
		size = (int) (len);
		wavHeader[54]=(byte)(size&0xff); 
		wavHeader[55]=(byte)(size>>8&0xff);
		wavHeader[56]=(byte)(size>>16&0xff);
		wavHeader[57]=(byte)(size>>24&0xff);
		return ByteBuffer.wrap(wavHeader);
	}
	
	/**
	 * Must equal the bytes makeaWavHeader fills (0 to 57) and the offset used by transferFrom.
	 */
	private static final int WAV_HEADER_SIZE = 58;

	/**
	 * Ordered by codec, index 0 mu-law and 1 a-law, as getBeep expects.
	 */
	public static final String[] BEEP_RESOURCE_NAMES = { "com/ibm/voice/server/vc/media/beep_ulaw.pcm",
			"com/ibm/voice/server/vc/media/beep_alaw.pcm" 	};

	/**
	 * Beep audio per codec, loaded from BEEP_RESOURCE_NAMES.
	 */
	public static final byte[][] BEEPS = new byte[BEEP_RESOURCE_NAMES.length][];

	public static final String[] MEDIATYPE_LIST = {RAW_MULAW, RAW_ALAW, WAV_MULAW, WAV_ALAW};
	static final String COMPONENT = "IBM WebSphere Voice VXML";

	static final ITracer TRACER = LogFactory
			.createTracer("IBM WebSphere Voice", COMPONENT);

	static final ILogger LOGGER = LogFactory.createLogger("IBM WebSphere Voice",
			COMPONENT, "VXML");
	
	static final String className = "Media";
	
	/**
	 * Indexed by codec 0 or 1; filled on first use by loadCodecInputFilter and
	 * loadCodecOutputFilter.
	 */
	private static final Constructor CODEC_INPUT_TABLE[] = new Constructor[2];
	private static final Constructor CODEC_OUTPUT_TABLE[] = new Constructor[2];

	private static final String[] CODEC_NAMES = { "G711ulaw", "G711alaw" };


	private static final String CODEC_PKG_NAME = "com.ibm.voice.server.vc.media.";
	
	
	static {
		ClassLoader cl = Media.class.getClassLoader();
		InputStream is = null;
		byte[] buffer = new byte[2048];
		int bytesRead = -1;
		final String methodName = "static <init>";
		// An IOException ends the loop and leaves later BEEPS entries null; a missing resource
		// leaves only its own entry null.
		try {
			for (int i = 0; i < BEEP_RESOURCE_NAMES.length; i++) {
				is = cl.getResourceAsStream(BEEP_RESOURCE_NAMES[i]);
				if (is != null) {
					// Each beep is read to its end, at most 2048 bytes.
					bytesRead = is.readNBytes(buffer, 0, buffer.length);
					// The copy is sized to bytesRead, so each beep array holds only its audio, not
					// the rest of the shared buffer.
					BEEPS[i] = new byte[bytesRead];
					System.arraycopy(buffer, 0, BEEPS[i], 0, bytesRead);
					is.close();
				} else {
					LOGGER.textMessage(null, 4L, className,methodName,
							"Missing beep resources");
				}
			}// end of for

		} catch (final IOException e) {
			LOGGER.exception(null, 4L, className, methodName, e);
		} finally { // close in any case
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					//Ignore
				}
			}// end of if
			is = null;
			buffer = null;
		}// end of finally
	}// end of static block
}
