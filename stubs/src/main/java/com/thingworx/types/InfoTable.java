/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.IFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: a data shape and rows. A row added is kept as the same object.
 */
public class InfoTable {
	private DataShapeDefinition dataShape;
	private final List<ValueCollection> rows = new ArrayList<>();

	public InfoTable() {
		this(new DataShapeDefinition());
	}

	public InfoTable(DataShapeDefinition dataShape) {
		this.dataShape = dataShape == null ? new DataShapeDefinition() : dataShape;
	}

	public DataShapeDefinition getDataShape() {
		return dataShape;
	}

	public void setDataShape(DataShapeDefinition dataShape) {
		this.dataShape = dataShape;
	}

	public void addField(FieldDefinition field) {
		dataShape.addFieldDefinition(field);
	}

	public boolean hasField(String name) {
		return dataShape.hasField(name);
	}

	public FieldDefinition getField(String name) {
		return dataShape.getFieldDefinition(name);
	}

	public int getFieldCount() {
		return dataShape.getFields().size();
	}

	public List<ValueCollection> getRows() {
		return rows;
	}

	public ValueCollection getRow(int index) {
		return rows.get(index);
	}

	public ValueCollection getFirstRow() {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int getLength() {
		return rows.size();
	}

	public int getRowCount() {
		return rows.size();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public void addRow(ValueCollection row) {
		rows.add(row);
	}

	/** Adds the rows of another table; with addFields, its fields that this table lacks are added too. */
	public void addRowsFrom(InfoTable source, boolean addFields) {
		if (source == null) {
			return;
		}
		if (addFields) {
			for (FieldDefinition field : source.getDataShape().getFields().values()) {
				if (!hasField(field.getName())) {
					addField(field);
				}
			}
		}
		rows.addAll(source.getRows());
	}

	public void removeAllRows() {
		rows.clear();
	}

	/** The first row the filter keeps, or null. */
	public ValueCollection find(IFilter filter) {
		for (ValueCollection row : rows) {
			if (filter.evaluate(row)) {
				return row;
			}
		}
		return null;
	}

	/** The first row with the same values as the given one, or null. */
	public ValueCollection find(ValueCollection values) {
		int index = findIndex(values);
		return index < 0 ? null : rows.get(index);
	}

	public int findIndex(ValueCollection values) {
		return values == null ? -1 : rows.indexOf(values);
	}

	/** Removes the first row with the same values as the given one. */
	public void delete(ValueCollection values) {
		rows.remove(values);
	}

	@Override
	public InfoTable clone() {
		InfoTable copy = new InfoTable(dataShape.clone());
		for (ValueCollection row : rows) {
			copy.addRow(row.clone());
		}
		return copy;
	}
}
