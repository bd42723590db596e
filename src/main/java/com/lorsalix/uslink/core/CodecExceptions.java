/*
 * Groups three checked exceptions for decoding, checksum and encoding failures; each has a
 * no-argument and a message constructor, and since they are checked, callers must declare or catch
 * them.
 */
package com.lorsalix.uslink.core;

public class CodecExceptions {
	
	public static class DecodeException extends Exception {

		private static final long serialVersionUID = -5594806945929765140L;

		public DecodeException() {
			super();
		}

		public DecodeException(String msg) {
			super(msg);
		}

	}

	public static class ChecksumException extends Exception {

		private static final long serialVersionUID = -833999766915191725L;

		public ChecksumException() {
			super();
		}

		public ChecksumException(String msg) {
			super(msg);
		}

	}

	public static class EncodeException extends Exception {

		private static final long serialVersionUID = -6239183956155318411L;

		public EncodeException() {
			super();
		}

		public EncodeException(String msg) {
			super(msg);
		}

	}

}
