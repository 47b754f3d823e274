-- Domain import, LDAP, policy update, alerts, OPSWAT (021, 023, 029, 030, 031). Their other tables
-- are those of the 027 DAOs in schema/1_schema.sql; the rows they take for granted (roles 100 and
-- 600, the manual domain, the "Any" network and applications) are added by 40_api.sql.

-- The policy push (PolicyUpdateUtil) reads every rule's user, source, destination and application,
-- so the default logging rule of a new trusted network (named query addDefaultLoggingPolicy) names
-- the "Any" user, the "Any" network as both ends and the "Any TCP" application. Replaces the first form of this
-- function in schema/1_schema.sql (create or replace: this file runs again when it changes).
create or replace function tnt_config.add_default_logging_policy(tn_id int4) returns int4 as $$
declare
    added int4;
begin
    insert into tnt_config.policy (trustednetworkid, direction, action, identified, logging, ruleorder,
                                   userid, sourceid, destinationid, applicationid, dirtystatusid, creation_time, update_time)
    select tn_id, 0, 0, 2, 10, 1, u.id, n.id, n.id, a.id, 1, now(), now()
    from tnt_config.policyidentity u join tnt_config.identity i on i.id = u.id,
         tnt_config.policynode n join tnt_config.network w on w.id = n.id, tnt_config.application a
    where u.system_object and u.name = 'Any' and n.system_object and n.name = 'Any'
      and a.system_object and a.name = 'Any TCP'
    order by u.id, n.id, a.id
    limit 1;
    get diagnostics added = row_count;
    return added;
end;
$$ language plpgsql;

-- The "Any" network spans every address: the rules the push sends name its address space (as the
-- gateways' own match-all network does, 0.0.0.0/0), and a network without one gives no rule.
insert into tnt_config.network_addresses (network_id, address_space)
select n.id, '0.0.0.0/0'
from tnt_config.policynode n join tnt_config.network w on w.id = n.id
where n.system_object and n.name = 'Any'
  and not exists (select 1 from tnt_config.network_addresses a where a.network_id = n.id);
