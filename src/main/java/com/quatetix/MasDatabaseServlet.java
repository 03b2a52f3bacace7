/*
 * Loads the engine's default DataSource once at servlet startup and keeps it in static fields, so
 * other code can fetch JDBC connections through static getters without holding the servlet. doGet
 * does nothing and doPost forwards to it, so the servlet matters only for what init sets up. init
 * takes the object registry from the servlet context, fills ds and logger through initConnection,
 * then sets servletInited, which each getter checks first. db2ds is filled only when
 * initConnection is called with a data source name.
 */
package com.quatetix;

import aurora.datasource.INamedDataSourceProvider;
import aurora.datasource.NamedDataSourceProvider;
import aurora.service.http.WebContextInit;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import uncertain.core.UncertainEngine;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.IObjectRegistry;

public class MasDatabaseServlet extends HttpServlet {

	private static final long serialVersionUID = 6905329873392905664L;
    /**
     * The fields are static, so every caller of the static getters shares the one DataSource that
     * the last init or initConnection stored.
     */
    private static DataSource ds;
    private static DataSource db2ds;
    private static ILogger logger;  
    /**
     * Set at the end of init whether or not initConnection found a DataSource, because that method
     * catches its own exceptions. Before init runs, each getter throws IllegalStateException.
     */
    private static boolean servletInited = false;
    

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
         doGet(request, response);
    }

    /**
     * Aurora框架中一般一个init方法getInstanceOfType取得接口的实例，然后根据系统选项配置构造数据库链接
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServletContext context = config.getServletContext();
        UncertainEngine engine = WebContextInit.getUncertainEngine(context);
        IObjectRegistry reg = engine.getObjectRegistry();
        // A null name selects the default DataSource branch. That branch also assigns logger,
        // which the log call below needs.
        initConnection(reg,null);
        servletInited = true;
        System.out.println("=====MasDatabaseServlet init======");
        logger.log("=====MasDatabaseServlet init======");
       
    }

    /**
     * A null name looks up the registry's DataSource instance and stores it in ds. Any other name
     * asks the INamedDataSourceProvider for that name and stores the result in db2ds. Any
     * Exception, including the IllegalStateException thrown for a missing instance, is caught and
     * printed, so the caller is not told of a failure.
     */
    public void initConnection(IObjectRegistry reg,String datasourceName){
    	try{
	        if (datasourceName == null){
	        	// 如果没有传递datasourceName，则返回aurora默认数据库连接
	        	logger = LoggingContext.getLogger("aurora.database.service", reg);
	        	ds = (DataSource) reg.getInstanceOfType(DataSource.class);
		        if (ds == null) {
		            logger = LoggingContext.getLogger("No NamedDataSourceProvider instance not configured in engine", reg);
		            throw new IllegalStateException("No DataSource instance configured in engine");
		        }
	        	System.out.println("===ds.getConnection()====:" + ds.getConnection());
	        	logger.log("===ds.getConnection()====:" + ds.getConnection());
		        
	        }else{
	            // The registry is queried by the interface type, but the result is cast to the
	            // concrete NamedDataSourceProvider class.
	            NamedDataSourceProvider dsProvider = (NamedDataSourceProvider) reg.getInstanceOfType(INamedDataSourceProvider.class);
	            if (dsProvider == null) {
	                logger = LoggingContext.getLogger("No NamedDataSourceProvider instance not configured in engine", reg);
	                throw new IllegalStateException("No NamedDataSourceProvider instance not configured in engine");
	            }
	            db2ds = dsProvider.getDataSource(datasourceName);
	            if (db2ds == null) {
	                throw new IllegalStateException("No DataSource instance configured in engine");
	            }
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}

    }

    /**
     * Aurora框架中一般servlet destroy后把数据库链接关闭只需要把链接变量设置成null
     */
    @Override
    public void destroy() {
        // Only ds is cleared here, while servletInited and db2ds keep their values.
        ds = null;
        super.destroy();
    }

    /**
     * Each call takes a new connection from ds, and the caller must close it.
     */
    public static Connection getConnection() throws SQLException {
        if(!servletInited)
            throw new IllegalStateException("Servlet has not been initialized yet!");
        Connection conn = ds.getConnection();  
        logger.log("===conn====:" + conn);
        if(conn == null)
            throw new IllegalStateException("Database connection fetch error");
        else
            return conn;
    }
       
    public static DataSource getDs()
            throws SQLException{
          if(!servletInited)
              throw new IllegalStateException("Servlet has not been initialized yet!");
          return ds;
    }

    /**
     * Reads db2ds, which init leaves unset. It works only after initConnection has been called
     * with a name.
     */
    public static Connection getConnectionDB2() throws SQLException {
        if(!servletInited)
            throw new IllegalStateException("Servlet has not been initialized yet!");
        Connection conn = db2ds.getConnection();  
        System.out.println("===conn====:" + conn);
        if(conn == null)
            throw new IllegalStateException("DB2 Database connection fetch error");
        else
            return conn;
    }
    
    /**
     * Returns the init flag boxed as a Boolean.
     */
    public static Boolean servletInit(){
    	return servletInited;
    }
}
