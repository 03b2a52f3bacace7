/*
 * Sends one hand-built review request to a SOAP service and prints the raw reply. The address is
 * read from the "review_url" property. The payload is a single string of tagged fields, some
 * holding JSON, passed as one argument to a namespace-qualified addReview operation.
 */
package com.zennomex.client;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

public class Test {
	public static void main(String args[]) throws Exception {

		// OA系统审批接口地址
		String url = new com.zennomex.dao.HandDao().get_property("review_url", "[OA审批接口日志]");
		// Despite its name, this string is tag-delimited text; only the docCreator and formValues
		// sections carry JSON objects.
		String json = "" +
				"<attachmentForms>" + //---------------处理流程所需要的附件
					"<fdKey></fdKey>" +
					"<fdFileName></fdFileName>" + 
					"<fdAttachment></fdAttachment>" +
				"</attachmentForms>" +
				"<docContent></docContent>" + //--------------流程描述
				"<docCreator>" + //--------------------流程申请人
					"{\"LoginName\":\"testuser\"}" +
				"</docCreator>" +
				"<docProperty></docProperty>" +
				"<docStatus>20</docStatus>" + //---------文档状态
				"<docSubject>测试流程</docSubject>" + //--------流程主题
				"<fdKeyword></fdKeyword>" + //-----------流程关键字
				"<fdTemplateId>16286e066355d26b86cb27147a0b5841</fdTemplateId>" + //--------流程模版ID
				"<flowParam>" +
					"{}" +
				"</flowParam>" +
				"<formValues>" + //-------主表表单所需要用到的值
					"{" +
						"\"KH0101\":\"张三\"," +
						"\"KH0102\":\"李四\"" +
					"}" +
				"</formValues>";
		Service serv = new Service();
		Call call = (Call) serv.createCall();

		call.setTargetEndpointAddress(url);

		call.setOperationName(new QName("http://webservice.review.km.kmss.landray.com/", "addReview"));

		call.addParameter("arg0", XMLType.XSD_STRING, ParameterMode.IN);

		// The reply is mapped to a Java String by class, so the cast below holds.
		call.setReturnClass(java.lang.String.class);

		String response = (String) call.invoke(new Object[] { json });
		
		System.out.println("response========== " + response);
	}
}
