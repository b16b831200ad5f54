package com.welvoza.manager.commander.commands.base;

import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.util.List;

/**
 * Writes records into a data file.
 */
public interface IFileDataWriter {

	void create(String file);

	void createWorksheet(String sheetName, int freezeColumns, int freezeRows);

	void appendInstancesToWorksheet(List<CockpitAdapterDataEntry> incomingDataList, CockpitGenericDataHierarchy incomingDataParent, Integer startRow);

	/** Writes the file and returns where it was written. */
	String save();
}
