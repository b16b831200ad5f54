# Stand-in for getMailboxExchange.ps1: the address and all addresses of the mailbox of adUsername.
. "$(dirname "$0")/directory.sh"
[ -f "$dir/mailboxes/$adUsername" ] || fail "Mailbox of $adUsername not found"
echo "[$(entry email "$(head -1 "$dir/mailboxes/$adUsername")"),{\"key\":\"aliases\",\"value\":$(list "$dir/mailboxes/$adUsername")}]"
