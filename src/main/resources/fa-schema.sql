create table t_fa_card_real_lk (fpkid bigint primary key, fid bigint, fseq int, fsbillid bigint, fstableid bigint, fsid bigint, fassetqty_old decimal(23, 10), fassetqty decimal(23, 10));
create table t_botp_billtracker (fid bigint primary key, fstableid bigint, fsbillid bigint, fsentryid bigint, fttableid bigint, ftbillid bigint, fcreatetime timestamp);
