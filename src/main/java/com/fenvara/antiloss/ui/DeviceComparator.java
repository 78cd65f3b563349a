package com.fenvara.antiloss.ui;

import java.util.Comparator;

import com.fenvara.antiloss.model.TimedRecord;

/**
 * Raw comparator; casting will fail for any element that is not a TimedRecord.
 */
public class DeviceComparator implements Comparator {

	public int compareKeys(TimedRecord map1, TimedRecord map2) {
		
		int ret = 0;

		// Timestamps are compared as decimal strings, so "9" sorts after "10" unless both have the
		// same digit count.
		String time1 = String.valueOf(map1.getTimestamp());
		String time2 = String.valueOf(map2.getTimestamp());
		ret = time1.compareTo(time2);

		return ret;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareKeys((TimedRecord) o1, (TimedRecord) o2);
	}
}
