-- Stand-in schema for the Oracle database (MariaDB in sql_mode=ORACLE), loaded by stubs/db.sh.
DROP DATABASE IF EXISTS expense;
CREATE DATABASE expense;
CREATE USER IF NOT EXISTS 'expense'@'%' IDENTIFIED BY 'expense';
CREATE USER IF NOT EXISTS 'expense'@'localhost' IDENTIFIED BY 'expense';
GRANT ALL ON expense.* TO 'expense'@'%';
GRANT ALL ON expense.* TO 'expense'@'localhost';
USE expense;

-- Invoices of an expense-report session, read by xml/db/invoice_update.xml, invoice_reverse.xml
-- and invoice_rollout.xml.
CREATE TABLE exp_report_invoice (
  SESSION_ID NUMBER, EXP_REPORT_HEADER_ID NUMBER, EXP_REPORT_NUMBER VARCHAR2(30), EXP_REPORT_LINE_ID NUMBER,
  INVOICECODE VARCHAR2(20), INVOICENUMBER VARCHAR2(20), POSTDATE DATE, ACCTIPTOUT NUMBER(12,2));
INSERT INTO exp_report_invoice VALUES (826, 3101, 'EXP2026120001', 31011, '044031900111', '10000001', DATE '2026-12-01', 13.00);
INSERT INTO exp_report_invoice VALUES (826, 3101, 'EXP2026120001', 31012, '044031900111', '10000002', DATE '2026-12-01', 6.00);
INSERT INTO exp_report_invoice VALUES (5906, 3102, 'EXP2026120002', 31021, '044031900222', '20000001', DATE '2026-12-02', 26.00);
INSERT INTO exp_report_invoice VALUES (5906, 3102, 'EXP2026120002', 31022, '044031900222', '20000002', DATE '2026-12-02', 3.00);

-- Approval forms sent to OA, one row a form, read by xml/db/<doc type>.xml; their detail lists.
CREATE TABLE oa_doc_form (
  INSTANCE_ID NUMBER, DOC_ID NUMBER, DOC_TYPE VARCHAR2(30), FORM_NO NUMBER, DOC_NUMBER VARCHAR2(30),
  TEMPLATEID VARCHAR2(40), DOCLISTID1 VARCHAR2(40), DOCLISTID2 VARCHAR2(40), DOCLISTID3 VARCHAR2(40),
  DESCRIPTION VARCHAR2(200), AMOUNT NUMBER(12,2));
CREATE TABLE oa_doc_form_line (DOC_ID NUMBER, FORM_NO NUMBER, LIST_NO NUMBER, ITEM VARCHAR2(100));
INSERT INTO oa_doc_form VALUES (4673, 1608, 'PAYMENT_REQUISITION', 1, 'JK2026120001', 'tpl-jk', 'fd_jk_list', NULL, NULL, 'Travel advance', 3000);
INSERT INTO oa_doc_form VALUES (4673, 1608, 'PAYMENT_REQUISITION', 2, 'JK2026120001', 'tpl-jk', 'fd_jk_list', NULL, NULL, 'Meeting advance', 500);
INSERT INTO oa_doc_form VALUES (4601, 1501, 'EXP_REPORT', 1, 'BX2026120001', 'tpl-bx', 'fd_bx_list', 'fd_bx_pay', 'fd_bx_inv', 'Business trip', 1280.5);
INSERT INTO oa_doc_form VALUES (4602, 1502, 'EXP_REQUISITION', 1, 'SQ2026120001', 'tpl-sq', 'fd_sq_list', 'fd_sq_bgt', NULL, 'Training', 2000);
INSERT INTO oa_doc_form VALUES (4603, 1503, 'ACP_REQUISITION', 1, 'FK2026120001', 'tpl-fk', 'fd_fk_list', NULL, NULL, 'Supplier payment', 8800);
INSERT INTO oa_doc_form VALUES (4604, 1504, 'INC_GATHER', 1, 'SK2026120001', 'tpl-sk', 'fd_sk_list', NULL, NULL, 'Customer receipt', 4200);
INSERT INTO oa_doc_form VALUES (4605, 1505, 'BGT_JOURNAL', 1, 'BGT2026120001', 'tpl-bgt', 'fd_bgt_list', NULL, NULL, 'Budget transfer', 10000);
INSERT INTO oa_doc_form_line VALUES (1608, 1, 1, 'Flight');
INSERT INTO oa_doc_form_line VALUES (1608, 1, 1, 'Hotel');
INSERT INTO oa_doc_form_line VALUES (1608, 2, 1, 'Venue');
INSERT INTO oa_doc_form_line VALUES (1501, 1, 1, 'Train');
INSERT INTO oa_doc_form_line VALUES (1501, 1, 2, 'Bank transfer');
INSERT INTO oa_doc_form_line VALUES (1501, 1, 3, '10000001');
INSERT INTO oa_doc_form_line VALUES (1502, 1, 1, 'Course fee');
INSERT INTO oa_doc_form_line VALUES (1502, 1, 2, 'Training budget');
INSERT INTO oa_doc_form_line VALUES (1503, 1, 1, 'Office chairs');
INSERT INTO oa_doc_form_line VALUES (1504, 1, 1, 'Consulting fee');
INSERT INTO oa_doc_form_line VALUES (1505, 1, 1, 'Marketing to Travel');

