# Stand-in for addAliasExchange.ps1: adds alias to the mailbox of adUsername.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/mailboxes/$adUsername" ] || fail "Mailbox of $adUsername not found"
grep -qx "$alias" "$dir/mailboxes/$adUsername" || echo "$alias" >> "$dir/mailboxes/$adUsername"
echo "[$(entry adusername "$adUsername"),$(entry alias "$alias")]"
