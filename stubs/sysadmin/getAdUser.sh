# Stand-in for getAdUser.ps1: the users with the account name userName.
. "$(dirname "$0")/directory.sh"
if [ -f "$dir/users/$userName.json" ]; then
  echo "[{\"key\":\"resultSize\",\"value\":1},{\"key\":\"users\",\"value\":[$(cat "$dir/users/$userName.json")]}]"
else
  echo '[{"key":"resultSize","value":0},{"key":"users","value":[]}]'
fi
