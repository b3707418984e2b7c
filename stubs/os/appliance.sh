#!/bin/sh
# Stand-in for the appliance's OS scripts (reboot, factory reset, data reset, log persistence):
# it reports the action and the arguments it was asked for and changes nothing on this machine.
# Usage: appliance.sh <action> [arguments...]
action="$1"
[ $# -gt 0 ] && shift
echo "appliance stand-in: $action requested with [$*] at $(date -u +%Y-%m-%dT%H:%M:%SZ); nothing done"
