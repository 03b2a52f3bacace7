/*
 * Declares the operations HandDao implements: row counting, column metadata, property lookup,
 * query rows as JSON, and statement execution.
 */
package com.zennomex.dao;

import com.zennomex.model.ColumnInfoBean;

import java.sql.ResultSet;
import java.util.List;

public interface IHandDao
{
  public int get_totalRows(String sql);

  public List<ColumnInfoBean> getColumnInfoes(ResultSet rs);

  public String get_property(String proName,String log_title);

  public List<String> query_list2json_list(String sql,String log_title);

  public void execute(String funSql);

}
