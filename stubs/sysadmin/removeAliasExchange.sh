# Stand-in for removeAliasExchange.ps1: removes alias from the mailbox of adUsername.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/mailboxes/$adUsername" ] || fail "Mailbox of $adUsername not found"
grep -vx "$alias" "$dir/mailboxes/$adUsername" > "$dir/mailboxes/$adUsername.new"
mv "$dir/mailboxes/$adUsername.new" "$dir/mailboxes/$adUsername"
echo "[$(entry adusername "$adUsername"),$(entry alias "$alias")]"
