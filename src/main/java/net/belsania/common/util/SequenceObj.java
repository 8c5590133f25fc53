/*
 * Holds an int counter starting at zero; incrSeqNo returns the value before adding one.
 */
package net.belsania.common.util;

public class SequenceObj {

	protected int seqNo;

	public SequenceObj() {
		seqNo = 0;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void  setSeqNo(int seq) {
		seqNo = seq;
	}

	public int incrSeqNo() {
		return seqNo++;
	}

}
