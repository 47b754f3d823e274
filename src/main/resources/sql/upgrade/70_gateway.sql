-- Gateways (025, 037): the manager's own gateway, the one system-object gateway. The manager's
-- activation names its evaluation certificate after it, the manager's software version is kept on
-- it, and it counts against the licence's gateway limit.
-- Idempotent: added only when there is none (this file runs again whenever its text changes).
do $$
declare
    gateway_id int4;
begin
    if not exists (select 1 from tnt_config.policynode p join tnt_config.gatekeeperbase g on g.nodeid = p.id
                   where p.system_object) then
        insert into tnt_config.policynode (name, type, system_object, creation_time, update_time)
            values ('manager', 3, true, now(), now())
            returning id into gateway_id;
        insert into tnt_config.node (id, fqmn, sid)
            values (gateway_id, 'localhost', 1);
        insert into tnt_config.gatekeeperbase (nodeid, trustednetworkid, collectnetworkdata)
            values (gateway_id, (select min(t.id) from tnt_config.trustednetwork t where t.system_object), true);
    end if;
end
$$;

-- the collector group that new collectors join unless told otherwise (HibernatePortalDaoImpl.save
-- copies it into the driver options): the default one
update tnt_config.portalbase
    set defaultcollectorgroupid = (select min(t.id) from tnt_config.trustednetwork t where t.system_object)
    where defaultcollectorgroupid is null;

-- the applications of the rule every new gateway gets (HibernateGatewayDaoImpl.addDefaultGatewayPolicy):
-- from any TCP port to the gateway's web services (HTTPS)
insert into tnt_config.application (name, protocolid, defaultportmin, defaultportmax, system_object, creation_time, update_time)
select v.name, 6, v.portmin, v.portmax, true, now(), now()
from (values ('All TCP', 0, 65535), ('HTTPS', 443, 443)) as v(name, portmin, portmax)
where not exists (select 1 from tnt_config.application a
                  where a.protocolid = 6 and a.defaultportmin = v.portmin and a.defaultportmax = v.portmax
                  and (v.portmin = 0 or lower(a.name) like '%http%'));
