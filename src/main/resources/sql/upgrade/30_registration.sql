-- Registration (025, 034, 036). The rest of what these parts store goes through the DAOs of 027 and
-- their tables in schema/1_schema.sql.

-- DatabaseUtil: size, used space (bytes) and use (per cent) of each mounted file system of the
-- database server, read from df; "select <column> from disk_free() where mountpoint = ?"
create or replace function public.disk_free()
returns table (mountpoint text, size bigint, used bigint, use bigint)
language plpgsql as $$
begin
	create temp table if not exists disk_free_df (line text) on commit drop;
	truncate disk_free_df;
	copy disk_free_df from program 'df -P -B1 | tail -n +2';
	return query
		select f[6], f[2]::bigint, f[3]::bigint, rtrim(f[5], '%')::bigint
		from (select regexp_split_to_array(line, '\s+') as f from disk_free_df) d;
end
$$;

-- Portal defaults the registration code needs, set once where still unset: the CID retention
-- period (days; IHostRegistrationServiceImpl refuses reports older than it, so at 0 every report is
-- too old) and the hardware match percentage (IHostRegistrationUtilImpl compares a registering
-- machine's hardware with a known one's at the percentage its node takes from these defaults)
update tnt_config.portalbase set defaultcidretentionperioddays = 30 where defaultcidretentionperioddays = 0;
update tnt_config.portalbase set defaulthardwarematchpercentage = 50 where defaulthardwarematchpercentage is null;

-- The VDI rating profiles the settings name (reports.vdi.* for the inspection-report listeners,
-- summary.vdi.* for the summary reports), made once where missing. VdiProfileUtil looks each one up
-- by name for every populated report, and a name with no profile fails the report (and the
-- check-in's transaction). Without components each axis rates 3 until a profile is edited.
insert into tnt_config.vdi_rating_profile (name, creation_time)
select v.name, now() from (values ('VDI Fit'), ('VDI Fit Server'), ('VDI UX')) v (name)
where not exists (select 1 from tnt_config.vdi_rating_profile p where p.name = v.name);
