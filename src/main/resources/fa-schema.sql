create table t_fa_card_real_lk (fpkid bigint primary key, fid bigint, fseq int, fsbillid bigint, fstableid bigint, fsid bigint, fassetqty_old decimal(23, 10), fassetqty decimal(23, 10));
create table t_botp_billtracker (fid bigint primary key, fstableid bigint, fsbillid bigint, fsentryid bigint, fttableid bigint, ftbillid bigint, fcreatetime timestamp);
create table t_fa_disdepre_task (fentryid bigint primary key, fid bigint, fentrystatus varchar(1));
create table t_fa_function_mutex (ffunction varchar(50), fbookid bigint);
create table t_fa_card_bizctr (fmasterid bigint, fsourceid bigint, fsourceentity varchar(80));
create table t_fa_sysparam (fkey varchar(80), forgid bigint, fvalue varchar(80));
create table t_ai_daptracker (fbilltype varchar(80), fsourcebillid bigint, fvoucherid bigint);
create table t_fa_operation_log (forgname varchar(80), fdepreusename varchar(80), fbookname varchar(80), fperiodname varchar(80), fcount int, fentity varchar(80), fparams varchar(500), foptype varchar(30), fstatus varchar(30), fmessage varchar(500), fcreatetime timestamp);
create table t_fa_card_fin_tc (fid bigint, ftid bigint);
