/* Stand-in for the host framework's named DataSource provider interface (not served by any registry). */
package aurora.datasource;

import javax.sql.DataSource;

public interface INamedDataSourceProvider {

    DataSource getDataSource(String name);
}
