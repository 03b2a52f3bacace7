/*
 * Runs SQL and turns the results into simple forms: a row count, column metadata, and one JSON
 * object string per row. It also reads values from Interface.properties and builds SQL text from a
 * mapper XML file by filling #{name} placeholders. Methods that run SQL take a connection from
 * DBUtil and close it in finally. Each instance keeps state from its latest calls (column_ls,
 * QuerySuccess, executeSuccess), and the next call on the same instance overwrites it.
 */
package com.zennomex.dao;

import com.zennomex.model.ColumnInfoBean;
import com.zennomex.util.DBUtil;
import com.zennomex.util.JsonUtil;
import com.zennomex.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class HandDao implements IHandDao {
	/**
	 * Holds the columns of the last result set passed to getColumnInfoes; it is null until that
	 * method runs.
	 */
	public List<ColumnInfoBean> column_ls = null;
	/**
	 * Set by query_list2json_list: true after every row was read, false after a SQLException.
	 */
	public boolean QuerySuccess = false;
	public boolean executeSuccess = false;
	public Map<String,String> outParameterMap = null;
	private static Logger logger = Logger.getRootLogger();

	/**
	 * 获得查询数据库结果的总行数
	 * @param sql
	 * @return
	 */
	public int get_totalRows(String sql) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int totalRows = 0;
		try{
			con = DBUtil.getConnection();
			// The given SQL becomes a subquery. For example, "select * from t" turns into "select
			// count(1) from(select * from t)". A SQLException yields 0, the same as an empty
			// result.
			ps = con.prepareStatement("select count(1) from("+sql+")");
			rs = ps.executeQuery();
			while (rs.next()) {
				totalRows = rs.getInt(1);
			}
		}catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(con);
		}
		return totalRows;
	}

	/**获得数据表结构
	 * @param rs
	 * @return column_ls
	 */
	public List<ColumnInfoBean> getColumnInfoes(ResultSet rs) {
		// A new list is made on each call, so a list returned earlier is not changed.
		column_ls = new ArrayList();
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			// 获得结果集列数
			int numColumns = rsmd.getColumnCount();
			// 获取各列属性
			for (int i = 1; i < numColumns+1; i++) {
				ColumnInfoBean columnInfoBean = new ColumnInfoBean();

				// Column names are compared with upper-cased forms, and these four get their
				// mixed-case spelling back. Every other name is upper-cased, so a column
				// DOCLISTID1_X stays DOCLISTID1_X. These names later serve as JSON keys and as
				// getString labels.
				if (rsmd.getColumnName(i).equals("templateId".toUpperCase())) {
					columnInfoBean.setName("templateId");
				} else if (rsmd.getColumnName(i).equals("docListId1".toUpperCase())) {
					columnInfoBean.setName("docListId1");
				} else if (rsmd.getColumnName(i).equals("docListId2".toUpperCase())) {
					columnInfoBean.setName("docListId2");
				} else if (rsmd.getColumnName(i).equals("docListId3".toUpperCase())) {
					columnInfoBean.setName("docListId3");
				}else{
					columnInfoBean.setName(rsmd.getColumnName(i).toUpperCase());
				}
				columnInfoBean.setTypeName(rsmd.getColumnTypeName(i));
				columnInfoBean.setClassName(rsmd.getColumnClassName(i));
				columnInfoBean.setDisplaySize(rsmd.getColumnDisplaySize(i));
				columnInfoBean.setPrecision(rsmd.getPrecision(i));
				columnInfoBean.setScale(String.valueOf(rsmd.getScale(i)));
				column_ls.add(columnInfoBean);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return column_ls;
	}

	public List<ColumnInfoBean> getColumnInfoes() {
		return this.column_ls;
	}

	public String get_property(String proName,String log_title){
		Properties prop = new Properties();
		String property = "";
		// The file is loaded from the classpath on every call. A missing key returns null, which
		// is logged and returned.
		try (InputStream in = DBUtil.class.getClassLoader().getResourceAsStream("Interface.properties")) {
			prop.load(in);
			property = prop.getProperty(proName);
		} catch (IOException e1) {
			logger.info(log_title+"获取配置文件Interface.properties内容"+proName+"失败："+e1.getMessage());
			e1.printStackTrace();
		}
		logger.info(log_title+"获取配置文件Interface.properties内容"+proName+"："+property);

		return property;
	}

	/**
	 * 根据查询语句返回json序列，用','分割
	 * @param sql
	 * @return
	 */
	public List<String> query_list2json_list(String sql,String log_title) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String jsonStr = "";
		List<String> listStr = new ArrayList();
		try{
			con = DBUtil.getConnection();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			// Column metadata is read once, before the rows are iterated. The column named RN is
			// left out of every object.
			List<ColumnInfoBean> listColum = getColumnInfoes(rs);
			int a = 0;
			while (rs.next()) {
				jsonStr = "{";
				// a counts the fields already written in this row, so only the first field is
				// written without a leading comma.
				a = 0;
				for (ColumnInfoBean cl : listColum) {
					if(!cl.getName().equals("RN")){
						String values = rs.getString(cl.getName());
						if (null == values || values.length()<1) {
							values = "";
						}
						
						if (a == 0) {
							// For names containing DOCLISTID1_, DOCLISTID2_ or DOCLISTID3_, the
							// raw text is put inside brackets with no quoting or escaping. For
							// example, {"id":1},{"id":2} gives "DOCLISTID1_X":[{"id":1},{"id":2}],
							// and an empty value gives []. Other columns are escaped and quoted.
							if(cl.getName().toUpperCase().indexOf("DOCLISTID1_")>-1){
								jsonStr += "\""+cl.getName().toUpperCase() + "\":[" + values+"]";
							}else if(cl.getName().toUpperCase().indexOf("DOCLISTID2_")>-1){
								jsonStr += "\""+cl.getName().toUpperCase() + "\":[" + values+"]";
							}else if(cl.getName().toUpperCase().indexOf("DOCLISTID3_")>-1){
								jsonStr += "\""+cl.getName().toUpperCase() + "\":[" + values+"]";
							}else{
								jsonStr += "\"" + cl.getName() +"\":\""+ JsonUtil.escape(values)+"\"";	
							}
							
						} else {
							if(cl.getName().toUpperCase().indexOf("DOCLISTID1_")>-1){
								jsonStr += ",\""+cl.getName().toUpperCase() + "\":[" + values+"]";
							}else if(cl.getName().toUpperCase().indexOf("DOCLISTID2_")>-1){
								jsonStr += ",\""+cl.getName().toUpperCase() + "\":[" + values+"]";
							}else if(cl.getName().toUpperCase().indexOf("DOCLISTID3_")>-1){
								jsonStr += ",\""+cl.getName().toUpperCase() + "\":[" + values+"]";
							}else{
								jsonStr += ",\"" + cl.getName() +"\":\""+ JsonUtil.escape(values)+"\"";		
							}
							
						}
						a++;	
					}
				}
				jsonStr += "}";
				listStr.add(jsonStr);
			}
			QuerySuccess = true;
		}catch (SQLException e) {
			QuerySuccess = false;
			logger.info(log_title+"执行查询sql失败："+e.getMessage());
			e.printStackTrace();
		} finally {
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(con);
		}
		logger.info(log_title + "此次查询数据:"+sql);
		return listStr;
	}



	/**
	 * Reads the XML file on each call and keeps the select elements whose id attribute equals
	 * act_id. When several match, the loop below keeps the text of the last one, and when none
	 * match the SQL is "".
	 */
	public String get_sql(Map<String, Object> map_Param,String sql_xml_path,String act_id,String log_title){
		XmlUtil xmlUtil = new XmlUtil();
		Document d =xmlUtil.getInstance(sql_xml_path);
		Element root = d.getRootElement();
		String sql = "";

		List<Element> eles = null;
		try{
			eles = new ArrayList<Element>();
			List<Element> selects = root.selectNodes("/mapper/query/select");//获取sql
			for(Element s : selects){
				if(String.valueOf(act_id).equals(s.attributeValue("id"))){
					eles.add(s);
				}
			}
		}catch (Exception e){
			logger.info(log_title+"无法获取需要的sql"+e.getMessage());
		}
		for(Element e:eles){
			sql = e.getText();//sql
		}
		try{
			// SQL with no placeholders makes substringsBetween return null. The loop then throws,
			// and the outer catch returns the text unchanged.
			String[] subParam = StringUtils.substringsBetween(sql,"#{","}");
			for(String key_sr: subParam){

				String Param_str = "";
				try{//直接用字段名称获取参数值
					// The value is looked up by the trimmed key, then trimmed, has its quotes
					// doubled, and is wrapped in quotes. Every occurrence of the placeholder,
					// exactly as written, is replaced. For example, #{ name } with name "O'Neil "
					// becomes 'O''Neil'. A missing key or null value throws, and the inner
					// handlers repeat the same lookup before logging the key and leaving that
					// placeholder in place.
					Param_str = (map_Param.get(key_sr.trim())).toString().trim();//字符串类型参数
					sql = sql.replace("#{" + key_sr + "}", "'"+Param_str.replace("'", "''")+"'");
				}catch (Exception e){
					try{
						Param_str = (map_Param.get(key_sr.trim())).toString().trim();
						sql = sql.replace("#{" + key_sr + "}", "'"+Param_str.replace("'", "''")+"'");
					}catch (Exception e2){
						try{
							Param_str = (map_Param.get(key_sr.trim())).toString().trim();
							sql = sql.replace("#{" + key_sr + "}", "'"+Param_str.replace("'", "''")+"'");
						}catch (Exception e3){
							logger.info(log_title+"参数缺失,无法置换脚本参数:"+key_sr);
						}
					}
				}
				logger.info(log_title+"此次查询sql 需要的参数:"+key_sr+"="+Param_str+";");

			}
			return sql;
		}catch (Exception e){
			logger.info(log_title+"此次查询没有参数限制或无法匹配参数！");
		}
		return sql;//如果发生异常,则直接把原sql返回
	}

	/**
	 * 执行包含函数的sql语句或存储过程
	 * @param funSql 函数sql语句或存储过程
	 */
	public void execute(String funSql) {

		Connection con = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
		    con = DBUtil.getConnection();
			stmt = con.createStatement();
			// Whatever the statement returns is ignored; only executeSuccess reports whether it
			// ran without a SQLException.
			stmt.execute(funSql);
			executeSuccess = true;
		} catch (SQLException e) {
			executeSuccess = false;
			e.printStackTrace();
		} finally {
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(stmt);
			DBUtil.close(con);
		}
	}

}
