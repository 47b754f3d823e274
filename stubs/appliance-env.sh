# The appliance this server configures, stood in on this machine. Source it from the project's root
# (". stubs/appliance-env.sh") before the server, the tests or the tools start:
# - the stand-ins of the appliance's commands (stubs/bin) come first in PATH;
# - they keep the appliance's files in TNT_STUB_STATE (the server's folder, target/manager-home/appliance),
#   which the server's settings read as well;
# - the commands the code runs at fixed paths are linked there (as root): /opt/tnt/bin/mgrconfig, sid
#   and tntdbconf, /sbin/ifup and /sbin/ifdown where this machine has none, and /sbin/pidof to this
#   machine's own pidof;
# - the files of the installed appliance are laid down (stubs/bin/appliance-install).
export PATH="$PWD/stubs/bin:$PATH"
export TNT_STUB_STATE="$PWD/target/manager-home/appliance"
mkdir -p /opt/tnt/bin
for c in mgrconfig sid tntdbconf; do ln -sfn "$PWD/stubs/bin/$c" "/opt/tnt/bin/$c"; done
for c in ifup ifdown; do [ -e "/sbin/$c" ] || ln -sfn "$PWD/stubs/bin/$c" "/sbin/$c"; done
[ -e /sbin/pidof ] || ln -sfn "$(command -v pidof)" /sbin/pidof
appliance-install
