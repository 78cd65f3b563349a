package com.fenvara.antiloss.ui;

import java.util.Comparator;

import com.fenvara.antiloss.model.TimedRecord;

/**
 * Raw comparator; casting will fail for any element that is not a TimedRecord.
 */
public class DeviceComparator implements Comparator {

	public int compareKeys(TimedRecord first, TimedRecord second) {
		// Timestamps are compared as numbers, so the older record sorts first.
		return Long.compare(first.getTimestamp(), second.getTimestamp());
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareKeys((TimedRecord) o1, (TimedRecord) o2);
	}
}
