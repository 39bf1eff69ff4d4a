-- Tables that the programs read and write, in their plainest working form.
-- The web front end and the SAP data loaders fill the source tables; tables that the code
-- creates at run time (per system/client result tables) are not here.
-- sod_legacy_violation_<system>_<client>, sod_preventive_check_violation_<system>_<client>,
-- um_usage_<system>_<client> and um_usage_fiori_<system>_<client> are filled per system by the
-- loaders and must exist before the jobs that read them run.

-- cn: tasks, mail, settings, temp tables
CREATE TABLE IF NOT EXISTS queue_task (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`class` VARCHAR(10) NOT NULL DEFAULT 'nc',
	`type` INT NOT NULL,
	`user` VARCHAR(12),
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	params TEXT,
	attributes TEXT,
	`status` TINYINT NOT NULL DEFAULT 0,
	created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	`start` DATETIME NULL,
	`end` DATETIME NULL
);
CREATE TABLE IF NOT EXISTS queue_email (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`from` VARCHAR(255),
	`to` TEXT,
	cc TEXT,
	bcc TEXT,
	subject VARCHAR(255),
	message TEXT,
	`timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS settings_sod (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	workflow_notifications_email VARCHAR(255),
	workflow_notifications_language CHAR(2),
	PRIMARY KEY (`system`, `client`)
);
CREATE TABLE IF NOT EXISTS temp_mgr (
	guiid VARCHAR(64) NOT NULL,
	`table` VARCHAR(64) NOT NULL,
	`timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS temp_field (
	guiid VARCHAR(64) NOT NULL,
	field VARCHAR(10),
	`text` VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS temp_object_class (
	guiid VARCHAR(64) NOT NULL,
	`class` VARCHAR(10),
	`text` VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS temp_object (
	guiid VARCHAR(64) NOT NULL,
	`object` VARCHAR(10),
	`text` VARCHAR(255),
	`class` VARCHAR(10),
	field1 VARCHAR(10), field2 VARCHAR(10), field3 VARCHAR(10), field4 VARCHAR(10), field5 VARCHAR(10),
	field6 VARCHAR(10), field7 VARCHAR(10), field8 VARCHAR(10), field9 VARCHAR(10), field10 VARCHAR(10)
);

-- ac: risks and the analysis engine
CREATE TABLE IF NOT EXISTS sod_rule (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	rule_type VARCHAR(10) NOT NULL,
	group_id INT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	description TEXT,
	mitigation TEXT,
	risk_level VARCHAR(20),
	warning_id INT NOT NULL DEFAULT 0,
	text_response_id INT NOT NULL DEFAULT 0,
	approver_id INT NOT NULL DEFAULT 0,
	origin VARCHAR(20),
	`status` VARCHAR(20) NOT NULL DEFAULT 'Active'
);
-- id 0 is the global group that every risk without a group belongs to.
CREATE TABLE IF NOT EXISTS sod_group (
	id INT PRIMARY KEY,
	name VARCHAR(255),
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	rule_type VARCHAR(10)
);
INSERT IGNORE INTO sod_group (id, name) VALUES (0, 'Global');
CREATE TABLE IF NOT EXISTS sod_risk_approver (
	risk_id INT NOT NULL,
	approver_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_approvers (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`user` VARCHAR(12),
	approver VARCHAR(255),
	email VARCHAR(255),
	substitute VARCHAR(12),
	`system` VARCHAR(10),
	`client` VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS sod_crit_role (
	rule_id INT NOT NULL,
	role_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_crit_tcode (
	rule_id INT NOT NULL,
	tcode_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_sod_role2 (
	rule_id INT NOT NULL,
	role_id INT NOT NULL,
	side CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_sod_func_func (
	risk_id INT NOT NULL,
	sod_func_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_functionalities (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	description TEXT
);
CREATE TABLE IF NOT EXISTS sod_activities (
	id INT AUTO_INCREMENT PRIMARY KEY,
	func_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_activity_fieldvalues (
	act_id INT NOT NULL,
	object_id INT NOT NULL,
	field_number INT NOT NULL,
	val_low VARCHAR(40),
	val_high VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS sod_auth_object (
	id INT AUTO_INCREMENT PRIMARY KEY,
	deleted TINYINT NOT NULL DEFAULT 0,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	class_id INT,
	`object` VARCHAR(10),
	`text` VARCHAR(255),
	field1_id INT NULL, field2_id INT NULL, field3_id INT NULL, field4_id INT NULL, field5_id INT NULL,
	field6_id INT NULL, field7_id INT NULL, field8_id INT NULL, field9_id INT NULL, field10_id INT NULL,
	UNIQUE KEY (`system`, `client`, `object`)
);
CREATE TABLE IF NOT EXISTS sod_auth_field (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	field VARCHAR(10),
	`text` VARCHAR(255),
	deleted TINYINT NOT NULL DEFAULT 0,
	UNIQUE KEY (`system`, `client`, field)
);
CREATE TABLE IF NOT EXISTS sod_auth_class (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	`class` VARCHAR(10),
	`text` VARCHAR(255) NULL,
	deleted TINYINT NOT NULL DEFAULT 0,
	UNIQUE KEY (`system`, `client`, `class`)
);
CREATE TABLE IF NOT EXISTS queued_reports (
	id INT AUTO_INCREMENT PRIMARY KEY,
	report_id INT NOT NULL,
	`user` VARCHAR(12),
	`system` VARCHAR(10),
	`client` VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS org_lvl (
	id INT AUTO_INCREMENT PRIMARY KEY,
	varbl VARCHAR(30),
	low VARCHAR(40),
	high VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS um_role_org_lvl (
	role_id INT NOT NULL,
	org_lvl_id INT NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	um_delete TINYINT NOT NULL DEFAULT 0
);

-- ac: reports
CREATE TABLE IF NOT EXISTS sod_log (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	`user` VARCHAR(12),
	log_type VARCHAR(20),
	rule_id INT,
	log TEXT,
	replaced_id INT,
	regarding_id INT,
	action VARCHAR(16),
	`system` VARCHAR(10),
	`client` VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS sod_func_group (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sod_text_responses (
	id INT AUTO_INCREMENT PRIMARY KEY,
	text_response TEXT
);
CREATE TABLE IF NOT EXISTS sod_approved_user (
	risk_id INT NOT NULL,
	username VARCHAR(12),
	`system` VARCHAR(10),
	`client` VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS sod_preventive_check (
	handle VARCHAR(64) NOT NULL,
	`timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	username VARCHAR(12),
	analysis_complete TINYINT NOT NULL DEFAULT 0,
	action VARCHAR(20),
	action_ts DATETIME NULL,
	assignments_json TEXT
);
CREATE TABLE IF NOT EXISTS sod_workflow (
	id INT AUTO_INCREMENT PRIMARY KEY,
	handle VARCHAR(64) NOT NULL,
	violation_id INT NOT NULL DEFAULT 0,
	created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	admin VARCHAR(12),
	`status` VARCHAR(20),
	approval_details TEXT,
	`system` VARCHAR(10),
	`client` VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS sod_workflow_approval (
	handle VARCHAR(64) NOT NULL,
	`user` VARCHAR(12),
	comment TEXT
);

-- ac: dashboard
CREATE TABLE IF NOT EXISTS sod_warning_types (
	id INT PRIMARY KEY,
	`type` VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS calendar (
	`date` DATE PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS settings_sod_nightlyjob (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	user_report_settings TEXT NULL,
	role_report_settings TEXT NULL,
	PRIMARY KEY (`system`, `client`)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_document_language (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	language_code CHAR(2) NOT NULL
);
CREATE TABLE IF NOT EXISTS sod_dashboard_approved_mitigated (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	approved_mitigated INT, approved_non_mitigated INT, non_approved_mitigated INT, non_approved_non_mitigated INT,
	UNIQUE KEY (`date`, `system`, `client`)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_reactioncount (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	warning_type_id INT NOT NULL,
	`count` INT,
	UNIQUE KEY (`system`, `client`, warning_type_id)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_rulecount (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	rule_type VARCHAR(10) NOT NULL,
	group_id INT NOT NULL,
	`count` INT,
	UNIQUE KEY (`date`, `system`, `client`, rule_type, group_id)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_topfiverisks (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	risk0 INT, risk1 INT, risk2 INT, risk3 INT, risk4 INT, risk5 INT, risk6 INT, risk7 INT, risk8 INT, risk9 INT,
	risk10 INT, risk11 INT, risk12 INT, risk13 INT, risk14 INT, risk15 INT, risk16 INT, risk17 INT, risk18 INT, risk19 INT,
	count0 INT, count1 INT, count2 INT, count3 INT, count4 INT, count5 INT, count6 INT, count7 INT, count8 INT, count9 INT,
	count10 INT, count11 INT, count12 INT, count13 INT, count14 INT, count15 INT, count16 INT, count17 INT, count18 INT, count19 INT,
	UNIQUE KEY (`date`, `system`, `client`)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_groupcount (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	rule_type VARCHAR(10) NOT NULL,
	group_id INT NOT NULL,
	`count` INT,
	UNIQUE KEY (`date`, `system`, `client`, rule_type, group_id)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_groupcount_users LIKE sod_dashboard_groupcount;
CREATE TABLE IF NOT EXISTS sod_dashboard_groupcount_users_weighted LIKE sod_dashboard_groupcount;
CREATE TABLE IF NOT EXISTS sod_dashboard_groupcount_roles LIKE sod_dashboard_groupcount;
CREATE TABLE IF NOT EXISTS sod_dashboard_toptwentyusers (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	user0 VARCHAR(12), user1 VARCHAR(12), user2 VARCHAR(12), user3 VARCHAR(12), user4 VARCHAR(12),
	user5 VARCHAR(12), user6 VARCHAR(12), user7 VARCHAR(12), user8 VARCHAR(12), user9 VARCHAR(12),
	user10 VARCHAR(12), user11 VARCHAR(12), user12 VARCHAR(12), user13 VARCHAR(12), user14 VARCHAR(12),
	user15 VARCHAR(12), user16 VARCHAR(12), user17 VARCHAR(12), user18 VARCHAR(12), user19 VARCHAR(12),
	count0 INT, count1 INT, count2 INT, count3 INT, count4 INT, count5 INT, count6 INT, count7 INT, count8 INT, count9 INT,
	count10 INT, count11 INT, count12 INT, count13 INT, count14 INT, count15 INT, count16 INT, count17 INT, count18 INT, count19 INT,
	UNIQUE KEY (`date`, `system`, `client`)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_usercount (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	total_users_in_system INT, total_user_in_violation INT, crit_role INT, sod_role2 INT, crit_tcode INT, sod_func INT,
	UNIQUE KEY (`date`, `system`, `client`)
);
CREATE TABLE IF NOT EXISTS sod_dashboard_rolecount (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	total_roles_in_system INT, total_roles_in_violation INT, crit_role INT, sod_role2 INT, crit_tcode INT, sod_func INT,
	UNIQUE KEY (`date`, `system`, `client`)
);
CREATE TABLE IF NOT EXISTS sod_crit_tcode_monitor (
	user_id INT NOT NULL,
	tcode_id INT NOT NULL,
	`date` DATE,
	last_date DATE NULL,
	UNIQUE KEY (user_id, tcode_id, `date`)
);

-- um: SAP extract
CREATE TABLE IF NOT EXISTS um_user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`user` VARCHAR(12) NOT NULL,
	um_delete TINYINT NOT NULL DEFAULT 0,
	locked CHAR(1) NOT NULL DEFAULT 'U',
	valid_from DATE NOT NULL DEFAULT '0000-00-00',
	valid_to DATE NOT NULL DEFAULT '0000-00-00',
	`type` CHAR(1) NOT NULL DEFAULT 'A',
	license_type VARCHAR(10),
	first_name VARCHAR(40),
	last_name VARCHAR(40),
	mail VARCHAR(241),
	user_group VARCHAR(12),
	UNIQUE KEY (`system`, `client`, `user`)
);
CREATE TABLE IF NOT EXISTS um_user_profile (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`user` VARCHAR(12) NOT NULL,
	profile VARCHAR(12) NOT NULL
);
CREATE TABLE IF NOT EXISTS um_role (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	role VARCHAR(30) NOT NULL,
	`type` CHAR(1) NOT NULL DEFAULT 'S',
	description VARCHAR(255),
	license_category_id INT NULL,
	parent_role VARCHAR(30) NULL,
	dash_ignore_tcodes TINYINT NOT NULL DEFAULT 0,
	um_delete TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS um_user_role (
	user_id INT NOT NULL,
	role_id INT NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	direct TINYINT NOT NULL DEFAULT 1,
	um_delete TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS um_role_auth (
	role_id INT NOT NULL,
	`object` VARCHAR(10) NOT NULL,
	field VARCHAR(10) NOT NULL,
	low VARCHAR(40) NOT NULL DEFAULT '',
	high VARCHAR(40) NOT NULL DEFAULT '',
	um_delete TINYINT NOT NULL DEFAULT 0,
	transferred TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS um_role_comp (
	composite INT NOT NULL,
	single INT NOT NULL,
	um_delete TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS um_role_tcode (
	role_id INT NOT NULL,
	tcode_id INT NOT NULL,
	delete_flag TINYINT NOT NULL DEFAULT 0,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	um_delete TINYINT NULL,
	UNIQUE KEY (role_id, tcode_id)
);
CREATE TABLE IF NOT EXISTS um_tcode (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	tcode VARCHAR(20) NOT NULL,
	description VARCHAR(255),
	nonexistent CHAR(1) NOT NULL DEFAULT '',
	um_delete TINYINT NOT NULL DEFAULT 0,
	UNIQUE KEY (`system`, `client`, tcode)
);
CREATE TABLE IF NOT EXISTS um_info (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`timestamp` DATETIME NOT NULL
);
CREATE TABLE IF NOT EXISTS um_service (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	service VARCHAR(40) NOT NULL
);
CREATE TABLE IF NOT EXISTS um_start (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`start` VARCHAR(40) NOT NULL
);
CREATE TABLE IF NOT EXISTS um_license_text (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`type` VARCHAR(10) NOT NULL,
	`text` VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS license_category (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	category VARCHAR(255),
	cost INT NOT NULL DEFAULT 0,
	dash_incl TINYINT NOT NULL DEFAULT 1,
	dash_abbr VARCHAR(20),
	license_map_su01 VARCHAR(10),
	license_category_consolidated_id INT
);
CREATE TABLE IF NOT EXISTS um_role_journal (
	role_id INT PRIMARY KEY,
	usage_users INT,
	usage_tcodes INT,
	last_used DATE
);
CREATE TABLE IF NOT EXISTS prd_trace_view_hits (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`date` DATE,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	`user` VARCHAR(12),
	tcode VARCHAR(40),
	tasktype VARCHAR(20),
	hits INT,
	dynpro INT
);
CREATE TABLE IF NOT EXISTS um_dash_settings_high_usage (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	retention INT,
	minimum_threshold INT,
	minimum_dynpro INT,
	default_threshold INT,
	default_dynpro INT,
	default_days INT,
	default_userfilter VARCHAR(255),
	notifications_interval INT,
	notifications_send TINYINT,
	notifications_regardless TINYINT,
	notifications_sender VARCHAR(255),
	notifications_emails TEXT,
	notifications_language CHAR(2),
	last_send_mail TIMESTAMP NULL DEFAULT NULL,
	PRIMARY KEY (`system`, `client`)
);

-- um: dashboard results
CREATE TABLE IF NOT EXISTS um_dash_unused_tcodes_history (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	count_allocated_tcodes INT,
	count_unused_tcodes INT,
	UNIQUE KEY (`system`, `client`, `date`)
);
CREATE TABLE IF NOT EXISTS um_dash_inactive_users_history (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	count_users INT,
	count_inactive_users INT,
	UNIQUE KEY (`system`, `client`, `date`)
);
CREATE TABLE IF NOT EXISTS um_dash_sapall (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	`type` CHAR(1) NOT NULL,
	count_new INT,
	count_all INT,
	count_total INT,
	UNIQUE KEY (`system`, `client`, `date`, `type`)
);
CREATE TABLE IF NOT EXISTS um_dash_used_roles_history (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	allocated_roles INT,
	used_roles INT,
	UNIQUE KEY (`system`, `client`, `date`)
);
CREATE TABLE IF NOT EXISTS um_dash_role_assignment_history (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	role_assignments INT,
	role_usages INT,
	UNIQUE KEY (`system`, `client`, `date`)
);
CREATE TABLE IF NOT EXISTS um_dash_user_counts (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	count_total INT, count_open INT, count_locked INT, count_outofvalidity INT,
	UNIQUE KEY (`system`, `client`, `date`)
);
CREATE TABLE IF NOT EXISTS um_dash_roles_per_license_category (
	`date` DATE NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	category_id INT NOT NULL,
	category VARCHAR(255),
	count_roles INT,
	UNIQUE KEY (`date`, `system`, `client`, category_id)
);
CREATE TABLE IF NOT EXISTS um_dash_nondialog_user_count (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	`type` CHAR(1) NOT NULL,
	valid TINYINT NOT NULL,
	`count` INT,
	UNIQUE KEY (`system`, `client`, `date`, `type`, valid)
);
CREATE TABLE IF NOT EXISTS um_dash_roles_by_type (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	count_composite INT, count_single INT, count_master INT, count_derived INT,
	UNIQUE KEY (`system`, `client`, `date`)
);
CREATE TABLE IF NOT EXISTS um_dash_license_alloc (
	user_id INT NOT NULL PRIMARY KEY,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	`user` VARCHAR(12),
	cat_s INT NULL,
	cat_r INT NULL,
	cat_u INT NULL
);
CREATE TABLE IF NOT EXISTS um_dash_license_alloc_history (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`date` DATE NOT NULL,
	alloc_type CHAR(1) NOT NULL,
	category_id INT NOT NULL,
	`count` INT,
	sum_cost INT,
	UNIQUE KEY (`system`, `client`, `date`, alloc_type, category_id)
);

-- apm: issues and test projects
CREATE TABLE IF NOT EXISTS queue_issue_notification (
	id INT AUTO_INCREMENT PRIMARY KEY,
	issue_guid VARCHAR(64) NOT NULL,
	issue_event_id BIGINT
);
CREATE TABLE IF NOT EXISTS config_issue_notification (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`from` VARCHAR(255),
	toList TEXT NOT NULL,
	active TINYINT(1) NOT NULL DEFAULT 0,
	PRIMARY KEY (`system`, `client`)
);
CREATE TABLE IF NOT EXISTS cehior_auth_header (
	unikid VARCHAR(64) PRIMARY KEY,
	serial_no VARCHAR(20),
	`class` VARCHAR(40),
	`user` VARCHAR(12),
	titel VARCHAR(255),
	fornavn VARCHAR(40),
	efternavn VARCHAR(40),
	dato CHAR(8),
	tid CHAR(6),
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	`status` VARCHAR(20),
	container VARCHAR(40),
	testcase VARCHAR(40),
	testcasestep VARCHAR(40),
	trin VARCHAR(40),
	responsible VARCHAR(40) NULL,
	extissueno VARCHAR(40),
	tcode VARCHAR(40),
	master VARCHAR(40),
	description TEXT,
	proj_name VARCHAR(40),
	source VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS cehior_auth_su53 (
	unikid VARCHAR(64) NOT NULL,
	`text` TEXT
);
CREATE TABLE IF NOT EXISTS cehior_auth_obj_value (
	unikid VARCHAR(64) NOT NULL,
	`object` VARCHAR(10),
	felt VARCHAR(10),
	value VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS cehior_auth_resp (
	responsible VARCHAR(40) PRIMARY KEY,
	email VARCHAR(255),
	description VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cehior_auth_proj_header (
	proj_name VARCHAR(40) NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	start_date DATE,
	end_date DATE
);
CREATE TABLE IF NOT EXISTS cehior_auth_proj_test_roller (
	proj_name VARCHAR(40) NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	`user` VARCHAR(12),
	rolle VARCHAR(30)
);
CREATE TABLE IF NOT EXISTS cehior_auth_proj_test_rolle_use (
	proj_name VARCHAR(40) NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	bruger VARCHAR(12),
	rolle VARCHAR(30),
	tcode VARCHAR(40),
	test_stat VARCHAR(20),
	hits INT
);
CREATE TABLE IF NOT EXISTS cehior_auth_proj_roller_tcode (
	proj_name VARCHAR(40) NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	rolle VARCHAR(30),
	tcode VARCHAR(40),
	test CHAR(1)
);
CREATE TABLE IF NOT EXISTS cehior_auth_proj_test_user (
	proj_name VARCHAR(40) NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	test_user VARCHAR(12),
	first_name VARCHAR(40),
	last_name VARCHAR(40),
	pw VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS trace_tcodes_header (
	project VARCHAR(40),
	`user` VARCHAR(12),
	tcode VARCHAR(40),
	`datetime` DATETIME
);
CREATE TABLE IF NOT EXISTS issue_event (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	issue_id VARCHAR(64) NOT NULL,
	`timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	`user` VARCHAR(12),
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	event_type INT NOT NULL
);
CREATE TABLE IF NOT EXISTS issue_comment (
	issue_event_id BIGINT NOT NULL,
	comment TEXT
);
CREATE TABLE IF NOT EXISTS issue_status (
	`status` VARCHAR(20),
	issue_event_id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS issue_responsible (
	responsible VARCHAR(40),
	issue_event_id BIGINT NOT NULL
);

-- ic: internal controls
CREATE TABLE IF NOT EXISTS ic_group (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	name VARCHAR(255),
	description TEXT
);
CREATE TABLE IF NOT EXISTS ic_system_location (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`text` VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ic_control (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`group` INT NOT NULL,
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	system_location_id INT,
	dependencies TEXT,
	criticality INT,
	days INT NOT NULL DEFAULT 0,
	gdpr_active TINYINT NOT NULL DEFAULT 0,
	approval_not_required TINYINT NOT NULL DEFAULT 0,
	send_mail TINYINT NOT NULL DEFAULT 1,
	active TINYINT NOT NULL DEFAULT 1,
	derived TINYINT NOT NULL DEFAULT 0,
	created_by VARCHAR(12),
	origin VARCHAR(20),
	name VARCHAR(255),
	reference_to_risk VARCHAR(255),
	mitigation_purpose TEXT,
	mitigation_description TEXT,
	mitigation_execution TEXT,
	mitigation_parameters TEXT,
	mitigation_documentation TEXT,
	mitigation_reaction TEXT,
	gdpr_text TEXT,
	frequency INT NOT NULL DEFAULT 0,
	start_date DATE NOT NULL,
	created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ic_control_executer (
	control_id INT NOT NULL,
	area_id INT,
	approver_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS ic_control_approver LIKE ic_control_executer;
CREATE TABLE IF NOT EXISTS ic_control_mitigator LIKE ic_control_executer;
CREATE TABLE IF NOT EXISTS ic_approvers (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`user` VARCHAR(12),
	approver VARCHAR(255),
	email VARCHAR(255) NULL,
	substitute VARCHAR(12),
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	area_id VARCHAR(11) NULL
);
CREATE TABLE IF NOT EXISTS ic_area (
	id INT AUTO_INCREMENT PRIMARY KEY,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	name VARCHAR(255),
	description TEXT
);
CREATE TABLE IF NOT EXISTS ic_control_area (
	control_id INT NOT NULL,
	area_id INT NOT NULL,
	active TINYINT NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS ic_area_extrainformation (
	control_id INT NOT NULL,
	area_id INT NOT NULL,
	system_location_id INT,
	information TEXT
);
CREATE TABLE IF NOT EXISTS ic_check (
	id INT AUTO_INCREMENT PRIMARY KEY,
	control_id INT NOT NULL,
	`system` VARCHAR(10),
	`client` VARCHAR(3),
	area_id INT,
	area_name VARCHAR(255),
	area_description TEXT,
	area_extra_information TEXT,
	created_by VARCHAR(12),
	group_name VARCHAR(255),
	group_description TEXT,
	system_location VARCHAR(255),
	dependencies TEXT,
	name VARCHAR(255),
	reference_to_risk VARCHAR(255),
	days INT,
	mitigation_purpose TEXT,
	mitigation_description TEXT,
	mitigation_execution TEXT,
	mitigation_parameters TEXT,
	mitigation_documentation TEXT,
	mitigation_reaction TEXT,
	frequency INT,
	criticality INT,
	start_date DATE,
	gdpr_active TINYINT,
	gdpr_text TEXT,
	approval_not_required TINYINT,
	send_mail TINYINT,
	active TINYINT,
	derived TINYINT,
	due_date DATE,
	`status` INT,
	mailed TINYINT,
	finding TINYINT NOT NULL DEFAULT 0,
	created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ic_check_executers (
	check_id INT NOT NULL,
	approver_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS ic_check_approvers LIKE ic_check_executers;
CREATE TABLE IF NOT EXISTS ic_check_mitigators LIKE ic_check_executers;
CREATE TABLE IF NOT EXISTS ic_settings (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	notification_language CHAR(2),
	notification_sender_mail VARCHAR(255),
	notification_overdue_frequency INT,
	notification_mail_on_response TINYINT,
	PRIMARY KEY (`system`, `client`)
);
CREATE TABLE IF NOT EXISTS ic_overdue_check (
	`system` VARCHAR(10) NOT NULL,
	`client` VARCHAR(3) NOT NULL,
	`timestamp` DATETIME,
	PRIMARY KEY (`system`, `client`)
);
