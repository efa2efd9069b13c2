/*
 * Checks that getEstimatedTime is 0 while no partial size is set, and is 10000 once 1000 of 4000
 * is done after time 2000.
 */
package es.altenor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConnectionDataTest {

	@Test
	void estimatedTimeScalesElapsedTimeByWhatIsLeft() {
		ConnectionData data = new ConnectionData();
		data.setTotalSize(4000);
		data.setTime(2000);
		assertEquals(0, data.getEstimatedTime());

		data.setPartialSize(1000);
		assertEquals(10000, data.getEstimatedTime());
	}
}
