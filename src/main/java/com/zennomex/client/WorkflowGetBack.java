/*
 * Asks a remote SOAP service to take back a workflow, then stores the service's answer in the
 * database through the workflow_get_back_update stored procedure. The endpoint and operation name
 * are read from Interface.properties through HandDao.get_property on every call. The reply is read
 * as one JSON object whose doPostFlowFlag and doPostFlowInfo fields become the procedure's last
 * two arguments. Exceptions are logged and not rethrown, so the caller gets no result or error.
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
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.log4j.Logger;

/**
 * OA流程撤回接口
 *
 */
public class WorkflowGetBack {

    private static Logger logger = Logger.getRootLogger();
    private static String log_title = "[OA流程撤回接口日志]";

    public static void getBack(int instance_id,int user_id,String loginName,String oa_employeecode,String oa_workflowid){
        HandDao dao = new HandDao();
        logger.info(log_title + "###############################################################################################");
        logger.info(log_title + "调用OA接口");
        logger.info(log_title + "传入参数:instance_id = "+instance_id+",user_id = "+user_id+",loginName = "+loginName+",oa_employeecode = "+oa_employeecode+",oa_workflowid = "+oa_workflowid);

        // These defaults are what gets stored when the reply is null or empty.
        String doPostFlowFlag = "0";
        String doPostFlowInfo = "";
        try{
            // A key missing from the properties file gives null here, and the call setup then
            // fails into the outer catch.
            String url = dao.get_property("workflow_get_back_url",log_title);
            Service serv = new Service();
            Call call = (Call) serv.createCall();
            String fun = dao.get_property("workflow_get_back_fun",log_title);
            call.setTargetEndpointAddress(url);
            call.setOperationName(new QName(fun));
            // The three string parameters are bound by position, so the array passed to invoke
            // must stay in this order: loginName, oa_employeecode, oa_workflowid.
            call.addParameter("arg0",XMLType.XSD_STRING,ParameterMode.IN);
            call.addParameter("arg1",XMLType.XSD_STRING,ParameterMode.IN);
            call.addParameter("arg2",XMLType.XSD_STRING,ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            //注意参数绑定
            String resultData = (String) call.invoke(new Object[] {loginName,oa_employeecode,oa_workflowid});
            logger.info(log_title + "resultData = "+resultData);
            if(resultData == null || resultData.equals("")){
                logger.info(log_title + "返回消息为空");
            }else{
                JsonUtil jsonUtil = new JsonUtil();

                // The reply is wrapped in brackets to form a one-element JSON array, and its first
                // element is taken. For example, {"doPostFlowFlag":"1","doPostFlowInfo":"ok"}
                // becomes [{...}]. If either field is not a String, the cast throws and the outer
                // catch skips the database update.
                Map<String, Object> result_Param = jsonUtil.unpack("["+resultData+"]").get(0);
                doPostFlowFlag = (String)result_Param.get("doPostFlowFlag");
                doPostFlowInfo = (String)result_Param.get("doPostFlowInfo");

                logger.info(log_title + "====doPostFlowFlag===="+doPostFlowFlag);
                logger.info(log_title + "====doPostFlowInfo===="+doPostFlowInfo);

            }

            //更新库中撤回信息
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                String pro_sql = "{call cjzq_oa_wfl_pkg.workflow_get_back_update(?,?,?,?)}";
                con = DBUtil.getConnection();
                CallableStatement cs=con.prepareCall(pro_sql);
                // Assigning the callable statement to ps lets the finally block close it.
                ps = cs;
                cs.setInt(1,instance_id);
                cs.setInt(2,user_id);
                cs.setString(3,doPostFlowFlag);
                cs.setString(4,doPostFlowInfo);

                logger.info(log_title + "cjzq_oa_wfl_pkg.workflow_get_back_update("+instance_id+","+user_id+","+doPostFlowFlag+","+doPostFlowInfo+")");

                cs.execute();

            } catch (SQLException e) {
                e.printStackTrace();
                logger.info(log_title + "更改撤回记录信息失败");
            } finally{
                DBUtil.close(rs);
                DBUtil.close(ps);
                DBUtil.close(con);
            }

        }catch(Exception e){

            e.printStackTrace();
            logger.info(log_title+"调用OA接口失败"+e.getMessage());
        }finally{
            logger.info(log_title + "调用OA接口结束");
            logger.info(log_title + "###############################################################################################");
        }

    }
}
