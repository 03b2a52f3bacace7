/*
 * Checks MasDatabaseServlet's life cycle against a fake container. It builds a ServletConfig from
 * web.xml's context parameters and initialises the servlet. It then compares connections from the
 * default DataSource, from DBUtil and from the named db2 DataSource, and finally checks that
 * destroy clears the DataSource. The servlet is reached through static methods, so the steps must
 * run in this order within one JVM.
 */
package com.quatetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

import com.zennomex.util.DBUtil;

import aurora.service.http.WebContextInit;

class MasDatabaseServletTest {

	/** The servlet config a container builds from web.xml's context parameters. */
	private static ServletConfig config(Map<String, String> params) {
		// Backs getAttribute and setAttribute, so an engine that WebContextInit.getUncertainEngine
		// stores on this context is returned again by later calls with the same context.
		Map<String, Object> attributes = new HashMap<>();
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] {ServletContext.class}, (proxy, method, args) -> switch (method.getName()) {
					case "getInitParameter" -> params.get(args[0]);
					case "getAttribute" -> attributes.get(args[0]);
					case "setAttribute" -> attributes.put((String) args[0], args[1]);
					default -> null;
				});
		return (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
				(proxy, method, args) -> method.getName().equals("getServletContext") ? context : null);
	}

	@Test
	void servesTheEngineDataSourcesOnceInitialised() throws Exception {
		// Before init there is no DataSource to draw from; this holds only if nothing earlier in
		// the same JVM has initialised the servlet.
		assertThrows(IllegalStateException.class, MasDatabaseServlet::getConnection);

		Map<String, String> params = new HashMap<>();
		Document webXml = new SAXReader().read("src/main/webapp/WEB-INF/web.xml");
		for (Object param : webXml.getRootElement().elements("context-param")) {
			params.put(((Element) param).elementText("param-name"), ((Element) param).elementText("param-value"));
		}
		// No default schema here, so a connection drawn from it tells itself apart from Interface.properties' one.
		params.put("datasource.url", "jdbc:mariadb://127.0.0.1:3307/");
		ServletConfig config = config(params);
		MasDatabaseServlet servlet = new MasDatabaseServlet();
		servlet.init(config);

		assertNull(MasDatabaseServlet.getConnection().getCatalog());
		// Once the servlet is initialised, DBUtil hands out the servlet's connection, so this one
		// has no catalog either.
		assertNull(DBUtil.getConnection().getCatalog());
		servlet.initConnection(WebContextInit.getUncertainEngine(config.getServletContext()).getObjectRegistry(), "db2");
		assertEquals("expense", MasDatabaseServlet.getConnectionDB2().getCatalog());

		servlet.destroy();
		assertNull(MasDatabaseServlet.getDs());
	}
}
