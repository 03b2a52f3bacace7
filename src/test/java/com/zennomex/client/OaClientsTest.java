package com.zennomex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zennomex.dao.HandDao;
import com.zennomex.util.JsonUtil;

import stubs.OaSystemStub;

class OaClientsTest {

	private final HandDao dao = new HandDao();

	@BeforeAll
	static void startOa() throws Exception {
		OaSystemStub.start();
	}

	private List<Map<String, Object>> rows(String sql) {
		// List.toString joins the JSON row strings as [a, b], which is itself a JSON array that
		// unpack can read; an empty result gives [].
		return new JsonUtil().unpack(dao.query_list2json_list(sql, "").toString());
	}

	@Test
	void approvalSendsEachRowOfEveryDocumentType() {
		// Each entry holds the instance id, document id, document type and expected document
		// number.
		Object[][] docs = {{4673, 1608, "PAYMENT_REQUISITION", "JK2026120001"}, {4601, 1501, "EXP_REPORT", "BX2026120001"},
				{4602, 1502, "EXP_REQUISITION", "SQ2026120001"}, {4603, 1503, "ACP_REQUISITION", "FK2026120001"},
				{4604, 1504, "INC_GATHER", "SK2026120001"}, {4605, 1505, "BGT_JOURNAL", "BGT2026120001"}};
		dao.execute("delete from oa_sent_approved_record");
		for (Object[] doc : docs) {
			OaRequest.approveRequest((Integer) doc[0], (Integer) doc[1], (String) doc[2], "tester");
			List<Map<String, Object>> sent = rows("select DOC_NUM, FLAG, INFO from oa_sent_approved_record where DOC_ID = " + doc[1]);
			// Document 1608, a payment requisition, sends two rows; every other type sends one.
			assertEquals(doc[1].equals(1608) ? 2 : 1, sent.size(), (String) doc[2]);
			for (Map<String, Object> row : sent) {
				assertEquals(doc[3], row.get("DOC_NUM"));
				assertEquals("1", row.get("FLAG"), (String) doc[2]);
			}
		}
		List<Map<String, Object>> sent = rows("select INFO from oa_sent_approved_record where DOC_ID = 1608");
		// INFO holds the flow id; the second request's form must match this text exactly, key
		// order included.
		String second = OaSystemStub.flow((String) sent.get(1).get("INFO")).get("form");
		assertEquals("{\"JK0101\":\"JK2026120001\",\"JK0102\":\"Meeting advance\",\"JK0103\":\"500.00\",\"templateId\":\"tpl-jk\","
				+ "\"docListId1\":\"fd_jk_list\",\"fd_jk_list.JK0201\":[\"Venue\"]}", second);
		String report = OaSystemStub.flow((String) rows("select INFO from oa_sent_approved_record where DOC_ID = 1501").get(0).get("INFO")).get("form");
		assertTrue(report.contains("\"fd_bx_list.BX0201\":[\"Train\"],\"fd_bx_pay.BX0202\":[\"Bank transfer\"],\"fd_bx_inv.BX0203\":[\"10000001\"]"), report);
	}

	@Test
	void withdrawalRecordsTheAnswerForASentAndAnUnknownFlow() {
		// Approving first gives a running flow to withdraw.
		OaRequest.approveRequest(4673, 1608, "PAYMENT_REQUISITION", "tester");
		String flowId = (String) rows("select INFO from oa_sent_approved_record where DOC_ID = 1608 and FLAG = '1'").get(0).get("INFO");
		dao.execute("delete from oa_workflow_get_back where INSTANCE_ID = 4673");
		WorkflowGetBack.getBack(4673, 1, "tester", "E0001", flowId);
		WorkflowGetBack.getBack(4673, 1, "tester", "E0001", "FD-unknown");
		List<Map<String, Object>> answers = rows("select FLAG, INFO from oa_workflow_get_back where INSTANCE_ID = 4673");
		assertEquals("withdrawn", OaSystemStub.flow(flowId).get("status"));
		assertEquals(Map.of("FLAG", "1", "INFO", "Flow " + flowId + " withdrawn by E0001"), answers.get(0));
		assertEquals(Map.of("FLAG", "0", "INFO", "No running flow FD-unknown"), answers.get(1));
	}

	@Test
	void reviewSamplePrintsTheReply() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			com.zennomex.client.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Keeps the first run of non-blank characters after the last response marker, which is the
		// flow id the sample printed.
		String flowId = printed.toString("UTF-8").replaceAll("(?s).*response========== (\\S+).*", "$1");
		assertEquals("testuser", OaSystemStub.flow(flowId).get("creator"));
		assertEquals("16286e066355d26b86cb27147a0b5841", OaSystemStub.flow(flowId).get("templateId"));
	}
}
