/*
 * Builds a 256-entry byte permutation from a key and keeps it as the working cipher state, along
 * with two indices that start at zero. The permutation comes from a swap loop driven by the key
 * bytes. A snapshot taken right after setup lets reset() restore the starting permutation and
 * clear both indices. getState returns the live array, so callers that change it change this
 * object.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.XSyncException;

/**
 * Cipher State를 관리하는 클래스
 */
public class XSyncCipherState {
	/**
	 * The working permutation, which callers read and mutate in place.
	 */
	private byte[] state = new byte[TABLESIZE];
	/**
	 * Filled once at the end of init and used only as the source for reset().
	 */
	private byte[] backupState = new byte[TABLESIZE];
	private int stateIdx = 0;
	private int moveStateIdx = 0;

	private static final int TABLESIZE = 256;

	protected XSyncCipherState(byte[] key) throws XSyncException {
		if (null == key) {
			throw new XSyncException(2147500037L, "cipher key is null.");
		}

		init(key);
	}

	/**
	 * cipher state를 초기화한다.
	 * @param key 암호키
	 * @throws XSyncException
	 */
	private void init(byte[] key) throws XSyncException {
		int i, j, indexKey, tmp;

		try {
			stateIdx = 0;
			moveStateIdx = 0;

			// Init State Table
			for (i = 0; i < TABLESIZE; i++)
				state[i] = (byte) i;

			for (i = j = indexKey = 0; i < TABLESIZE; i++) {
				tmp = state[i];

				// tmp is a signed byte, but masking gives the same result as unsigned math, e.g.
				// j=0, state 200 (tmp -56), key byte 0x10 gives (0-56+16)&0xFF = 216 =
				// (200+16)%256.
				j = (j + tmp + ((int) key[indexKey] & 0xFF)) & 0xFF;

				state[i] = state[j];
				state[j] = (byte) tmp;

				++indexKey;
				// Wraps the key index by masking, e.g. for a 16-byte key 16 & 15 = 0. An empty key
				// makes key[0] throw, and that is wrapped as "state table setup error!".
				indexKey = indexKey & (key.length - 1);
			}

			System.arraycopy(state, 0, backupState, 0, backupState.length);
		} catch (Exception e) {
			throw new XSyncException(2147795969L, "state table setup error!", e);
		}
	}

	protected int getMoveStateIndex() {
		return moveStateIdx;
	}

	protected byte[] getState() {
		return state;
	}

	protected int getStateIndex() {
		return stateIdx;
	}

	protected void reset() throws XSyncException {
		stateIdx = 0;
		moveStateIdx = 0;
		System.arraycopy(backupState, 0, state, 0, backupState.length);
	}

	protected void setMoveStateIndex(int value) {
		moveStateIdx = value;
	}

	protected void setState(byte[] value) {
		state = value;
	}

	protected void setStateIndex(int value) {
		stateIdx = value;
	}
}
