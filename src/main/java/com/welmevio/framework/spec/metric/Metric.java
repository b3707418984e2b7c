package com.welmevio.framework.spec.metric;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * A named metric, created by the MetricsManager.
 * 
 * A Counter adds up the values it records (record(1) counts one).
 * A Percentile keeps the last WINDOW recorded values (e.g. serving times) and answers their
 * average and percentiles (nearest rank), with the count of all the values it recorded.
 */
public class Metric
{
	public enum MetricType
	{
		Counter,
		Percentile
	}
	
	public enum MetricValue
	{
		Count,
		AvgValue,
		Percentile_99,
		Percentile_99_999
	}
	
	private static final int WINDOW = 4096;
	
	private final String id;
	private final MetricType type;
	private final long[] window;
	private long count;
	
	Metric(String id, MetricType type)
	{
		this.id = id;
		this.type = type;
		this.window = (type == MetricType.Percentile) ? new long[WINDOW] : null;
	}
	
	/**
	 * Records a value.
	 * @param value Value (a Counter adds it).
	 */
	public synchronized void record(long value)
	{
		if (window == null)
		{
			count += value;
			return;
		}
		window[(int) (count % WINDOW)] = value;
		count++;
	}
	
	/**
	 * Returns the values of the metric: Count always; AvgValue and the percentiles of a Percentile
	 * once it recorded something.
	 * @return Values by kind.
	 */
	public synchronized Map<MetricValue, Long> getMetrics()
	{
		Map<MetricValue, Long> m = new EnumMap<>(MetricValue.class);
		m.put(MetricValue.Count, count);
		int n = (int) Math.min(count, WINDOW);
		if (window != null && n > 0)
		{
			long[] v = Arrays.copyOf(window, n);
			Arrays.sort(v);
			long sum = 0;
			for (long x : v)
			{
				sum += x;
			}
			m.put(MetricValue.AvgValue, sum / n);
			m.put(MetricValue.Percentile_99, percentile(v, 0.99));
			m.put(MetricValue.Percentile_99_999, percentile(v, 0.99999));
		}
		return m;
	}
	
	private static long percentile(long[] sorted, double p)
	{
		int rank = (int) Math.ceil(p * sorted.length - 1e-9);
		return sorted[Math.max(rank, 1) - 1];
	}
	
	@Override
	public String toString()
	{
		return id + " " + type + " " + getMetrics();
	}
}
