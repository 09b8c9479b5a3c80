/*
 * Hashes a string with SHA-1 or MD5 and renders the result as lowercase hexadecimal. Both public
 * methods pass an algorithm name to the private digest, which encodes the string as UTF-8 and
 * returns null when the algorithm or encoding is unavailable. hexStringFromByteArray then turns
 * that null into an empty string, so a failed hash yields "" rather than an exception.
 */
package com.bralatix.telematics.utils;

import com.bralatix.drivekit.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
	// Constants
	private static final String LOG_TAG = "Digest";
	private static final int LOGGING_LEVEL = 0;
	private static final char[] HEXADECIMAL_CHARACTER_ARRAY = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public static String digestSha1(String data) {
		Logger.d(LOG_TAG, "digestSha1()");

		byte[] digestedDataAsByteArray = Digest.digest("SHA-1", data);
		
		String digestedDataAsHexString = Digest.hexStringFromByteArray(digestedDataAsByteArray);
		
		return digestedDataAsHexString;
	}

	public static String digestMd5(String data) {
		Logger.d(LOG_TAG, "digestMd5()");

		byte[] digestedDataAsByteArray = Digest.digest("MD5", data);
		
		String digestedDataAsHexString = Digest.hexStringFromByteArray(digestedDataAsByteArray);
		
		return digestedDataAsHexString;
	}

	/**
	 * Each byte becomes exactly two characters, so a 20-byte SHA-1 gives 40 characters and a
	 * 16-byte MD5 gives 32, while a null array gives "".
	 */
	public static String hexStringFromByteArray(byte[] dataAsByteArray) {
		String dataAsHexString = "";
		
		if (dataAsByteArray != null) {
			int dataLength = dataAsByteArray.length;
			
			StringBuilder dataAsHexStringBuilder = new StringBuilder();
			
			for (int dataByteIndex = 0; dataByteIndex < dataLength; dataByteIndex++) {
				// Masking with 0xff undoes sign extension: byte -1 becomes 255, whose high nybble
				// 15 and low nybble 15 give "ff", while byte 10 gives "0a", keeping the leading
				// zero.
				int dataByteAsUnsignedInt = dataAsByteArray[dataByteIndex] & 0xff;
				int dataByteAsUnsignedIntMostSignificantNybble = (dataByteAsUnsignedInt >>> 4) & 0x0f;
				int dataByteAsUnsignedIntLeastSignificantNybble = dataByteAsUnsignedInt & 0x0f;
				
				dataAsHexStringBuilder.append(HEXADECIMAL_CHARACTER_ARRAY[dataByteAsUnsignedIntMostSignificantNybble]);
				dataAsHexStringBuilder.append(HEXADECIMAL_CHARACTER_ARRAY[dataByteAsUnsignedIntLeastSignificantNybble]);
			}
			
			dataAsHexString = dataAsHexStringBuilder.toString();
		}
		
		return dataAsHexString;
	}

	private static byte[] digest(String digestAlgorithmName, String dataAsString) {
		byte [] digestAsByteArray = null;
	    MessageDigest messageDigest = null;
	    
		try {
			// getInstance returns a new object on each call, so separate calls never share digest
			// state.
			messageDigest = MessageDigest.getInstance(digestAlgorithmName);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(LOG_TAG, "Failed to get digest algorithm: " + digestAlgorithmName, e);
			
			return digestAsByteArray;
		}
		
		try {
			// The same UTF-8 bytes that a request body of this string carries
			messageDigest.update(dataAsString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.e(LOG_TAG, "Failed to get UTF-8 encoding", e);
  		
			return digestAsByteArray;
  	    }

		digestAsByteArray = messageDigest.digest();
		
	    return digestAsByteArray;
	}
}
