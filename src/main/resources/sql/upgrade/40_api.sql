-- Public API service (032) and scheduler (033): rows the API code takes for granted.
-- Idempotent: each row is added only when missing (this file runs again whenever its text changes).

-- protocols by IANA number: ApiObjectConverter.getProtocolIdByName -> ProtocolDao.getById
insert into tnt_config.protocol (id, name, description, layer, enabledbydefault, system_object, creation_time, update_time)
select v.id, v.name, v.name, 4, true, true, now(), now()
from (values (1, 'ICMP'), (6, 'TCP'), (17, 'UDP')) as v(id, name)
where not exists (select 1 from tnt_config.protocol p where p.id = v.id);

-- user roles: ApiObjectConverter.convertFromRoleToId -> RoleDao.getById
insert into tnt_config.role (id, name, system_object, creation_time, update_time)
select v.id, v.name, true, now(), now()
from (values (100, 'User'), (160, 'Report Administrator'), (200, 'Policy Administrator'), (600, 'Portal Administrator')) as v(id, name)
where not exists (select 1 from tnt_config.role r where r.id = v.id);

-- the default station group (trusted network 1) of machine groups and policies without one
insert into tnt_config.trustednetwork (id, name, description, system_object, creation_time, update_time)
select 1, 'Default', 'Default station group', true, now(), now()
where not exists (select 1 from tnt_config.trustednetwork t where t.id = 1);

-- the manual domain: the one system-object domain, of users and groups added without a domain
insert into tnt_config.domain (name, system_object, creation_time, update_time)
select 'Manual', true, now(), now()
where not exists (select 1 from tnt_config.domain d where d.system_object);

-- the "Any" network (policy source/destination left out) and the "Any" user (user left out)
insert into tnt_config.policynode (name, type, system_object, creation_time, update_time)
select 'Any', 4, true, now(), now()
where not exists (select 1 from tnt_config.policynode n join tnt_config.network w on w.id = n.id where n.system_object and n.name = 'Any');
insert into tnt_config.network (id, description)
select n.id, 'Any network' from tnt_config.policynode n
where n.system_object and n.name = 'Any' and n.type = 4 and not exists (select 1 from tnt_config.network w where w.id = n.id);

insert into tnt_config.policyidentity (name, domainid, system_object, creation_time, update_time)
select 'Any', (select min(d.id) from tnt_config.domain d where d.system_object), true, now(), now()
where not exists (select 1 from tnt_config.policyidentity i join tnt_config.identity u on u.id = i.id where i.system_object and i.name = 'Any');
insert into tnt_config.identity (id)
select i.id from tnt_config.policyidentity i
where i.system_object and i.name = 'Any' and not exists (select 1 from tnt_config.identity u where u.id = i.id);

-- the "Any" applications (policy application left out)
insert into tnt_config.application (name, protocolid, system_object, creation_time, update_time)
select v.name, v.protocolid, true, now(), now()
from (values ('Any TCP', 6), ('Any UDP', 17), ('Any ICMP', 1)) as v(name, protocolid)
where not exists (select 1 from tnt_config.application a where a.system_object and a.name = v.name);

-- explicit ids above: move the sequences past them
select setval('tnt_config.protocol_id_seq', greatest((select max(id) from tnt_config.protocol), 1));
select setval('tnt_config.role_id_seq', greatest((select max(id) from tnt_config.role), 1));
select setval('tnt_config.trustednetwork_id_seq', greatest((select max(id) from tnt_config.trustednetwork), 1));

-- QuartzCalculateVdiProfileThresholdJob reads the summary reports with all their statistics
-- (JdbcSummaryReportDaoImpl.getLatest): the statistics tables beside tnt_audit.summaryreports, with
-- the report key and the columns those reads select and order by
create table if not exists tnt_audit.summaryreport_process_stats (node_id integer, start_date timestamp, end_date timestamp, cpu_total_user float8, cpu_total_sys float8);
create table if not exists tnt_audit.summaryreport_partition_stats (node_id integer, start_date timestamp, end_date timestamp, read_peak float8, write_peak float8);
create table if not exists tnt_audit.summaryreport_disk_stats (node_id integer, start_date timestamp, end_date timestamp, read_peak float8, write_peak float8);
create table if not exists tnt_audit.summaryreport_login_stats (node_id integer, start_date timestamp, end_date timestamp, login_time timestamp);
create table if not exists tnt_audit.summaryreport_network_stats (node_id integer, start_date timestamp, end_date timestamp, name text, speed float8, bw_percent float8,
  send_total float8, send_avg float8, send_rate float8, send_peak float8, send_min float8, send_trend text, send_trend_ary float8[], send_trend_ary_raw float8[],
  receive_total float8, receive_avg float8, receive_rate float8, receive_peak float8, receive_min float8, receive_trend text, receive_trend_ary float8[], receive_trend_ary_raw float8[],
  addresses inet[]);
create table if not exists tnt_audit.summaryreport_ping_stats (node_id integer, start_date timestamp, end_date timestamp, avg float8);
create table if not exists tnt_audit.summaryreport_userfolder_stats (node_id integer, start_date timestamp, end_date timestamp, size float8);
create table if not exists tnt_audit.summaryreport_gpu_stats (node_id integer, start_date timestamp, end_date timestamp);
