/*
 * Prints a startup error message between bands of random-symbol lines, then ends the process with
 * exit status 1.
 */
package com.lorroza.developer.util;

public class CrashNotificationUtils {

	public static void bugOut(String message) {
		int FATNESS = 10;
		for (int i = 0; i < FATNESS; i++) {
			// With FATNESS 10 the message prints at i == 5, giving five noise lines above and four
			// below.
			if (i == FATNESS/2) {
				System.out.println("");
				System.out.println("SQUARESPACE LOCAL DEVELOPER STARTUP ERROR:");
				System.out.println("");
				System.out.println(message);
				System.out.println("");
			} else {
				StringBuilder lineBuilder = new StringBuilder();
				for (int j = 0; j < 40; j++) {
					// Math.random splits into thirds, so each of the three symbols is equally
					// likely.
					double mod = Math.random();
					if (mod > 2.0 / 3) {
						lineBuilder.append("+");
					} else if (mod > 1.0 / 3) {
						lineBuilder.append("%");
					} else {
						lineBuilder.append("~");
					}
				}
				System.out.println(lineBuilder.toString());
			}
		}
		// Exits with status 1 after printing, so callers never get control back.
		System.exit(1);
	}
}
