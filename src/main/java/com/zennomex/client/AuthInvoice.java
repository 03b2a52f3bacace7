/*
 * Sends invoice verification and invoice posting or reversal requests to an HTTP service and
 * records each answer through a database stored procedure. authen builds a JSON body from one
 * invoice's fields, reads the service URL from HandDao properties, posts it with httpRequest and
 * hands each parsed result to authDbHandle. updateInvoice builds SQL from an XML file chosen by
 * postStatus, turns the selected rows into an invoiceList JSON array, posts it, and calls
 * updateDbHandle for each response object. httpRequest returns an empty string when no reply is
 * read, and both callers then skip parsing. Each database method opens and closes its own DBUtil
 * connection.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuthInvoice {
	private static Logger logger = Logger.getRootLogger();
	/**
	 * Prefix added to every log line written by this class.
	 */
	private static String log_title = "[HEC发票接口-验真/入账]";
	/**
	 * 
	 * <p>Description: 单张发票验证</p>
	 * @param doc_id 报销单ID
	 * @param user_id 被报销人ID
	 * @param invoice_code 发票代码
	 * @param invoice_number 发票号码
	 * @param billing_date 开票日期
	 * @param total_amount 合计金额
	 * @param tax_code 不含税金额
	 * @param check_code 校验码
	 *
	 */
	public static void authen(int doc_id,int user_id,String invoice_code,String invoice_number,String billing_date,
			        String total_amount,String tax_code,String check_code){
		logger.info(log_title+"###############################################################################################");	
		// The JSON is joined from the raw arguments without escaping. A null argument becomes the
		// text null inside the quotes.
		String requestData = "{\"invoiceCode\":\""+invoice_code+"\",\"invoiceNumber\":\""+invoice_number+"\",\"billingDate\":\""+billing_date+"\"," + 
		                     "\"totalAmount\":\""+total_amount+"\",\"taxCode\":\""+tax_code+"\",\"checkCode\":\""+check_code+"\"}";
		// replaceAll treats "null" as a pattern and removes every occurrence, including inside
		// real values. A null check_code therefore ends up as "checkCode":"".
		requestData=requestData.replaceAll("null", "");
		logger.info(log_title+"调用发票查验接口;DOC_ID:"+doc_id+";USER_ID:"+user_id+";requestData:"+requestData);

		HandDao dao = new HandDao();

		
		String targetURL = dao.get_property("invoice_auth_url", log_title);
		if (targetURL.equals("")){
			logger.info(log_title+"未能获取到验证服务地址，请检查配置Interface.properties文件");	
		}else{		
			String resultData = httpRequest(targetURL,requestData);
			logger.info(log_title+"返回报文responseData:"+resultData);	
			if (resultData.equals("")){
				logger.info(log_title+"返回消息为空");	
			}else{
				
				
				JsonUtil jsonUtil = new JsonUtil(); 
				String code ="";
				String message ="";
				// Defaults for a failed check: the code and number passed in are kept, state is
				// empty and both amounts are "0". These reach authDbHandle when the reply is not
				// 200/Success.
				String invoiceCode =invoice_code;
				String invoicenNumber =invoice_number;
				String state ="";
				String totalAmount ="0";
				String totalTax ="0";
				try { 
					// The reply is a single JSON object, so it is wrapped in brackets so that
					// unpack returns a list of one map.
					List<Map<String, Object>> list = jsonUtil.unpack("[" + resultData + "]");
					for (Map<String, Object> map : list) {
						code = (String) map.get("code");
						message = (String) map.get("message");
						// A reply without code or message throws NullPointerException here. The
						// catch below handles it, and no row is recorded.
						if (code.equals("200") && message.equals("Success")){							
							// invoiceInfo is read as a String that holds JSON and is unpacked the
							// same way. If it holds several objects, the fields of the last one
							// are kept.
							String invoiceInfo  = (String) map.get("invoiceInfo");
							List<Map<String, Object>> listInvoice = jsonUtil.unpack("[" + invoiceInfo + "]");
							for (Map<String, Object> map1 : listInvoice) {
								invoiceCode  = (String) map1.get("InvoiceCode");
								invoicenNumber = (String) map1.get("InvoiceNumber");
								state = (String) map1.get("State");
								totalAmount = (String) map1.get("TotalAmount");
								totalTax = (String) map1.get("TotalTax");								
							}
						}
						// Called for every reply object, success or not, so failures are stored
						// with their code and message.
						authDbHandle(doc_id, user_id, invoiceCode, invoicenNumber, state, totalAmount, totalTax, code, message);

					}
				} catch (Exception e) {
					e.printStackTrace();	
					logger.info(log_title+"错误:"+e.toString()+e.getMessage());	
				}	
				
			}
		}
		
		
		
		logger.info(log_title+"本次请求结束;DOC_ID:"+doc_id+";USER_ID:"+user_id+";requestData:"+requestData);	
		logger.info(log_title+"###############################################################################################");	
	}
	
	
	/**
	 * 
	 * <p>Description: 调用HEC Http接口</p>
	 * @param targetURL 请求协议包含服务地址
	 * @param requestContent 请求报文
	 * @return 返回报文
	 *
	 */
	public static String httpRequest(String targetURL,String requestContent) {
		
		String responseData ="";
		DataOutputStream out = null;		
        HttpURLConnection httpConnection = null ;
        try {
        	URL targetUrl = new URL(targetURL);
        	httpConnection = (HttpURLConnection) targetUrl.openConnection();
        	httpConnection.setDoOutput(true);
        	httpConnection.setDoInput(true);
        	httpConnection.setRequestMethod("POST");
        	
        	httpConnection.setRequestProperty("Content-Type", "application/json");        	
        	
        	// setRequestProperty replaces the earlier Content-Type value, so the request is sent
        	// with the charset form.
        	httpConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");       	
        	httpConnection.setRequestProperty("Cache-Control", "no-cache");
        	httpConnection.connect();
        	
        	out = new DataOutputStream(httpConnection.getOutputStream());
        	// The body is encoded as UTF-8 to match the declared charset.
        	out.write(requestContent.getBytes("utf-8"));
        	out.flush();       	
        	out.close();    		

    		// Only a 200 response body is read. Any other status is turned into a JSON reply with
    		// the same code and message keys as the service, so callers can parse and record it. A
    		// 500 status, for example, gives {"code":"500","message":"Failed HTTP error code
    		// 500"}.
    		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
    			BufferedReader responseBuffer = new BufferedReader(new InputStreamReader((httpConnection.getInputStream()),"UTF-8"));
    			String output = "";
    			
    			// 只保留最后一行作为返回报文
    			while (( output = responseBuffer.readLine()) != null) {  				
    				responseData=output;
    			}    			
        	}else{
        		logger.info(log_title+"本次请求失败！Failed : HTTP error code :" + httpConnection.getResponseCode());	
        		responseData = "{\"code\":\""+httpConnection.getResponseCode()+"\",\"message\":\"Failed HTTP error code "+httpConnection.getResponseCode()+"\"}";
        	}
        	
			
		}catch (Exception e) {
			e.printStackTrace();	
			logger.info(log_title+"请求失败！"+e.toString()+e.getMessage());	
		}finally{
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
	    }
        // Stays "" if an exception was caught before any line was read.
        return responseData;
	}
	
	/**
	 * 
	 * <p>Description: 单张发票验证处理</p>
	 * @param doc_id 报销单ID
	 * @param user_id 被报销人ID
	 * @param invoiceCode 发票代码
	 * @param invoiceNumber 发票号码
	 * @param state 查验结果
	 * @param totalAmount 合计金额
	 * @param totalTax 税额
	 * @param code 发票查验接口返回码
	 * @param message 发票查验接口返回信息
	 *
	 */
	public static void authDbHandle(int doc_id,int user_id,String invoiceCode,String invoiceNumber,String state,String totalAmount,String totalTax,String code,String message){
		Connection con = null;
		CallableStatement cs = null;
		// Nine input parameters, with the tenth registered as a VARCHAR output that carries the
		// procedure's status text.
		String pro_sql="{call cjzq_invoice_auth_pkg.exp_report_invoice_auth(?,?,?,?,?,?,?,?,?,?)}";

		// The logged text is only for reading. The call itself uses the bound parameters below.
		logger.info(log_title+"处理sql:cjzq_invoice_auth_pkg.exp_report_invoice_auth("+doc_id+","+user_id+",'"+invoiceCode+"','"+invoiceNumber+"','"+state+"','"+totalAmount+"','"+totalTax+"','"+code+"','"+message+"',null)");	
		String error_desc ="";
		try {
			con = DBUtil.getConnection();
			cs = con.prepareCall(pro_sql);
			cs.setInt(1, doc_id);
			cs.setInt(2, user_id);
			cs.setString(3, invoiceCode);
			cs.setString(4, invoiceNumber);
			cs.setString(5, state);
			cs.setString(6, totalAmount);
			cs.setString(7, totalTax);
			cs.setString(8, code);	
			cs.setString(9, message);			
			cs.registerOutParameter(10, java.sql.Types.VARCHAR);
			cs.execute();
			error_desc = cs.getString(10);
			// Any text other than "success" is logged as a failure. A null output would throw
			// NullPointerException, which the SQLException handler below does not catch, so it
			// reaches the caller.
			if (!error_desc.equals("success")){
				logger.info(log_title+"调用存储过程执行失败:"+error_desc);	
			}			
		}catch (SQLException e){
			e.printStackTrace();
			logger.info(log_title+"连接数据库执行操作失败!"+e.toString()+e.getMessage());
			logger.info(log_title+"失败的sql为："+pro_sql);	
			
		}finally{
			// The statement is closed before its connection.
			DBUtil.close(cs);
			DBUtil.close(con);
		}		
	}
	/**
	 * 
	 * <p>Description: 更新发票</p>
	 * @param session_id 头表ID/包含多条行数据
	 * @param user_id 被报销人ID/包含多条行数据
	 * @param postStatus 1：入账；其他：冲销
	 *
	 */
	public static void updateInvoice(int session_id,int user_id,int postStatus){
		logger.info(log_title+"###############################################################################################");	
		logger.info(log_title+"调用发票更新接口;session_id:"+session_id+";USER_ID:"+user_id);	

		HandDao dao = new HandDao();

		Map<String, Object> map_Param = new HashMap<String, Object>(); 
		String sql_xml_path = "";
		// 1 selects the posting SQL, and any other value selects the reversal SQL.
		if (postStatus==1){
			sql_xml_path="xml/db/invoice_update.xml";
		}else{
			sql_xml_path="xml/db/invoice_reverse.xml";
		}
		logger.info(log_title+"sql_xml_path : "+sql_xml_path);	
		
        map_Param.put("session_id",session_id);
        map_Param.put("postStatus",postStatus);

		// The query text comes from the "list_head" entry of the chosen XML file, filled from
		// map_Param.
		String sql = dao.get_sql(map_Param,sql_xml_path,"list_head", log_title);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
		String targetURL = dao.get_property("invoice_update_url", log_title);
		if (targetURL.equals("")){
			logger.info(log_title+"未能获取到发票更新服务地址，请检查配置Interface.properties文件");	
		}else{		
			String requestData = "";
			String responseData ="";
			
	        try {
	            con = DBUtil.getConnection();
	            ps = con.prepareStatement(sql);
	            rs = ps.executeQuery();
				// rsCount comes from a separate count query. The closing "]" is added when the
				// row counter reaches it, or after the loop if no row did, e.g. with no rows.
				int rsCount = dao.get_totalRows(sql);
				int count = 0;
				// Column metadata is read once and reused for every row.
				List<ColumnInfoBean> listColum = dao.getColumnInfoes(rs);						
				requestData = "{\"invoiceList\": [";
	            while (rs.next()) {   
	            	count++;
	            	requestData +="{";
	            	for (ColumnInfoBean cl : listColum) {
	            		// Names are compared in upper case, so the column case in the query does
	            		// not matter. Only invoice code, number and post status are sent, plus
	            		// POSTDATE when posting.
	            		if (cl.getName().toUpperCase().equals("INVOICECODE") || cl.getName().toUpperCase().equals("INVOICENUMBER") 
	            				|| cl.getName().toUpperCase().equals("POSTSTATUS") || (postStatus == 1 ? cl.getName().toUpperCase().equals("POSTDATE") : false)){
	            			requestData+="\""+cl.getName().toUpperCase()+"\":\""+JsonUtil.escape(rs.getString(cl.getName()))+"\",";
	            		}
        			}
	            	
	    			// The query must also return EXP_REPORT_HEADER_ID and EXP_REPORT_NUMBER.
	    			// Otherwise getString throws, and the catch below ends the request before
	    			// anything is sent.
	    			logger.info(log_title+"请求 doc_id:"+rs.getString("EXP_REPORT_HEADER_ID")+";doc_num:"+rs.getString("EXP_REPORT_NUMBER")+";invoiceCode:"+rs.getString("INVOICECODE")+";invoiceNumber:"+rs.getString("INVOICENUMBER"));    			
	    			// Each row pass rewrites the upper-case keys in the whole accumulated string
	    			// to the service's camelCase names. Value text that contains these words is
	    			// rewritten too.
	    			requestData=requestData.replaceAll("INVOICECODE", "invoiceCode");
	    			requestData=requestData.replaceAll("INVOICENUMBER", "invoiceNumber");
	    			requestData=requestData.replaceAll("POSTSTATUS", "postStatus");    
	    			requestData=requestData.replaceAll("POSTDATE", "postDate");   
	    			requestData=requestData.replaceAll("ISIPTOUT", "isIptout");    
	    			requestData=requestData.replaceAll("ACCTIPTOUT", "acctIptout");   

	    			// 去掉末尾多余的逗号
	    			requestData = requestData.substring(0,requestData.length()-1);

	    			// For one posting row the result is {"invoiceList":
	    			// [{"invoiceCode":"a","invoiceNumber":"b","postStatus":"1","postDate":"d"}],
	    			// and the line after the loop adds the final "}". Key order follows the column order.
	    			if (count==rsCount){
	    				requestData+="}]";
	    			}else{
	    				requestData+="},";
	    			}
	            }
	            if (!requestData.endsWith("]")){
	            	// After a last row whose counter missed rsCount, this strips the trailing ","
	            	// and closes the array. With no rows the string ends in "[", nothing is
	            	// removed, and the body becomes {"invoiceList": []}.
	            	requestData = StringUtils.removeEnd(requestData, ",") + "]";
	            }
	            requestData+="}";
				logger.info(log_title+"请求报文requestData:"+requestData);	
				responseData = httpRequest(targetURL,requestData);
				logger.info(log_title+"返回报文responseData:"+responseData);	
				if (responseData.equals("")){
					logger.info(log_title+"返回消息为空");	
				}else{
					
					
					JsonUtil jsonUtil = new JsonUtil(); 
					// These stay empty, and updateDbHandle does not bind either of them to its
					// call.
					String invoiceCode ="";
					String invoiceNumber ="";
					String code ="";
					String message ="";
					
					try { 
						List<Map<String, Object>> list = jsonUtil.unpack("[" + responseData + "]");
						for (Map<String, Object> map : list) {
							code = (String) map.get("code");
							message = (String) map.get("message");
							// Records one result per reply object, keyed by session_id and not by
							// each invoice.
							updateDbHandle(session_id, user_id, invoiceCode, invoiceNumber,postStatus, code, message);

						}
					} catch (Exception e) {
						e.printStackTrace();	
						logger.info(log_title+"错误:"+e.toString()+e.getMessage());	
					}	
					
				}        
	            
			} catch (Exception e) {
				e.printStackTrace();	
				logger.info(log_title+"错误:"+e.toString()+e.getMessage());	
			} finally {
				DBUtil.close(rs);
				DBUtil.close(ps);
				DBUtil.close(con);
			}
	            
		}				
		
		logger.info(log_title+"调用发票更新接口结束;session_id:"+session_id+";USER_ID:"+user_id);	
	
		logger.info(log_title+"###############################################################################################");	
	}
	
	/**
	 * 
	 * <p>Description: 发票更新处理</p>
	 * @param session_id 头表ID/单张
	 * @param user_id 被报销人ID/单张
	 * @param invoiceCode 发票代码
	 * @param invoiceNumber 发票号码
	 * @param postStatus 发票入账/冲销：1：入账；2：冲销；
	 * @param code 发票更新接口返回码
	 * @param message 发票更新接口返回信息
	 *
	 */
	public static void updateDbHandle(int session_id,int user_id,String invoiceCode,String invoiceNumber,int postStatus,String code,String message){
		Connection con = null;
		CallableStatement cs = null;
		// Five inputs, with postStatus as the third, and a sixth VARCHAR output for the status
		// text.
		String pro_sql="{call cjzq_invoice_auth_pkg.exp_report_invoice_update(?,?,?,?,?,?)}";

		logger.info(log_title+"处理sql:cjzq_invoice_auth_pkg.exp_report_invoice_update("+session_id+","+user_id+",'"+code+"','"+message+"',null)");	
		String error_desc ="";
		try {
			con = DBUtil.getConnection();
			cs = con.prepareCall(pro_sql);
			cs.setInt(1, session_id);
			cs.setInt(2, user_id);
			cs.setInt(3, postStatus);			
			cs.setString(4, code);
			cs.setString(5, message);
			cs.registerOutParameter(6, java.sql.Types.VARCHAR);
			cs.execute();
			error_desc = cs.getString(6);
			if (!error_desc.equals("success")){
				logger.info(log_title+"调用存储过程执行失败:"+error_desc);	
			}			
		}catch (SQLException e){
			e.printStackTrace();
			logger.info(log_title+"连接数据库执行操作失败!"+e.toString()+e.getMessage());
			logger.info(log_title+"失败的sql为："+pro_sql);	
			
		}finally{
			DBUtil.close(cs);
			DBUtil.close(con);
		}		
	}
	
	/**
	 * Runs one posting pass, with postStatus 1, by calling updateInvoice directly.
	 */
	public static void main(String [ ] args){
		updateInvoice(826, 15056, 1);
	}
}
