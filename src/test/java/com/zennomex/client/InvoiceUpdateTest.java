package com.zennomex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zennomex.dao.HandDao;

import stubs.InvoiceServiceStub;

class InvoiceUpdateTest {

	private final HandDao dao = new HandDao();

	@BeforeAll
	static void startInvoiceService() throws Exception {
		InvoiceServiceStub.start();
	}

	@BeforeEach
	void clearLog() {
		// Each test expects exactly one log row, so the table is emptied before every test.
		dao.execute("delete from exp_report_invoice_log");
	}

	private List<String> log() {
		return dao.query_list2json_list("select SESSION_ID, USER_ID, ACTION, STATUS, CODE, MESSAGE from exp_report_invoice_log", "");
	}

	@Test
	void postingSendsEverySessionInvoice() {
		AuthInvoice.main(new String[0]);
		for (String number : new String[] {"10000001", "10000002"}) {
			assertEquals("1", InvoiceServiceStub.invoice("044031900111", number).get("postStatus"));
			assertEquals("2026-12-01", InvoiceServiceStub.invoice("044031900111", number).get("postDate"));
		}
		assertEquals(List.of("{\"SESSION_ID\":\"826\",\"USER_ID\":\"15056\",\"ACTION\":\"POST\",\"STATUS\":\"1\","
				+ "\"CODE\":\"200\",\"MESSAGE\":\"Success\"}"), log());
	}

	@Test
	void reversalSendsEverySessionInvoice() {
		AuthInvoice.updateInvoice(826, 15056, 2);
		for (String number : new String[] {"10000001", "10000002"}) {
			assertEquals("2", InvoiceServiceStub.invoice("044031900111", number).get("postStatus"));
			assertNull(InvoiceServiceStub.invoice("044031900111", number).get("postDate"));
		}
		assertEquals(List.of("{\"SESSION_ID\":\"826\",\"USER_ID\":\"15056\",\"ACTION\":\"POST\",\"STATUS\":\"2\","
				+ "\"CODE\":\"200\",\"MESSAGE\":\"Success\"}"), log());
	}

	private int openConnections() {
		return dao.get_totalRows("select * from information_schema.PROCESSLIST where USER = 'expense'");
	}

	@Test
	void rollOutSendsEverySessionInvoice() throws InterruptedException {
		int before = openConnections();
		RollOutInvoice.main(new String[0]);
		// Each rolled-out amount equals the tax registered for that invoice: 26.00 on 226.00 and
		// 3.00 on 103.00.
		assertEquals("26.00", InvoiceServiceStub.invoice("044031900222", "20000001").get("acctIptout"));
		assertEquals("3.00", InvoiceServiceStub.invoice("044031900222", "20000002").get("acctIptout"));
		assertEquals(List.of("{\"SESSION_ID\":\"5906\",\"USER_ID\":\"1\",\"ACTION\":\"ROLLOUT\",\"STATUS\":\"-1\","
				+ "\"CODE\":\"200\",\"MESSAGE\":\"Success\"}"), log());
		// The pause gives the server time to drop connections the client closed before they are
		// counted again.
		Thread.sleep(200);
		assertEquals(before, openConnections(), "connections left open");
	}
}
