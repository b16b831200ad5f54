package com.welvoza.manager.commander.commands.base;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandEntry;

import io.promind.adapter.facade.model.apps.clmexchamgeapp.CockpitAdapterConfigItemType;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.data.CockpitAdapterDataMap;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Map;

/**
 * Reads records from a data file (a sheet or a CSV file).
 */
public interface IFileDataReader {

	/** Opens the stream (or, without one, the file). */
	void open(InputStream is, String file) throws Exception;

	/** Adds the header columns of the entry's sheet as fields of the item type and returns it. */
	CockpitAdapterConfigItemType config(CockpitAdapterConfigItemType itemType, ExcelCommandEntry entry, CockpitListenerEvent event,
			Map<String, Object> params) throws SQLException;

	/** The rows of the entry's sheet as records of its item type. */
	CockpitAdapterDataMap read(ExcelCommandEntry entry, ConsoleParams consoleParams, CockpitListenerEvent event, Map<String, Object> params)
			throws SQLException;
}
