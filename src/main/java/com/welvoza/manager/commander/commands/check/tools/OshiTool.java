/*
 * Logs a one-time snapshot of the host through OSHI: the operating system with its uptime and
 * process count, the processor with its logical and physical counts, the available and total
 * memory, and each file store's usable and total space.
 */
package com.welvoza.manager.commander.commands.check.tools;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * Logs the figures of this system: operating system, processor, memory and file stores.
 */
public class OshiTool {

	private static final Logger LOGGER = LoggerFactory.getLogger(OshiTool.class);

	public void print() {
		SystemInfo systemInfo = new SystemInfo();
		OperatingSystem os = systemInfo.getOperatingSystem();
		HardwareAbstractionLayer hardware = systemInfo.getHardware();
		CentralProcessor processor = hardware.getProcessor();
		GlobalMemory memory = hardware.getMemory();
		// The uptime is in seconds, and the operating system is logged through its toString.
		LOGGER.info("Operating system: {}, up {} s, {} processes", os, os.getSystemUptime(), os.getProcessCount());
		LOGGER.info("Processor: {} ({} logical, {} physical)", processor.getProcessorIdentifier().getName(), processor.getLogicalProcessorCount(),
				processor.getPhysicalProcessorCount());
		// Byte counts are divided by FileUtils.ONE_MB with integer division, so values round down:
		// 1,572,864 bytes logs as 1 MiB.
		LOGGER.info("Memory: {} MiB available of {} MiB", memory.getAvailable() / FileUtils.ONE_MB, memory.getTotal() / FileUtils.ONE_MB);
		for (OSFileStore store : os.getFileSystem().getFileStores()) {
			LOGGER.info("File store {} ({}): {} MiB usable of {} MiB", store.getMount(), store.getType(), store.getUsableSpace() / FileUtils.ONE_MB,
					store.getTotalSpace() / FileUtils.ONE_MB);
		}
	}
}
