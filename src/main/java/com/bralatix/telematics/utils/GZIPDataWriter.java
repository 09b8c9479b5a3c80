/*
 * Gzips text written to it into an in-memory byte array while computing an MD5 of the uncompressed
 * bytes. Every Writer method forwards to the outermost BufferedWriter, and characters flow from
 * there through an ASCII encoder, the MD5 digest stream and the GZIP stream into the byte array.
 * Callers write, then close, and only then read getDataAsByteArray and getMD5String, because only
 * closing drains the text buffer and writes the GZIP trailer.
 */
package com.bralatix.telematics.utils;

import com.bralatix.drivekit.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

public class GZIPDataWriter extends Writer {
	// Member fields
	private ByteArrayOutputStream mByteArrayOutputStream;
	private GZIPOutputStream mGZIPOutputStream;
	private DigestOutputStream mDigestOutputStream;
	private OutputStreamWriter mOutputStreamWriter;
	private BufferedWriter mBufferedWriter;
	
	// Constants
	private static final String CHARSET_NAME = "ASCII";
	private static final int GZIP_BUFFER_SIZE = 1024;
	private static final int TEXT_BUFFER_SIZE = 8192;
	private static final String LOG_TAG = "GZIPDataWriter";
    private static final int LOGGING_LEVEL = 0;
	
	/**
	 * dataSize is only the starting capacity of the byte array, which grows as needed; the
	 * constructor throws if MD5 or the ASCII charset is unavailable.
	 */
	public GZIPDataWriter(int dataSize) throws Exception {
		super();
		
		mByteArrayOutputStream = new ByteArrayOutputStream(dataSize);
		mGZIPOutputStream = new GZIPOutputStream(mByteArrayOutputStream, GZIP_BUFFER_SIZE);
		// The digest stream sits before compression, so the MD5 covers the encoded text, not the
		// gzipped bytes.
		mDigestOutputStream = new DigestOutputStream(mGZIPOutputStream, MessageDigest.getInstance("MD5"));
		mOutputStreamWriter = new OutputStreamWriter(mDigestOutputStream, CHARSET_NAME);
		mBufferedWriter = new BufferedWriter(mOutputStreamWriter, TEXT_BUFFER_SIZE);
	}

	@Override
	public Writer append(CharSequence csq) throws IOException {
		return mBufferedWriter.append(csq);
	}

	@Override
	public Writer append(CharSequence csq, int start, int end)
			throws IOException {
		return mBufferedWriter.append(csq, start, end);
	}

	@Override
	public Writer append(char c) throws IOException {
		return mBufferedWriter.append(c);
	}

	@Override
	public void close() throws IOException {
		// Closing the BufferedWriter closes each wrapped stream in turn, finishing the GZIP data
		// before its size is logged.
		mBufferedWriter.close();
		
		Logger.i(LOG_TAG, "Created " + 
				mByteArrayOutputStream.size() + " byte(s) of GZIP data");
	}

	@Override
	public void flush() throws IOException {
		mBufferedWriter.flush();
	}

	@Override
	public void write(char[] buffer) throws IOException {
		mBufferedWriter.write(buffer);		
	}

	@Override
	public void write(String string) throws IOException {
		mBufferedWriter.write(string);		
	}

	@Override
	public void write(char[] buffer, int offset, int count) throws IOException {
		mBufferedWriter.write(buffer, offset, count);
	}

	@Override
	public void write(String string, int offset, int count) throws IOException {
		mBufferedWriter.write(string, offset, count);		
	}

	@Override
	public void write(int character) throws IOException {
		mBufferedWriter.write(character);
	}
	
	public byte[] getDataAsByteArray() {
		return mByteArrayOutputStream.toByteArray();
	}

	/**
	 * MessageDigest.digest resets the digest, so read this once, after close.
	 */
	public String getMD5String() {
		return Digest.hexStringFromByteArray(mDigestOutputStream.getMessageDigest().digest());		
	}
}
