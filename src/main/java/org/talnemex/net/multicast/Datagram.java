/*
 * Carries a typed message with to, from and free-text fields, and writes it as a signature string
 * followed by those fields, so a reader can reject data whose signature differs from its own.
 * writeExternal and readExternal must keep the same order: signature, type byte, to, from, custom
 * data.
 */
package org.talnemex.net.multicast;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Datagram implements Externalizable {

	protected byte fType = 0;
	protected String fTo = null;
	protected String fFrom = null;
	protected String fCustomData = null;

	public static final byte TYPE_REQUEST = 0;
	public static final byte TYPE_RESPONSE = 1;

	/**
	 * Compared with the first string read in readExternal. An instance made with the no-argument
	 * constructor keeps null here, so every read into it fails with IOException.
	 */
	protected String fSignature = null;

	public Datagram(String aSignature) {
		fSignature = aSignature;
	}

	public Datagram() {
	}

	public byte getType() {
		return fType;
	}

	public void setType(byte aType) {
		this.fType = aType;
	}

	public void setFrom(String aFrom) {
		this.fFrom = aFrom;
	}

	public String getFrom() {
		return fFrom;
	}

	public void setTo(String aTo) {
		this.fTo = aTo;
	}

	public String getTo() {
		return fTo;
	}

	public void setCustomData(String aCustomData) {
		this.fCustomData = aCustomData;
	}

	public String getCustomData() {
		return fCustomData;
	}

	public String getSignature() {
		return fSignature;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput aObjectOutput) throws IOException {
		// writeUTF fails for a string whose modified UTF-8 form exceeds 65535 bytes. Fields that
		// were never set are written as empty strings.
		aObjectOutput.writeUTF(fSignature);
		// write(int) keeps only the low eight bits, which readByte returns as the same byte value,
		// for example 1 for TYPE_RESPONSE.
		aObjectOutput.write(fType);
		aObjectOutput.writeUTF(fTo == null ? "" : fTo);
		aObjectOutput.writeUTF(fFrom == null ? "" : fFrom);
		aObjectOutput.writeUTF(fCustomData == null ? "" : fCustomData);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput aObjectInput) throws IOException,
			ClassNotFoundException {
		String header = readString(aObjectInput);
		// Checked before any other field is read, so a stream with a mismatching signature leaves
		// the type and string fields as they were.
		if(!header.equals(fSignature)) {
			throw new IOException("Unsupported data");
		}
		fType = aObjectInput.readByte();
		// Fields that were written as empty strings come back as empty strings, not as null.
		fTo = readString(aObjectInput);
		fFrom = readString(aObjectInput);
		fCustomData = readString(aObjectInput);
	}
	
	protected String readString(ObjectInput aObjectInput) throws IOException {
		return aObjectInput.readUTF();
	}
}
