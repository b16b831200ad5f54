# Stand-in for addAdUserToGroup.ps1: adds adUsername to groupName.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/users/$adUsername.json" ] || fail "User $adUsername not found"
grep -qx "$adUsername" "$dir/groups/$groupName" 2>/dev/null || echo "$adUsername" >> "$dir/groups/$groupName"
echo "[$(entry adusername "$adUsername"),$(entry groupName "$groupName")]"
