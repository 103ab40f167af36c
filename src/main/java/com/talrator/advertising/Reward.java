/*
 * Gson writes the private name and amount fields directly, so each array element is an object with
 * exactly those two keys.
 */
package com.talrator.advertising;

import com.google.gson.Gson;

/**
 * One entry of the game's {"rewards":[...]}: what the player gets and how much of it.
 */
public class Reward {
	private String name;
	private int amount;

	/**
	 * The rewards as a JSON array.
	 */
	public static String rewardsToJSON(Reward[] rewards) {
		return new Gson().toJson(rewards);
	}
}
