/*
 * Sends each approval record for one workflow instance and document to a remote SOAP service and
 * writes each reply back to the database. The endpoint URL and operation name come from properties
 * keyed by the lower-cased document type. Header rows come from a SQL statement built from
 * `xml/db/<type>.xml`, and each row is posted with the caller's login name. The reply's flag and
 * info are then passed, row by row, to a stored procedure. Failures are logged and never rethrown.
 */
package com.zennomex.client;

import com.zennomex.dao.HandDao;
import com.zennomex.util.DBUtil;
import com.zennomex.util.JsonUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.log4j.Logger;

public class OaRequest {
	/**
	 * Every log line is prefixed with log_title so this interface's entries can be told apart in
	 * the shared root logger.
	 */
	private static Logger logger = Logger.getRootLogger();
	private static String log_title = "[OA审批接口日志]";

	@SuppressWarnings("unchecked")
	public static void approveRequest(int instance_id, int doc_id, String doc_type, String loginName) {
	
		// The DAO supplies configuration properties, SQL text built from XML templates, and query
		// results; its QuerySuccess flag is read after the query below.
		HandDao dao = new HandDao();
		Map<String, Object> map_Param = new HashMap();
		logger.info(log_title + "###############################################################################################");
		logger.info(log_title + "调用OA接口");
		logger.info(log_title + "传入参数:instance_id = " + instance_id + ",doc_id = " + doc_id + ",doc_type = "+ doc_type + ",loginName = " + loginName);

		// Reset to "0" and "" for each row; a row with an empty reply records these.
		String doPostFlowFlag = "0";
		String doPostFlowInfo = "";
		try {
			// A null doc_type throws here, and the outer catch turns that into a logged failure
			// with nothing sent.
			String url = dao.get_property(doc_type.toLowerCase() + "_url", log_title);
			Service serv = new Service();
			// One Call object is built once and reused for every row in the loop.
			Call call = (Call) serv.createCall();
			String fun = dao.get_property(doc_type.toLowerCase() + "_fun", log_title);
			call.setTargetEndpointAddress(url);
			call.setOperationName(new QName(fun));
			// 输入参数定义,参数名称,类型和参数模式
			call.addParameter("arg0", XMLType.XSD_STRING, ParameterMode.IN);
			call.addParameter("arg1", XMLType.XSD_STRING, ParameterMode.IN);
			// 设置返回值类型
			call.setReturnType(XMLType.XSD_STRING);
						
			// map_Param holds the SQL template parameters; doc_type and doc_num are added to it
			// later for the stored procedure call.
			map_Param.put("instance_id", instance_id);
			map_Param.put("doc_id", doc_id);
			logger.info(log_title + "事务类型：" + doc_type);
			String requestData = "";
			// For example, "EXP_REPORT" becomes "exp_report", so the SQL is read from
			// `xml/db/exp_report.xml`.
			doc_type = doc_type.toLowerCase();
			String sql_xml_path = "xml/db/" + doc_type+".xml";
			logger.info(log_title + "sql_xml_path : " + sql_xml_path);
			String sql = dao.get_sql(map_Param, sql_xml_path, "list_head", log_title);
			List<String> listStrJson = dao.query_list2json_list(sql, log_title);
			
			
			// get_totalRows runs the SQL a second time. Rows are sent only when the first query
			// succeeded and this count is above zero; otherwise nothing is sent or recorded.
			if(dao.QuerySuccess&&dao.get_totalRows(sql)>0){
				String para_json="";

				for(String jsonStr:listStrJson){
					doPostFlowFlag = "0";
					doPostFlowInfo = "";
					// Wrapping the row in brackets lets unpack parse it as a one-element list,
					// whose first map holds that row's columns.
					para_json = "["+jsonStr+"]";
					
					Map<String, Object> update_Param = new JsonUtil().unpack(para_json).get(0);
					String docListId1 = "";
					String docListId2 = "";
					String docListId3 = "";
					
					// The type is upper-cased again, e.g. "exp_report" back to "EXP_REPORT", to
					// match the branches below and to be the procedure's third argument.
					map_Param.put("doc_type", doc_type.toUpperCase());
					// Each type reads its document number from its own column and fills one, two
					// or three list ids. Any other type leaves all three ids as "", so the
					// placeholders are simply removed.
					if(doc_type.toUpperCase().equals("EXP_REPORT")){//费用报销
						map_Param.put("doc_num", update_Param.get("BX0101"));
						docListId1 = (String) update_Param.get("docListId1")+".";
						docListId2 = (String) update_Param.get("docListId2")+".";
						docListId3 = (String) update_Param.get("docListId3")+".";
					}else if(doc_type.toUpperCase().equals("PAYMENT_REQUISITION")){//借款申请
						map_Param.put("doc_num", update_Param.get("JK0101"));
						docListId1 = (String) update_Param.get("docListId1")+".";
					}else if(doc_type.toUpperCase().equals("EXP_REQUISITION")){//费用申请
						map_Param.put("doc_num", update_Param.get("SQ0101"));
						docListId1 = (String) update_Param.get("docListId1")+".";
						docListId2 = (String) update_Param.get("docListId2")+".";
					}else if(doc_type.toUpperCase().equals("ACP_REQUISITION")){//付款申请
						map_Param.put("doc_num", update_Param.get("FK0101"));
						docListId1 = (String) update_Param.get("docListId1")+".";
					}else if(doc_type.toUpperCase().equals("INC_GATHER")){//收款申请
						map_Param.put("doc_num", update_Param.get("SK0101"));
						docListId1 = (String) update_Param.get("docListId1")+".";
					}else if(doc_type.toUpperCase().equals("BGT_JOURNAL")){//预算调整申请
						map_Param.put("doc_num", update_Param.get("BGT0101"));
						docListId1 = (String) update_Param.get("docListId1")+".";
					}
					// Each placeholder becomes its id plus a dot. For example, an id of "12" turns
					// "DOCLISTID1_abc" into "12.abc".
					requestData = jsonStr;
					requestData =requestData.replaceAll("DOCLISTID1_",docListId1);
					requestData =requestData.replaceAll("DOCLISTID2_",docListId2);
					requestData =requestData.replaceAll("DOCLISTID3_",docListId3);
					
					System.out.println("requestData = " + requestData);
					logger.info(log_title + "requestData = " + requestData);
					// 调用远端方法,传入参数,返回执行结果
					
					String resultData = (String) call.invoke(new Object[] { loginName, requestData });
					System.out.println("resultData = " + resultData);
					logger.info(log_title + "resultData = " + resultData);
					
					// A null reply counts as empty.
					if(resultData == null || resultData.equals("")){
						logger.info(log_title + "返回消息为空");
					}else{
						JsonUtil jsonUtil = new JsonUtil();
						// The reply must be a single JSON object. A missing doPostFlowFlag or
						// doPostFlowInfo key leaves a null that is passed as-is to the procedure.
						Map<String, Object> result_Param = jsonUtil.unpack("["+resultData+"]").get(0);
						
	
						doPostFlowFlag = (String) result_Param.get("doPostFlowFlag");
						doPostFlowInfo = (String) result_Param.get("doPostFlowInfo");
							
						System.out.println("====doPostFlowFlag====" + doPostFlowFlag);
						System.out.println("====doPostFlowInfo====" + doPostFlowInfo);
						logger.info(log_title + "====doPostFlowFlag====" + doPostFlowFlag);
						logger.info(log_title + "====doPostFlowInfo====" + doPostFlowInfo);
							
					}
					// Each row opens and closes its own connection. rs is never assigned, so
					// closing it does nothing.
					Connection con = null;
					PreparedStatement ps = null;
					ResultSet rs = null;
					try {
						// The six arguments are instance id, document id, document type, document
						// number, flag and info.
						String pro_sql = "{call cjzq_oa_wfl_pkg.update_oa_sent_approved_record(?,?,?,?,?,?)}";
						con = DBUtil.getConnection();
						CallableStatement cs = con.prepareCall(pro_sql);
						// Aliasing the callable statement through ps lets the finally block close
						// it.
						ps = cs;
						cs.setInt(1,instance_id);
						cs.setInt(2, doc_id);
						cs.setString(3, (String)map_Param.get("doc_type"));
						cs.setString(4, (String)map_Param.get("doc_num"));
						cs.setString(5, doPostFlowFlag);
						cs.setString(6, doPostFlowInfo);
						System.out.println("cjzq_oa_wfl_pkg.update_oa_sent_approved_record("
								+doc_id+","
								+map_Param.get("doc_type")+","
								+map_Param.get("doc_num")+","
								+doPostFlowFlag+","
								+doPostFlowInfo
								+")");
						cs.execute();
						
					} catch (SQLException e) {
						e.printStackTrace();
						logger.info(log_title + "更改发送记录信息失败");
					} finally {
						DBUtil.close(rs);
						DBUtil.close(ps);
						DBUtil.close(con);
					}
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.info(log_title + "调用OA接口失败" + e.getMessage());
		} finally {
			logger.info(log_title + "调用OA接口结束");
			logger.info(log_title + "###############################################################################################");
			
		}
	}


	/**
	 * Runs one sample approval for a payment requisition with an empty login name.
	 */
	public static void main(String[] args) {
		approveRequest(4673,1608,"PAYMENT_REQUISITION","");
	}

}
