/*
 * Stand-in for Unity's UnityPlayer (stubs/, not Unity): no engine runs here. Each message that
 * the SDK sends to the game is printed and kept for the run to read.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** Every message sent, as "gameObject.method message". */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + " " + message;
		System.out.println("UnitySendMessage: " + line);
		messages.add(line);
	}
}
