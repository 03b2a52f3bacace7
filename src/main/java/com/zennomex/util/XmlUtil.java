/*
 * Loads a mapper file from the classpath and parses it with dom4j's SAXReader. A missing resource
 * and a parse failure both end in an IllegalArgumentException that names the path.
 */
package com.zennomex.util;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Reads the SQL mapper files (xml/db/*.xml) from the classpath.
 */
public class XmlUtil {

	public Document getInstance(String path) {
		InputStream in = XmlUtil.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IllegalArgumentException("Mapper file not found on the classpath: " + path);
		}
		try {
			return new SAXReader().read(in);
		} catch (DocumentException e) {
			throw new IllegalArgumentException("Mapper file cannot be parsed: " + path, e);
		}
	}
}
