#!/usr/bin/env bash
# Certificados de teste, feitos com keytool a cada execucao (nunca versionados), na pasta dada:
#   sefaz.p12      chave do SEFAZ simulado para os nomes de stubs/hosts; confia em cliente.pfx
#   NFeCacertsAll  trust store (JKS) do cliente, confiando no SEFAZ simulado
#   cliente.pfx    certificado PKCS12 do cliente, senha 123456
#   expirado.pfx   certificado PKCS12 ja expirado, senha 123456
set -e
DIR=${1:-certificados}
mkdir -p "$DIR"
cd "$DIR"
rm -f sefaz.p12 NFeCacertsAll cliente.pfx expirado.pfx sefaz.cer cliente.cer
SAN=dns:hom.nfe.fazenda.gov.br,dns:www.nfe.fazenda.gov.br,dns:www1.nfe.fazenda.gov.br,dns:www1.cte.fazenda.gov.br
par() { keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 "$@"; }
par -alias sefaz -dname "CN=SEFAZ Simulado" -ext "SAN=$SAN" -validity 365 -keystore sefaz.p12 -storepass changeit
par -alias cliente -dname "CN=EMPRESA TESTE LTDA:12345678000195" -validity 365 -keystore cliente.pfx -storepass 123456
par -alias expirado -dname "CN=EMPRESA TESTE LTDA:12345678000195" -startdate -30d -validity 10 -keystore expirado.pfx -storepass 123456
keytool -exportcert -alias sefaz -keystore sefaz.p12 -storepass changeit -file sefaz.cer
keytool -importcert -noprompt -alias sefaz -file sefaz.cer -keystore NFeCacertsAll -storetype JKS -storepass changeit 2>/dev/null
keytool -exportcert -alias cliente -keystore cliente.pfx -storepass 123456 -file cliente.cer
keytool -importcert -noprompt -alias cliente -file cliente.cer -keystore sefaz.p12 -storepass changeit
rm -f sefaz.cer cliente.cer
