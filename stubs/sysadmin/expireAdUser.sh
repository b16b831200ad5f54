# Stand-in for expireAdUser.ps1: sets the expiry date of adUsername.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/users/$adUsername.json" ] || fail "User $adUsername not found"
echo "$expiryDate" > "$dir/users/$adUsername.expiry"
echo "[$(entry adusername "$adUsername"),$(entry expiryDate "$expiryDate")]"
