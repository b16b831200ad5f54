# Stand-in for getAdGroups.ps1: the groups whose name matches filter (shell wildcards).
. "$(dirname "$0")/directory.sh"
count=0; groups=""
for group in "$dir"/groups/*; do
  [ -f "$group" ] || continue
  name=$(basename "$group")
  case "$name" in $filter) count=$((count + 1)); groups="$groups${groups:+,}$(group_json "$name")" ;; esac
done
echo "[{\"key\":\"resultSize\",\"value\":$count},{\"key\":\"groups\",\"value\":[$groups]}]"
