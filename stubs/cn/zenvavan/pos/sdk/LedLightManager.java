/*
 * Stand-in for the POS terminal's LED driver (a device). It keeps which LEDs are lit and prints
 * each change.
 */
package cn.zenvavan.pos.sdk;

import java.util.Set;
import java.util.TreeSet;

public class LedLightManager {

	private final Set<Integer> lit = new TreeSet<Integer>();

	public void setLedlightState(int led, boolean on) {
		if (on) {
			lit.add(led);
		} else {
			lit.remove(led);
		}
		System.out.println("[led " + led + (on ? " on" : " off") + "] lit: " + lit);
	}
}
