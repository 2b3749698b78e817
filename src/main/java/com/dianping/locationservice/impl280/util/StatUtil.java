package com.dianping.locationservice.impl280.util;

import com.dianping.statistics.StatisticsService;

public class StatUtil {

	/**
	 * Records one event; with no service (the lookup failed) nothing is recorded.
	 */
	public static void statisticsEvent(StatisticsService service, String category, String action,
			String label, int value) {
		if (service != null) {
			service.event(category, action, label, value, null);
		}
	}

}
