/*
 * Holds the descriptors of one result column: name, type name, class name, display size, precision
 * and scale, each filled through its own setter. Scale is kept as text, while precision and
 * display size are ints.
 */
package com.zennomex.model;

/**
 * One column of a query result, as HandDao.getColumnInfoes reads it from the metadata.
 */
public class ColumnInfoBean {
	private String name;
	private String typeName;
	private String className;
	private int displaySize;
	private int precision;
	private String scale;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}
}
