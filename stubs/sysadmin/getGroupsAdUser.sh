# Stand-in for getGroupsAdUser.ps1: the groups adUsername is member of.
. "$(dirname "$0")/directory.sh"
count=0; groups=""
for group in "$dir"/groups/*; do
  [ -f "$group" ] && grep -qx "$adUsername" "$group" || continue
  count=$((count + 1)); groups="$groups${groups:+,}$(group_json "$(basename "$group")")"
done
echo "[{\"key\":\"resultSize\",\"value\":$count},{\"key\":\"groups\",\"value\":[$groups]}]"
