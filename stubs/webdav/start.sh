#!/bin/sh
# Starts the WebDAV stand-in (Debian apache2 with mod_dav) on 127.0.0.1:<port> for one user:
#   stubs/webdav/start.sh <port> <user> <password> <data folder>
# The user's files are in <data folder>/files.
set -e
port=$1; user=$2; password=$3; data=$4
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$data/files" "$data/root"
htpasswd -bc "$data/passwd" "$user" "$password" 2>/dev/null
printf '{"ocs":{"meta":{"status":"ok","statuscode":100,"message":"OK"},"data":{"id":"%s","enabled":true,"displayname":"%s"}}}\n' "$user" "$user" > "$data/user.json"
chown -R www-data:www-data "$data"
a2enmod -q dav dav_fs auth_basic alias mime >/dev/null
sed -e "s|@PORT@|$port|g" -e "s|@USER@|$user|g" -e "s|@DATA@|$data|g" -e "s|@STUBS@|$stubs|g" "$stubs/webdav-standin.conf" \
  > /etc/apache2/sites-enabled/webdav-standin.conf
# A pid file left by a server that is gone would point the signal at another process.
pgrep -x apache2 >/dev/null || rm -f /var/run/apache2/apache2.pid
apache2ctl -k graceful 2>/dev/null || apache2ctl -k start
