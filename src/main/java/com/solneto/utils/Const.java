package com.solneto.utils;

public class Const {

	/**
	 * 所有模块的INDEX声明
	 *
	 */
	public interface MenuIndex {
		/**
		 * Each index is a distinct power of two, so indexes can be OR-ed into one mask and tested
		 * with MathUtil.get_n; Sleep with Alarm gives 34.
		 */
		public int LEDIndex = 1;
		public int SleepIndex = 2;
		public int BtPushIndex = 4;
		public int UdiskIndex = 8;
		public int RadioIndex = 16;
		public int AlarmIndex = 32;
		public int AudioIndex = 64;
		public int BTConennectIndex = 128;
		public int FiberIndex = 256;
		public int SDcardIndex = 512;

	}

	/**
	 * Ipc消息的Key列表
	 *
	 */
	public static class IPCKey{
		 
		public static final String ALARM_ENTRY="alarm.entry";

	}

	/**
	 * The ad image; the system property solneto.service.url points it at another server.
	 */
	public static final String SERVICE_URL = System.getProperty("solneto.service.url", "http://192.168.16.52:8080/add01.png");
}
