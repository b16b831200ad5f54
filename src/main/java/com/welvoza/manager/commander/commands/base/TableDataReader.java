/*
 * Turns rows of text cells, which a subclass supplies through getRows, into item-type fields and
 * keyed records. config declares one string field per non-blank header cell. read builds one
 * record per data row under the same header texts and then filters it. The caller's params map is
 * shared with the Velocity expressions: read puts the current row there as "record" (and as "data"
 * for the unique key expression) and removes "record" when done.
 */
package com.welvoza.manager.commander.commands.base;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandEntry;
import com.welvoza.manager.commander.model.uniquekeys.UniqueKeys;
import com.welvoza.manager.commander.utils.VelocityTools;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;
import io.promind.adapter.facade.model.apps.clmexchamgeapp.CockpitAdapterConfigItemType;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads records from rows of text cells, as the CSV and the Excel reader deliver them: the header
 * row gives the keys, the id column the record key; rows pass the step's query, skipIf and unique
 * keys as the data commands apply them.
 */
public abstract class TableDataReader implements IFileDataReader, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(TableDataReader.class);

	/** The query and unique key rules of the data commands. */
	private static final DataStoreCommand DATA_RULES = new DataStoreCommand() {
		// The anonymous subclass exists only to reach the inherited query and unique key methods,
		// so it needs no command prefix.
		@Override
		public String getCommandPrefix() {
			return null;
		}
	};

	/** The rows of the entry's sheet (its config sheet when config is set), each a list of cell texts. */
	protected abstract List<List<String>> getRows(ExcelCommandEntry entry, boolean config);

	@Override
	public CockpitAdapterConfigItemType config(CockpitAdapterConfigItemType itemType, ExcelCommandEntry entry, CockpitListenerEvent event,
			Map<String, Object> params) {
		List<List<String>> rows = getRows(entry, true);
		// With fewer rows than the header index, the item type comes back unchanged; an empty
		// sheet with header row 0 is one such case.
		if (rows.size() > entry.getHeaderRow()) {
			List<String> header = rows.get(entry.getHeaderRow());
			// Columns left of firstCol are ignored, and the header's width bounds the columns, so
			// data cells beyond the last header cell are never read.
			for (int col = entry.getFirstCol(); col < header.size(); col++) {
				if (StringUtils.isNotBlank(header.get(col))) {
					itemType.addField(BASECustomFieldType.STRING, header.get(col), header.get(col));
				}
			}
		}
		return itemType;
	}

	@Override
	public CockpitAdapterDataMap read(ExcelCommandEntry entry, ConsoleParams consoleParams, CockpitListenerEvent event, Map<String, Object> params) {
		CockpitAdapterDataMap data = new CockpitAdapterDataMap();
		data.setItemType(entry.getItemType());
		List<List<String>> rows = getRows(entry, false);
		if (rows.size() <= entry.getHeaderRow()) {
			return data;
		}
		List<String> header = rows.get(entry.getHeaderRow());
		UniqueKeys uniqueKeys = StringUtils.isNotBlank(entry.getUniqueValueExpr()) ? DATA_RULES.readUniqueKeyFile(consoleParams, event) : null;
		int skipped = 0;
		// Data rows start at firstDataRow, independent of the header row: header row 0 with first
		// data row 1 reads everything below the header.
		for (int rowNum = entry.getFirstDataRow(); rowNum < rows.size(); rowNum++) {
			List<String> row = rows.get(rowNum);
			CockpitAdapterDataEntry record = new CockpitAdapterDataEntry();
			for (int col = entry.getFirstCol(); col < header.size(); col++) {
				if (StringUtils.isNotBlank(header.get(col))) {
					// A row shorter than the header yields null for its missing columns; when two
					// header cells hold the same text, the later column's value is kept.
					record.put(header.get(col), col < row.size() ? row.get(col) : null);
				}
			}
			// Rows whose cells are all blank are dropped before the query is tried; the cast to
			// String holds because every value here is a cell text or null.
			if (record.values().stream().allMatch(value -> StringUtils.isBlank((String) value))
					|| !DATA_RULES.processQuery(entry, event, record, params)) {
				skipped++;
				continue;
			}
			params.put("record", record);
			boolean skip = VelocityTools.evaluateBoolean(entry.getSkipIf(), null, params);
			String recordKey = entry.getIdCol() < row.size() ? row.get(entry.getIdCol()) : null;
			// The unique key check runs only for rows that skipIf kept. The expression's result
			// then replaces the id column value as the key, and a true answer from the check skips
			// the row.
			if (!skip && uniqueKeys != null) {
				params.put("data", record);
				recordKey = VelocityTools.evaluate(entry.getUniqueValueExpr(), null, params);
				skip = uniqueKeys.checkIfUniqueKeyWasProcessed(recordKey);
			}
			if (skip) {
				skipped++;
				continue;
			}
			for (Map.Entry<String, Object> field : record.entrySet()) {
				data.addDataEntry(recordKey, field.getKey(), field.getValue());
			}
		}
		params.remove("record");
		LOGGER.info("Read {} records, {} rows were skipped", data.size(), skipped);
		return data;
	}
}
