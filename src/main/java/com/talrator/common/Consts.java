/*
 * Holds the GameStore enum; the private constructor stops instances.
 */
package com.talrator.common;

public class Consts {

	private Consts() {}

	/**
	 * The stores whose "more games" pages a billing channel may open.
	 */
	public enum GameStore { TalraTor, CMCC }
}
