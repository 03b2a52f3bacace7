/*
 * Stand-in for the host framework's web start-up: builds one engine per web app from its context
 * parameters (web.xml). datasource.url/user/password give the default DataSource;
 * datasource.names lists named ones, each read from datasource.NAME.url/user/password.
 */
package aurora.service.http;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

import aurora.datasource.INamedDataSourceProvider;
import aurora.datasource.NamedDataSourceProvider;
import uncertain.core.UncertainEngine;

public class WebContextInit {

    public static synchronized UncertainEngine getUncertainEngine(ServletContext context) {
        UncertainEngine engine = (UncertainEngine) context.getAttribute(UncertainEngine.class.getName());
        if (engine != null) {
            return engine;
        }
        engine = new UncertainEngine();
        try {
            engine.registerInstance(DataSource.class, dataSource(context, "datasource."));
            NamedDataSourceProvider provider = new NamedDataSourceProvider();
            String names = context.getInitParameter("datasource.names");
            for (String name : names == null ? new String[0] : names.split(",")) {
                provider.put(name.trim(), dataSource(context, "datasource." + name.trim() + "."));
            }
            engine.registerInstance(INamedDataSourceProvider.class, provider);
        } catch (SQLException e) {
            throw new IllegalStateException("DataSource settings rejected", e);
        }
        context.setAttribute(UncertainEngine.class.getName(), engine);
        return engine;
    }

    private static DataSource dataSource(ServletContext context, String prefix) throws SQLException {
        MariaDbDataSource ds = new MariaDbDataSource(context.getInitParameter(prefix + "url"));
        ds.setUser(context.getInitParameter(prefix + "user"));
        ds.setPassword(context.getInitParameter(prefix + "password"));
        return ds;
    }
}
