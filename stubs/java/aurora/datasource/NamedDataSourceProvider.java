/* Stand-in for the host framework's named DataSource provider: DataSources by name. */
package aurora.datasource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class NamedDataSourceProvider implements INamedDataSourceProvider {

    private final Map<String, DataSource> dataSources = new HashMap<>();

    public void put(String name, DataSource ds) {
        dataSources.put(name, ds);
    }

    public DataSource getDataSource(String name) {
        return dataSources.get(name);
    }
}
