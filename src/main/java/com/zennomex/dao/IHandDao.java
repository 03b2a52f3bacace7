package com.zennomex.dao;

import com.zennomex.model.ColumnInfoBean;

import java.sql.ResultSet;
import java.util.List;

public abstract interface IHandDao
{
  public abstract int get_totalRows(String sql);

  public abstract List<ColumnInfoBean> getColumnInfoes(ResultSet rs);

  public  abstract String get_property(String proName,String log_title);

  public abstract List<String> query_list2json_list(String sql,String log_title);

  public abstract void execute(String funSql);

}
