#!/bin/sh
# The firewall policy script template (setting policy.template, PolicyUtil's policyTemplateFilename).
# IPSetUtil replaces the %...% tokens (its properties in spring/backend.xml) with the sets and rules of
# the pushed policy; PolicyUtil runs the result with /bin/sh and rolls back when it exits non-zero.
set -e
IPSETCOMMAND=ipset
IPSET=ipset

# drop the old rules first, so that the old sets are free to go
iptables-restore <<'RULES'
*filter
:INPUT ACCEPT [0:0]
:FORWARD ACCEPT [0:0]
:OUTPUT ACCEPT [0:0]
COMMIT
RULES
$IPSETCOMMAND -X

%IPSET_CREATE%
%IPSET_ADD%

iptables-restore <<'RULES'
*filter
:INPUT ACCEPT [0:0]
:FORWARD ACCEPT [0:0]
:OUTPUT ACCEPT [0:0]
:TNT_L3_IN - [0:0]
:TNT_L3_OUT - [0:0]
:TNT_IN - [0:0]
:TNT_OUT - [0:0]
:TNT_APP - [0:0]
-A FORWARD -j TNT_L3_IN
-A FORWARD -j TNT_L3_OUT
-A FORWARD -j TNT_APP
-A FORWARD -j TNT_IN
-A FORWARD -j TNT_OUT
%PROTOCOL_L3%
%APPS%
%POLICY%
COMMIT
RULES
