#!/bin/sh
# Stand-in for the UiPath robot (UIrobot.exe, a Windows host program that cannot run here).
# Called as: UIrobot.exe -file <project file> -input <JSON with ' for ">
# It prints the run as the result entries the worker reads: the project file and each input value.
file=""
input=""
while [ $# -gt 0 ]; do
  case "$1" in
    -file) file="$2"; shift 2 ;;
    -input) input="$2"; shift 2 ;;
    *) shift ;;
  esac
done
if [ ! -f "$file" ]; then
  echo "Project file $file not found" >&2
  exit 1
fi
printf '[{"key":"file","value":"%s"}' "$file"
# each 'name':'value' pair of the input becomes an entry
echo "$input" | tr -d "{}" | tr ',' '\n' | while IFS=: read -r name value; do
  [ -n "$name" ] && printf ',{"key":"%s","value":"%s"}' "$(echo "$name" | tr -d "'")" "$(echo "$value" | tr -d "'")"
done
echo ']'
