# Stand-in for addUserMailboxExchange.ps1: creates the mailbox of adUsername with the user's mail.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/users/$adUsername.json" ] || fail "User $adUsername not found"
[ -f "$dir/mailboxes/$adUsername" ] && fail "Mailbox of $adUsername exists already"
sed 's/.*"mail":"\([^"]*\)".*/\1/' "$dir/users/$adUsername.json" > "$dir/mailboxes/$adUsername"
echo "[$(entry adusername "$adUsername"),$(entry email "$(head -1 "$dir/mailboxes/$adUsername")")]"
