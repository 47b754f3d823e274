-- Reporting (016-018, 024, 028): the tables, views and functions the reporting SQL uses beyond the
-- base schema. Runs again whenever it changes, so every statement is idempotent.

-- custom report templates and archived report results, xz-compressed (JdbcCustomReportStorageDaoImpl)
alter table tnt_config.customreport add column if not exists template bytea;
alter table tnt_config.archivedreport add column if not exists results bytea;
-- the storage DAO reads and writes results as tnt_audit.archivedreport; the rows are those of the
-- Hibernate-mapped tnt_config.archivedreport (a simple view, so its update goes through)
create or replace view tnt_audit.archivedreport as
    select id, results from tnt_config.archivedreport;

-- connection records: report type CONNECTION_RECORDS (DatabaseStrings ReportField.*), read by
-- runReport, the report export and QuartzApplicationNodeGroupAssociationJob
create table if not exists tnt_audit.connectattempt (
    id bigserial primary key,
    packet_time timestamp not null,
    insert_time timestamp default now(),
    trustednetwork_id int4,
    gateway_id int4,
    realm_id int4,
    policyid int4,
    status int4,
    protocol int4,
    src_ip inet,
    dst_ip inet,
    src_sid int4,
    dst_sid int4,
    src_uid int4,
    src_port_icmp_type int4,
    dst_port_icmp_code int4,
    healthlevel int4,
    accepted bool,
    incomplete bool,
    inbound bool,
    has_interval_details bool,
    has_app_details bool,
    sl_status bool,
    sl_ack_status bool,
    sl_fin_status bool,
    bytes_sent numeric,
    bytes_received numeric,
    packets_sent numeric,
    packets_received numeric,
    app_response_time numeric,
    network_rtt numeric,
    base_charge real,
    charge_currency text
);
create index if not exists connectattempt_packet_time_idx on tnt_audit.connectattempt (packet_time);
-- the sids are the nodes' integer sids (compared with tnt_config.node.sid); an earlier form held text
alter table tnt_audit.connectattempt alter column src_sid type int4 using case when src_sid::text ~ '^[0-9]+$' then src_sid::text::int4 end;
alter table tnt_audit.connectattempt alter column dst_sid type int4 using case when dst_sid::text ~ '^[0-9]+$' then dst_sid::text::int4 end;

-- URL and interval details of a connection (report types URL_RECORDS, INTERVAL_RECORDS)
create table if not exists tnt_audit.connecturl (
    connection_id text not null,
    packet_time timestamp,
    host text,
    url text,
    duration_ms int8,
    end_time timestamp
);
create table if not exists tnt_audit.connectinterval (
    connection_id text not null,
    interval_time timestamp,
    sent_bytes numeric,
    received_bytes numeric,
    sent_packets int4,
    received_packets int4
);

-- host statistics: the parent table (the columns QuartzUpdateVmHostStatisticsJob writes) and its
-- daily partitions hoststats_pYYYY_MM_DD, made by QuartzCreateAuditPartitionsJob through
-- DefaultReportUtil: select partman.create_partition_time('tnt_audit.hoststats', ARRAY[?::timestamp])
create table if not exists tnt_audit.hoststats (
    vmhost_id int4,
    start_date timestamp,
    end_date timestamp,
    avg_cpu_used_percent float8,
    avg_mem_used_percent float8,
    avg_net_io_kbps float8,
    avg_disk_io_kbps float8,
    avg_disk_latency_ms float8,
    total_packets_rx int8,
    total_packets_tx int8,
    cpu_limited_percent float8,
    avg_vm_ready_time_ms float8,
    total_vm_ready_time_ms float8,
    num_vms int4,
    avg_swap_used_kb float8,
    avg_swap_used_percent float8,
    disk_read_count int8,
    disk_write_count int8,
    disk_read_iops float8,
    disk_write_iops float8,
    avg_swapin_kbs float8,
    avg_swapout_kbs float8,
    avg_mem_balloon_kb float8
);

-- the one function of the partition manager the code calls: one child table per day of the given
-- times, <parent>_pYYYY_MM_DD holding that day's end_date rows; true when it made one
create schema if not exists partman;
create or replace function partman.create_partition_time(p_parent_table text, p_partition_times timestamp[])
returns boolean as $$
declare
    v_schema text := split_part(p_parent_table, '.', 1);
    v_parent text := split_part(p_parent_table, '.', 2);
    v_time timestamp;
    v_day date;
    v_child text;
    v_created boolean := false;
begin
    foreach v_time in array p_partition_times loop
        v_day := v_time::date;
        v_child := v_parent || '_p' || to_char(v_day, 'YYYY_MM_DD');
        if not exists (select 1 from pg_tables where schemaname = v_schema and tablename = v_child) then
            execute format('create table %I.%I (check (end_date >= %L and end_date < %L)) inherits (%I.%I)',
                           v_schema, v_child, v_day, v_day + 1, v_schema, v_parent);
            v_created := true;
        end if;
    end loop;
    return v_created;
end;
$$ language plpgsql;

-- summary reports of the machines (JdbcSummaryReportDaoImpl, the SUMMARY_REPORTS report type); the
-- statistics tables beside it (summaryreport_*_stats) are not made here
create table if not exists tnt_audit.summaryreports (
  node_id integer NOT NULL, start_date timestamp NOT NULL, end_date timestamp NOT NULL,
  login_ids integer[], desktop_app_ids integer[], details hstore, rolled_up boolean DEFAULT false,
  cpu_avg_sys float8, cpu_avg_user float8, cpu_min_sys float8, cpu_min_user float8, cpu_peak_sys float8, cpu_peak_user float8,
  cpu_total_sys float8, cpu_total_user float8, cpu_trend_sys text, cpu_trend_user text,
  cpu_cswitch_avg float8, cpu_cswitch_min float8, cpu_cswitch_peak float8, cpu_cswitch_trend text,
  cpu_iowait_avg float8, cpu_iowait_min float8, cpu_iowait_peak float8, cpu_iowait_trend text,
  cpu_queue_avg float8, cpu_queue_min float8, cpu_queue_peak float8, cpu_queue_trend text,
  mem_alloc float8, mem_avg float8, mem_peak float8, mem_trend text,
  swap_alloc float8, swap_avg float8, swap_peak float8, swap_trend text,
  swap_pf_avg float8, swap_pf_min float8, swap_pf_peak float8, swap_pf_trend text,
  avg_center_nrt float8, avg_inc_nrt float8, inc_conn_count integer,
  vdi_fit_overall float8, vdi_fit_x float8, vdi_fit_y float8, vdi_ux_overall float8, vdi_ux_x float8, vdi_ux_y float8,
  PRIMARY KEY (node_id, start_date, end_date)
);

-- the address report links and mails point at (portal invite URL; the worker's manager address):
-- this server, until the administrator sets another
update tnt_config.portalbase set inviteurl = '127.0.0.1' where inviteurl is null;
