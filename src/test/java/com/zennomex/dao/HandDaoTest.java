package com.zennomex.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HandDaoTest {

	@Test
	void executeRunsAProcedureAndReportsFailure() {
		HandDao dao = new HandDao();
		dao.execute("delete from oa_workflow_get_back where INFO = 'handdao'");
		dao.execute("call cjzq_oa_wfl_pkg.workflow_get_back_update(1, 2, '1', 'handdao')");
		assertTrue(dao.executeSuccess);
		assertEquals(1, dao.get_totalRows("select * from oa_workflow_get_back where INFO = 'handdao'"));

		dao.execute("call no_such_pkg.no_such_procedure()");
		assertFalse(dao.executeSuccess);
	}
}
