#!/usr/bin/env bash
# Runs the system tunnel on this machine (Linux, as root), for local tries: it makes two network
# namespaces joined by a veth pair on the benchmark range 198.18.0.0/15, starts the replacement
# server in ximera-srv (control plane, exit and DNS resolver on 198.18.0.1, from a copy of
# stubs/replacement-server.properties) with a web page behind the exit on 198.18.1.1:8000
# (page.replacement.test), then the app in ximera-cli with the settings that point it there.
# When the app ends (or on Ctrl-C) it stops them all and removes the namespaces.
# Run from the project root: bash stubs/tunnel.sh
set -euo pipefail
cd "$(dirname "$0")/.."

SRV=ximera-srv
CLI=ximera-cli
EXIT_ADDR=198.18.0.1
PAGE_ADDR=198.18.1.1
# Any address routed into the tunnel: the app's DNS stub answers the queries sent to it.
DNS_ADDR=198.18.2.53
work=$(mktemp -d)
pids=()

cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
    wait 2>/dev/null || true
    ip netns del "$CLI" 2>/dev/null || true
    ip netns del "$SRV" 2>/dev/null || true
    rm -rf "/etc/netns/$CLI" "$work"
}
trap cleanup EXIT

ip netns add "$SRV"
ip netns add "$CLI"
ip -n "$SRV" link set lo up
ip -n "$CLI" link set lo up
ip link add ximera-v0 netns "$SRV" type veth peer name ximera-v1 netns "$CLI"
ip -n "$SRV" addr add "$EXIT_ADDR/30" dev ximera-v0
ip -n "$SRV" link set ximera-v0 up
ip -n "$SRV" addr add "$PAGE_ADDR/32" dev lo
ip -n "$CLI" addr add 198.18.0.2/30 dev ximera-v1
ip -n "$CLI" link set ximera-v1 up
# The tunnel pins its exit to the default route before it takes all other traffic.
ip -n "$CLI" route add default via "$EXIT_ADDR"
# `ip netns exec` puts this file in place of /etc/resolv.conf inside the client's namespace.
mkdir -p "/etc/netns/$CLI"
echo "nameserver $DNS_ADDR" > "/etc/netns/$CLI/resolv.conf"

# The replacement's settings: every part on the exit's address; its DNS resolver knows the page.
sed -e "s#^controlPlane=.*#controlPlane=$EXIT_ADDR:18080#" \
    -e "s#^exits=.*#exits=$EXIT_ADDR|7443|7445#" \
    -e "s#^dnsResolver=.*#dnsResolver=$EXIT_ADDR|8053|5353#" \
    -e "s#^servers=.*#servers=$EXIT_ADDR|7443|7445|Tunnel exit#" \
    -e "s#^controlPlaneUrls=.*#controlPlaneUrls=http://$EXIT_ADDR:18080#" \
    stubs/replacement-server.properties > "$work/server.properties"
echo "$PAGE_ADDR page.replacement.test" > "$work/hosts"
mkdir "$work/www"
echo "Reached through the tunnel's exit" > "$work/www/index.html"

# Built here, where Maven reaches its repository; the namespaces have no way out, hence -o there.
mvn -q compile exec:help
ip netns exec "$SRV" mvn -q -o exec:java -Dexec.mainClass=stubs.ReplacementServerKt \
    -Dexec.args="$work/server.properties" -Djdk.net.hosts.file="$work/hosts" &
pids+=($!)
ip netns exec "$SRV" python3 -m http.server 8000 --bind "$PAGE_ADDR" --directory "$work/www" >/dev/null 2>&1 &
pids+=($!)
for _ in $(seq 120); do
    ip netns exec "$SRV" bash -c "echo > /dev/tcp/$EXIT_ADDR/18080" 2>/dev/null && break
    sleep 1
done

# The app with settings of its own (a server remembered from other runs is not in this catalog).
display=()
[ -n "${DISPLAY:-}" ] || display=(xvfb-run -a)
ip netns exec "$CLI" "${display[@]}" mvn -q -o exec:java -Djava.util.prefs.userRoot="$work/prefs" \
    "-Dximera.catalogServers=$EXIT_ADDR|7443|7445|Tunnel exit" \
    "-Dximera.publicCatalogServers=$EXIT_ADDR|7443|7445|Tunnel exit" \
    -Dximera.controlPlaneUrls=http://$EXIT_ADDR:18080 \
    -Dximera.bootstrapHttpsUrls=http://$EXIT_ADDR:18080/bootstrap \
    -Dximera.sniLabels=$EXIT_ADDR=edge \
    -Dximera.doh.endpoints=http://$EXIT_ADDR:8053/dns-query \
    -Dximera.dns.tcpResolvers=$EXIT_ADDR:5353 \
    -Dximera.speedtest.url=http://$EXIT_ADDR:18080 \
    -Dximera.connectiontest.url=http://$EXIT_ADDR:18080/ \
    "$@"
