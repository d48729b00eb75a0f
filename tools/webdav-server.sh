#!/usr/bin/env bash
# The WebDAV folder that browser sync uses on this machine: Debian's apache2 with mod_dav, mod_ssl
# and basic auth (user "browser", password "webdav-secret") on 127.0.0.1 and a free port, with a
# self-signed certificate made here. Writes target/webdav/url (the folder address) and
# target/webdav/trust.p12 (the trust store the tests and the start use). "stop" ends it.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/webdav
if [ -f "$dir/httpd.pid" ]; then kill "$(cat "$dir/httpd.pid")" 2>/dev/null || true; sleep 1; fi
[ -f "$dir/root" ] && rm -rf "$(cat "$dir/root")"
[ "${1:-}" = stop ] && exit 0
rm -rf "$dir"; mkdir -p "$dir"
# The served files live under /tmp, which the server's own user can reach wherever the checkout is.
root=$(mktemp -d /tmp/browser-webdav.XXXXXX); mkdir -p "$root/www/sync"; echo "$root" >"$dir/root"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=127.0.0.1 -addext subjectAltName=IP:127.0.0.1 \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias webdav -file "$dir/cert.pem" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
htpasswd -bc "$root/users" browser webdav-secret 2>/dev/null
modules=/usr/lib/apache2/modules
cat >"$dir/httpd.conf" <<EOF
ServerName 127.0.0.1
Listen 127.0.0.1:$port
PidFile $dir/httpd.pid
ErrorLog $dir/error.log
LoadModule mpm_event_module $modules/mod_mpm_event.so
LoadModule authn_core_module $modules/mod_authn_core.so
LoadModule authn_file_module $modules/mod_authn_file.so
LoadModule auth_basic_module $modules/mod_auth_basic.so
LoadModule authz_core_module $modules/mod_authz_core.so
LoadModule authz_user_module $modules/mod_authz_user.so
LoadModule dav_module $modules/mod_dav.so
LoadModule dav_fs_module $modules/mod_dav_fs.so
LoadModule socache_shmcb_module $modules/mod_socache_shmcb.so
LoadModule ssl_module $modules/mod_ssl.so
LoadModule alias_module $modules/mod_alias.so
$([ "$(id -u)" = 0 ] && printf 'User www-data\nGroup www-data')
SSLEngine on
SSLCertificateFile $dir/cert.pem
SSLCertificateKeyFile $dir/key.pem
DocumentRoot $root/www
DavLockDB $root/lock
# For the download tests: an HTTPS address that redirects to plain HTTP.
Redirect 302 /to-http http://127.0.0.1:$port/
<Location /sync/>
  Dav On
  AuthType Basic
  AuthName "Browser sync"
  AuthUserFile $root/users
  Require valid-user
</Location>
EOF
[ "$(id -u)" = 0 ] && chown -R www-data: "$root"
echo "https://127.0.0.1:$port/sync/" >"$dir/url"
/usr/sbin/apache2 -f "$dir/httpd.conf" -k start
echo "webdav-server: $(cat "$dir/url")"
