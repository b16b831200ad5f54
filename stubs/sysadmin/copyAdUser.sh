# Stand-in for copyAdUser.ps1: creates adUsername in the OU and the groups of refUser.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/users/$refUser.json" ] || fail "Reference user $refUser not found"
[ -f "$dir/users/$adUsername.json" ] && fail "User $adUsername exists already"
ou=$(sed 's/.*"DistinguishedName":"CN=[^,]*,\([^"]*\)".*/\1/' "$dir/users/$refUser.json")
password=$(tr -dc 'A-Za-z0-9' < /dev/urandom | head -c 16)
printf '{"ObjectGUID":"%s","SamAccountName":"%s","Name":"%s %s","GivenName":"%s","Surname":"%s","UserPrincipalName":"%s%s","mail":"%s","Enabled":true,"ObjectClass":"user","DistinguishedName":"CN=%s %s,%s"}\n' \
  "$(cat /proc/sys/kernel/random/uuid)" "$adUsername" "$firstname" "$lastname" "$firstname" "$lastname" "$adUsername" "$UPNDetail" "$mail" "$firstname" "$lastname" "$ou" > "$dir/users/$adUsername.json"
for group in "$dir"/groups/*; do
  [ -f "$group" ] && grep -qx "$refUser" "$group" && echo "$adUsername" >> "$group"
done
echo "[$(entry adusername "$adUsername"),$(entry adusername_password "$password"),$(entry email "$mail")]"
