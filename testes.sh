#!/usr/bin/env bash
# Compila e roda todos os testes: instala o tinyproxy se faltar, faz os certificados de teste,
# inicia o SEFAZ simulado (127.0.0.1:443) e o tinyproxy (127.0.0.1:8899) e roda mvn verify.
# Precisa de root (porta 443, apt-get e o namespace de montagem do tinyproxy).
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v tinyproxy >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tinyproxy >/dev/null
fi
porta_aberta() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if porta_aberta 443 || porta_aberta 8899; then
    echo "A porta 443 ou 8899 ja esta em uso: pare o SEFAZ simulado ou o proxy iniciados a mao." >&2
    exit 1
fi

bash stubs/certificados.sh certificados >/dev/null 2>&1
mkdir -p target
java stubs/SefazSimulado.java certificados stubs/documentos > target/sefaz-simulado.log 2>&1 &
SEFAZ=$!
# O tinyproxy resolve nomes pelo sistema: so ele ve stubs/hosts como /etc/hosts
unshare -m sh -c "mount --bind '$PWD/stubs/hosts' /etc/hosts && exec tinyproxy -d -c '$PWD/stubs/tinyproxy.conf'" > target/tinyproxy.log 2>&1 &
PROXY=$!
trap 'kill $SEFAZ $PROXY 2>/dev/null || true' EXIT

for i in $(seq 60); do
    porta_aberta 443 && porta_aberta 8899 && break
    sleep 1
done
porta_aberta 443 || { cat target/sefaz-simulado.log; exit 1; }
porta_aberta 8899 || { cat target/tinyproxy.log; exit 1; }

mvn -B verify
