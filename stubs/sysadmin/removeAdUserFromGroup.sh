# Stand-in for removeAdUserFromGroup.ps1: removes adUsername from groupName.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/groups/$groupName" ] || fail "Group $groupName not found"
grep -vx "$adUsername" "$dir/groups/$groupName" > "$dir/groups/$groupName.new"
mv "$dir/groups/$groupName.new" "$dir/groups/$groupName"
echo "[$(entry adusername "$adUsername"),$(entry groupName "$groupName")]"