-- What the procedures are given.
CREATE TABLE exp_report_invoice_auth (
  DOC_ID NUMBER, USER_ID NUMBER, INVOICE_CODE VARCHAR2(20), INVOICE_NUMBER VARCHAR2(20), STATE VARCHAR2(10),
  TOTAL_AMOUNT VARCHAR2(20), TOTAL_TAX VARCHAR2(20), CODE VARCHAR2(10), MESSAGE VARCHAR2(200));
CREATE TABLE exp_report_invoice_log (
  SESSION_ID NUMBER, USER_ID NUMBER, ACTION VARCHAR2(10), STATUS NUMBER, CODE VARCHAR2(10), MESSAGE VARCHAR2(200));
CREATE TABLE oa_sent_approved_record (
  INSTANCE_ID NUMBER, DOC_ID NUMBER, DOC_TYPE VARCHAR2(30), DOC_NUM VARCHAR2(30), FLAG VARCHAR2(1), INFO VARCHAR2(200));
CREATE TABLE oa_workflow_get_back (INSTANCE_ID NUMBER, USER_ID NUMBER, FLAG VARCHAR2(1), INFO VARCHAR2(200));

DELIMITER //
CREATE PACKAGE cjzq_invoice_auth_pkg AS
  PROCEDURE exp_report_invoice_auth(p_doc_id NUMBER, p_user_id NUMBER, p_invoice_code VARCHAR2, p_invoice_number VARCHAR2,
    p_state VARCHAR2, p_total_amount VARCHAR2, p_total_tax VARCHAR2, p_code VARCHAR2, p_message VARCHAR2, p_error OUT VARCHAR2);
  PROCEDURE exp_report_invoice_update(p_session_id NUMBER, p_user_id NUMBER, p_status NUMBER, p_code VARCHAR2,
    p_message VARCHAR2, p_error OUT VARCHAR2);
  PROCEDURE exp_report_rollout_update(p_session_id NUMBER, p_user_id NUMBER, p_status NUMBER, p_code VARCHAR2,
    p_message VARCHAR2, p_error OUT VARCHAR2);
END;
//
CREATE PACKAGE BODY cjzq_invoice_auth_pkg AS
  PROCEDURE exp_report_invoice_auth(p_doc_id NUMBER, p_user_id NUMBER, p_invoice_code VARCHAR2, p_invoice_number VARCHAR2,
    p_state VARCHAR2, p_total_amount VARCHAR2, p_total_tax VARCHAR2, p_code VARCHAR2, p_message VARCHAR2, p_error OUT VARCHAR2) AS
  BEGIN
    INSERT INTO exp_report_invoice_auth VALUES (p_doc_id, p_user_id, p_invoice_code, p_invoice_number, p_state,
      p_total_amount, p_total_tax, p_code, p_message);
    p_error := 'success';
  EXCEPTION WHEN OTHERS THEN p_error := SQLERRM;
  END;
  PROCEDURE exp_report_invoice_update(p_session_id NUMBER, p_user_id NUMBER, p_status NUMBER, p_code VARCHAR2,
    p_message VARCHAR2, p_error OUT VARCHAR2) AS
  BEGIN
    INSERT INTO exp_report_invoice_log VALUES (p_session_id, p_user_id, 'POST', p_status, p_code, p_message);
    p_error := 'success';
  EXCEPTION WHEN OTHERS THEN p_error := SQLERRM;
  END;
  PROCEDURE exp_report_rollout_update(p_session_id NUMBER, p_user_id NUMBER, p_status NUMBER, p_code VARCHAR2,
    p_message VARCHAR2, p_error OUT VARCHAR2) AS
  BEGIN
    INSERT INTO exp_report_invoice_log VALUES (p_session_id, p_user_id, 'ROLLOUT', p_status, p_code, p_message);
    p_error := 'success';
  EXCEPTION WHEN OTHERS THEN p_error := SQLERRM;
  END;
END;
//
CREATE PACKAGE cjzq_oa_wfl_pkg AS
  PROCEDURE update_oa_sent_approved_record(p_instance_id NUMBER, p_doc_id NUMBER, p_doc_type VARCHAR2,
    p_doc_num VARCHAR2, p_flag VARCHAR2, p_info VARCHAR2);
  PROCEDURE workflow_get_back_update(p_instance_id NUMBER, p_user_id NUMBER, p_flag VARCHAR2, p_info VARCHAR2);
END;
//
CREATE PACKAGE BODY cjzq_oa_wfl_pkg AS
  PROCEDURE update_oa_sent_approved_record(p_instance_id NUMBER, p_doc_id NUMBER, p_doc_type VARCHAR2,
    p_doc_num VARCHAR2, p_flag VARCHAR2, p_info VARCHAR2) AS
  BEGIN
    INSERT INTO oa_sent_approved_record VALUES (p_instance_id, p_doc_id, p_doc_type, p_doc_num, p_flag, p_info);
  END;
  PROCEDURE workflow_get_back_update(p_instance_id NUMBER, p_user_id NUMBER, p_flag VARCHAR2, p_info VARCHAR2) AS
  BEGIN
    INSERT INTO oa_workflow_get_back VALUES (p_instance_id, p_user_id, p_flag, p_info);
  END;
END;
//
DELIMITER ;
