/*
 * Checks two HandDao behaviours against the database. execute reports a procedure's failure
 * through executeSuccess instead of throwing, and query_list2json_list escapes quotes inside
 * values.
 */
package com.zennomex.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zennomex.util.JsonUtil;

class HandDaoTest {

	@Test
	void executeRunsAProcedureAndReportsFailure() {
		HandDao dao = new HandDao();
		dao.execute("delete from oa_workflow_get_back where INFO = 'handdao'");
		// The count below expects this procedure to insert one row with INFO 'handdao'.
		dao.execute("call cjzq_oa_wfl_pkg.workflow_get_back_update(1, 2, '1', 'handdao')");
		assertTrue(dao.executeSuccess);
		assertEquals(1, dao.get_totalRows("select * from oa_workflow_get_back where INFO = 'handdao'"));

		dao.execute("call no_such_pkg.no_such_procedure()");
		assertFalse(dao.executeSuccess);
	}

	@Test
	void rowValuesWithQuotesStayValidJson() {
		String row = new HandDao().query_list2json_list("select 'Taxi \"airport\"' as NOTE from dual", "").get(0);
		// Wrapping the one row in brackets makes a JSON array for unpack.
		assertEquals("Taxi \"airport\"", new JsonUtil().unpack("[" + row + "]").get(0).get("NOTE"));
	}
}
