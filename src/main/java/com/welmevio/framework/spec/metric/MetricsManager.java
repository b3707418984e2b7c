package com.welmevio.framework.spec.metric;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds the metrics of the process by ID.
 */
public class MetricsManager
{
	private static final MetricsManager global = new MetricsManager();
	
	private final Map<String, Metric> metrics = new TreeMap<>();
	
	public static MetricsManager getGlobal()
	{
		return global;
	}
	
	/**
	 * The management side of the manager: the manager itself.
	 * @return This manager.
	 */
	public MetricsManager getManagement()
	{
		return this;
	}
	
	/**
	 * Registers a metric, or returns the one already registered under the ID.
	 * @param id Metric ID, e.g. /rest/jsonConf/servingTime
	 * @param type Metric type.
	 * @return The metric.
	 */
	public synchronized Metric registerMetric(String id, Metric.MetricType type)
	{
		return metrics.computeIfAbsent(id, k -> new Metric(k, type));
	}
	
	public synchronized Set<String> getIds()
	{
		return new TreeSet<>(metrics.keySet());
	}
	
	/**
	 * @param id Metric ID.
	 * @return The metric, or null if none is registered under the ID.
	 */
	public synchronized Metric getById(String id)
	{
		return metrics.get(id);
	}
}
