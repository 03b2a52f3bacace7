package com.zennomex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zennomex.dao.HandDao;

import stubs.InvoiceServiceStub;

class AuthInvoiceTest {

	private final HandDao dao = new HandDao();

	@BeforeAll
	static void startInvoiceService() throws Exception {
		InvoiceServiceStub.start();
	}

	private List<String> recorded(int docId) {
		return dao.query_list2json_list("select INVOICE_NUMBER, STATE, TOTAL_AMOUNT, TOTAL_TAX, CODE, MESSAGE"
				+ " from exp_report_invoice_auth where DOC_ID = " + docId, "");
	}

	@Test
	void knownInvoiceRecordsStateAndAmounts() {
		// Clearing the document's rows first keeps the expected list at one row when the test is
		// rerun.
		dao.execute("delete from exp_report_invoice_auth where DOC_ID = 9001");
		AuthInvoice.authen(9001, 15056, "044031900111", "10000001", "2026-11-28", "113.00", "100.00", "123456");
		assertEquals(List.of("{\"INVOICE_NUMBER\":\"10000001\",\"STATE\":\"0\",\"TOTAL_AMOUNT\":\"113.00\","
				+ "\"TOTAL_TAX\":\"13.00\",\"CODE\":\"200\",\"MESSAGE\":\"Success\"}"), recorded(9001));
	}

	@Test
	void unknownInvoiceRecordsTheErrorCodeAndMessage() {
		dao.execute("delete from exp_report_invoice_auth where DOC_ID = 9002");
		AuthInvoice.authen(9002, 15056, "044031900111", "99999999", "2026-11-28", "113.00", "100.00", null);
		assertEquals(List.of("{\"INVOICE_NUMBER\":\"99999999\",\"STATE\":\"\",\"TOTAL_AMOUNT\":\"0\","
				+ "\"TOTAL_TAX\":\"0\",\"CODE\":\"404\",\"MESSAGE\":\"Invoice not found\"}"), recorded(9002));
	}
}
