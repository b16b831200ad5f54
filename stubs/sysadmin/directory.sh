# Stand-in for Active Directory and Exchange (Windows hosts that cannot run here): the scripts of
# this folder take the place of the PowerShell scripts of the sysadmin commands (named through the
# param customScriptAbsolutePath) and keep users, groups and mailboxes as files in the folder
# given by the param directoryFolder (default /tmp/sysadmin-standin):
#   users/<account>.json  the user as Get-ADUser prints it     groups/<group>      one member a line
#   users/<account>.expiry  the expiry date                     mailboxes/<account> first line the address, then the aliases
dir="${directoryFolder:-/tmp/sysadmin-standin}"
mkdir -p "$dir/users" "$dir/groups" "$dir/mailboxes"
fail() { echo "$1" >&2; exit 1; }
entry() { printf '{"key":"%s","value":"%s"}' "$1" "$2"; }
# the lines of a file as a JSON list
list() { printf '['; [ -f "$1" ] && sed 's/.*/"&"/' "$1" | paste -sd, - | tr -d '\n'; printf ']'; }
group_json() { printf '{"Name":"%s","SamAccountName":"%s","DistinguishedName":"CN=%s,OU=Groups,DC=standin,DC=local"}' "$1" "$1" "$1"; }
