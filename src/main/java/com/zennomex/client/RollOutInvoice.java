/*
 * Sends invoice roll-out data for one session to an HTTP JSON service and records the outcome in
 * the database. rolloutInvoice selects rows by session and roll-out status and builds one JSON
 * body with an invoiceList array. It posts the body through httpRequest, then passes each reply's
 * code and message to updateDbHandle, which calls a stored procedure with the session, user and
 * status. All errors are logged rather than thrown.
 */
package com.zennomex.client;

import com.zennomex.dao.HandDao;
import com.zennomex.model.ColumnInfoBean;
import com.zennomex.util.DBUtil;
import com.zennomex.util.JsonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RollOutInvoice {
	private static Logger logger = Logger.getRootLogger();
	
	private static String log_title = "[HEC发票接口-转出/反冲]";

	public static String httpRequest(String targetURL,String requestContent){

		// Returns the last line of a 200 response, a generated code/message JSON for any other
		// status, or "" when an exception occurs.
		String responseData = "";
		DataOutputStream out = null;
		HttpURLConnection httpConnection = null;
		try {
			URL targetUrl = new URL(targetURL);
			httpConnection = (HttpURLConnection) targetUrl.openConnection();
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			// setRequestProperty replaces an existing value, so this charset-qualified
			// Content-Type is the one sent.
			httpConnection.setRequestProperty("Content-Type",
					"application/json;charset=UTF-8");
			httpConnection.setRequestProperty("Cache-Control", "no-cache");
			httpConnection.connect();
			out = new DataOutputStream(httpConnection.getOutputStream());
			byte[] requestData = requestContent.getBytes("utf-8");//请求报文采用UTF-8编码
			out.write(requestData);
			out.flush();
			out.close();
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader responseBuffer = new BufferedReader(
						new InputStreamReader(
						httpConnection.getInputStream(),"UTF-8"));
				String output = "";
				// Only the last line is kept. A body of two lines "a" and "b" returns "b".
				while ((output = responseBuffer.readLine()) != null) {
					responseData = output;
				}
				return responseData;
			} else {
				logger.info(log_title+"本次请求失败！Failed : HTTP error code :"
						+ httpConnection.getResponseCode());
				// A 500 status yields {"code":"500","message":"Failed HTTP error code 500"}, which
				// the caller parses like a service reply.
				responseData = "{\"code\":\""+httpConnection.getResponseCode()+"\",\"message\":\"Failed HTTP error code "+httpConnection.getResponseCode()+"\"}";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(log_title+"请求失败！" + e.toString() + e.getMessage());
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return responseData;
	}
	
	public static void rolloutInvoice(int session_id ,int user_id, int rollOutStatus){
		logger.info(log_title+"###############################################################################################");
		logger.info(log_title+"调用发票转出接口;session_id:"+ session_id +";"+";USER_ID:"+user_id);
		HandDao dao = new HandDao();
		Map<String, Object> map_Param = new HashMap();
		String sql_xml_path = "xml/db/invoice_rollout.xml";
		logger.info(log_title + "sql_xml_path : " + sql_xml_path);
	
		map_Param.put("session_id", session_id);
		map_Param.put("rollOutStatus", rollOutStatus);
		// The "list_head" statement in invoice_rollout.xml is filled with session_id and
		// rollOutStatus.
		String sql = dao.get_sql(map_Param, sql_xml_path, "list_head", log_title);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		//调用服务地址
		String targetURL = dao.get_property("invoice_update_url", log_title);
		// An empty address means no request is sent and nothing is recorded for the session.
		if(targetURL.equals("")){
			logger.info(log_title+"未能获取到发票更新服务地址，请检查配置Interface.properties文件");
		}else{
			String requestData = "";
			String responseData = "";

			// The array is closed on the row whose ordinal equals this separate count; after the
			// loop it is closed if no row did, e.g. when there are no rows.
			int rsCount = dao.get_totalRows(sql);
			int count = 0;

			try{		
				con = DBUtil.getConnection();
				ps = con.prepareStatement(sql);				
				rs = ps.executeQuery();
				// Column metadata is read once and reused for every row.
				List<ColumnInfoBean> listColum = dao.getColumnInfoes(rs); 
				requestData = "{\"invoiceList\": [";
				while (rs.next()){
					count++;
					requestData += "{";
					for (ColumnInfoBean cl : listColum) {//遍历
						// Only these three columns are sent. Every value is quoted as a JSON
						// string, and a SQL null becomes "null".
						if(cl.getName().toUpperCase().equals("INVOICECODE")
								||cl.getName().toUpperCase().equals("INVOICENUMBER")
								||cl.getName().toUpperCase().equals("ACCTIPTOUT")){
							requestData+=("\""+cl.getName().toUpperCase()+"\":"+"\""+JsonUtil.escape(rs.getString(cl.getName()))+"\",");
						}
					}
					// The query must also return EXP_REPORT_HEADER_ID, EXP_REPORT_NUMBER and
					// EXP_REPORT_LINE_ID. Otherwise getString throws and the outer catch ends the
					// run.
					logger.info(log_title+"请求 doc_id:"+rs.getString("EXP_REPORT_HEADER_ID")+";doc_num:"+rs.getString("EXP_REPORT_NUMBER")+";doc_line_id:"+rs.getString("EXP_REPORT_LINE_ID")+";invoiceCode:"+rs.getString("INVOICECODE")+";invoiceNumber:"+rs.getString("INVOICENUMBER"));
					
					// These replacements run over the whole body built so far, turning the
					// upper-case keys into the service's camel-case names.
					requestData =requestData.replaceAll("INVOICECODE","invoiceCode");
					requestData =requestData.replaceAll("INVOICENUMBER","invoiceNumber");
					requestData =requestData.replaceAll("ISIPTOUT","isIptout");
					requestData =requestData.replaceAll("ACCTIPTOUT","acctIptout");
					
					// For example, {"invoiceCode":"1","invoiceNumber":"2", loses its final comma
					// before the closing brace is added.
					requestData = requestData.substring(0, requestData.length()-1);//去掉最后一个逗号分割符
					if(count==rsCount){
						requestData += "}]";		
					}else{
						requestData += "},";
					}
					
				}
				// With no rows, {"invoiceList": [ gains ] and then }, giving {"invoiceList": []}.
				// If the count was too high, the last row's trailing comma is removed before ] is
				// added.
				if(!requestData.endsWith("]")){
					requestData = StringUtils.removeEnd(requestData, ",") + "]";
				}
				requestData += "}";
				logger.info(log_title+"请求报文requestData:"+requestData);
				// The request is sent even when no rows were found.
				responseData = httpRequest(targetURL,requestData);
				logger.info(log_title+"返回报文responseData:"+responseData);
				// An empty reply comes from an exception inside httpRequest, so nothing is
				// recorded.
				if(responseData.equals("")){
					logger.info(log_title+"返回消息为空");
				}else{
					JsonUtil jsonUtil = new JsonUtil();
					String code="";
					String message="";
					try{		
						// The bracket wrapping yields one map, so updateDbHandle runs once per
						// reply. A non-string code or message throws here and is only logged.
						List<Map<String, Object>> list = jsonUtil.unpack("["+responseData+"]");//转化为List<Map<String, Object>>
						for(Map<String, Object> map:list){
							code = (String) map.get("code");
							message = (String) map.get("message");
							updateDbHandle(session_id ,user_id, rollOutStatus, code, message);
						}
						
					} catch(Exception e){
						e.printStackTrace();
						logger.info(log_title+"错误:"+e.toString()+e.getMessage());
					}
				}
				
			} catch(Exception e){
				e.printStackTrace();
				logger.info(log_title+"错误:"+e.toString()+e.getMessage());
			} finally {
				DBUtil.close(rs);
				DBUtil.close(ps);
				DBUtil.close(con);
			}
		}
		logger.info(log_title+"调用发票更新接口结束;session_id:"+ session_id +";USER_ID:"+user_id);
		logger.info(log_title+"###############################################################################################");
		
	}
	
	/**
	 * Records one reply through a procedure whose sixth parameter is an OUT text. Any value other
	 * than "success" is logged as a failure.
	 */
	public static void updateDbHandle(int session_id ,int user_id, int rollOutStatus, String code, String message){
		Connection con = null;
		CallableStatement cs = null;
		String pro_sql = "{call cjzq_invoice_auth_pkg.exp_report_rollout_update(?,?,?,?,?,?)}";
		// The logged text only shows the call for reading; the values actually go through the
		// bound parameters below.
		logger.info(log_title+"处理sql:" + "cjzq_invoice_auth_pkg.exp_report_rollout_update("+session_id+","+user_id+",'"+rollOutStatus+"','"+code+"','"+message+"',null)");
	    
		String error_desc = "";
		
		try {
			con = DBUtil.getConnection();
			cs = con.prepareCall(pro_sql);
			cs.setInt(1,session_id);
			cs.setInt(2,user_id);
			cs.setInt(3,rollOutStatus);
			cs.setString(4,code);
			cs.setString(5,message);
			cs.registerOutParameter(6, Types.VARCHAR);
			cs.execute();
			error_desc = cs.getString(6);
			if(!error_desc.equals("success")){
				logger.info(log_title+"调用存储过程执行失败:"+ error_desc);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.info(log_title+"连接数据库执行操作失败!"+e.toString()+e.getMessage());
			logger.info(log_title+"失败的sql为："+pro_sql);
		} finally {
			DBUtil.close(cs);
			DBUtil.close(con);
		}
	}
	/**
	 * Runs one sample roll-out for session 5906, user 1 and status -1.
	 */
	public static void main(String[] args) {
		rolloutInvoice(5906,1,-1);
	}

}
