-- Tables of the database transaction loggers (H2; applied by INIT=RUNSCRIPT in the loggers' DbUrl).
-- MHG: the log table of GenericLogger, SolutioLogger, MediskorLogger (26 columns) and MedEdiLogger (first 22).
CREATE TABLE IF NOT EXISTS MHG (
	id VARCHAR(255), srcID VARCHAR(255), destID VARCHAR(255), trxType VARCHAR(255), trxID VARCHAR(255),
	itrxDt VARCHAR(30), otrxDt VARCHAR(30), errCode VARCHAR(255), m_member VARCHAR(255), scheme VARCHAR(255),
	s_doctor VARCHAR(255), function VARCHAR(255), clm_input CLOB, clm_output CLOB, clmTrxTime BIGINT,
	secClaimFlag VARCHAR(1), remoteSocketDetails VARCHAR(255), trxTime BIGINT, dataReadLength INT,
	dataReadTime BIGINT, dataWriteLength INT, dataWriteTime BIGINT, connectorType VARCHAR(255),
	trafficServerSocket VARCHAR(255), claimAuthNo VARCHAR(255), ctrxDt VARCHAR(30));
-- ClaimsLog: MediSwitchLogger's rows (ClaimsLogger.InsertRecord, 16 columns in this order).
CREATE TABLE IF NOT EXISTS ClaimsLog (
	tradingPart VARCHAR(255), mhgAccount VARCHAR(255), srcID VARCHAR(255), destID VARCHAR(255), trxType VARCHAR(255),
	resubmit VARCHAR(255), trxID VARCHAR(255), iTrxDt VARCHAR(30), oTrxDt VARCHAR(30), errCode VARCHAR(255),
	m_member VARCHAR(255), scheme VARCHAR(255), s_doctor VARCHAR(255), function VARCHAR(255), clm_input CLOB,
	clm_output CLOB);
