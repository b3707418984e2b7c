package com.welmevio.spec.device;

/**
 * Tells the running mode of the devices from their state.
 */
public class DeviceMonitor
{
	public static class RunningStatus
	{
		/**
		 * RUNNING: started. STOPPED: connected, not started. SHUTDOWN: not connected. UNKNOWN: not
		 * a managed device.
		 */
		public enum RunStatus
		{
			RUNNING, STOPPED, SHUTDOWN, UNKNOWN
		}
		
		private final RunStatus status;
		
		RunningStatus(RunStatus status)
		{
			this.status = status;
		}
		
		public RunStatus getStatus()
		{
			return status;
		}
	}
	
	public RunningStatus getRunningMode(Device d)
	{
		if (DeviceManager.getGlobal().getDeviceForID(d.getID()) != d) return new RunningStatus(RunningStatus.RunStatus.UNKNOWN);
		if (d.isStarted()) return new RunningStatus(RunningStatus.RunStatus.RUNNING);
		return new RunningStatus(d.getReader().isConnected() ? RunningStatus.RunStatus.STOPPED : RunningStatus.RunStatus.SHUTDOWN);
	}
}
