/*
 * Hands out request codes from one static atomic counter shared by all three methods, so no two
 * calls return the same value.
 */
package bratania.android.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

	private static final AtomicInteger counter = new AtomicInteger(0);
	
	public static final int nextEvenCode() throws RuntimeException {
		int c;
		do {
			// Values of the wrong parity are skipped: with the counter at 3, 3 is used up and 4 is
			// returned.
			if ((c = counter.getAndIncrement()) % 2 == 0) return c;
		} while (!Thread.currentThread().isInterrupted());
		throw new RuntimeException(new InterruptedException());
	}
	
	public static final int nextOddCode() throws RuntimeException {
		int c;
		do {
			if ((c = counter.getAndIncrement()) % 2 == 1) return c;
		} while(!Thread.currentThread().isInterrupted());
		throw new RuntimeException(new InterruptedException());
	}
	
	public static final int nextCode() {
		return counter.getAndIncrement();
	}
}
