#!/bin/bash
# Stand-in for the grid's certificate authority and for making a user's proxy: writes into DIR
# a throwaway CA, a user certificate it signs and an RFC 3820 proxy of that user, in the forms
# JGlobus reads: DIR/x509up (proxy certificate, its key, the user certificate) and
# DIR/certificates (the CA as <hash>.0 with its <hash>.signing_policy).
#   bash stubs/make-credentials.sh DIR
set -euo pipefail
dir=${1:?usage: make-credentials.sh DIR}
mkdir -p "$dir/certificates"
cd "$dir"
ext() { printf '%s\n' "$@" > ext.cnf; }
openssl genrsa -traditional -out ca.key 2048 2>/dev/null
openssl req -x509 -new -key ca.key -subj "/O=Grid/CN=Stand-in CA" -days 30 -out ca.pem \
	-addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
openssl genrsa -traditional -out user.key 2048 2>/dev/null
openssl req -new -key user.key -subj "/O=Grid/OU=local/CN=Grid User" -out user.csr
ext "basicConstraints=CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment"
openssl x509 -req -in user.csr -CA ca.pem -CAkey ca.key -set_serial 1 -days 30 -out user.pem -extfile ext.cnf 2>/dev/null
openssl genrsa -traditional -out proxy.key 2048 2>/dev/null
serial=$RANDOM
openssl req -new -key proxy.key -subj "/O=Grid/OU=local/CN=Grid User/CN=$serial" -out proxy.csr
ext "proxyCertInfo=critical,language:id-ppl-inheritAll" "keyUsage=critical,digitalSignature,keyEncipherment"
openssl x509 -req -in proxy.csr -CA user.pem -CAkey user.key -set_serial $serial -days 1 -out proxy.pem -extfile ext.cnf 2>/dev/null
cat proxy.pem proxy.key user.pem > x509up
chmod 600 x509up user.key proxy.key ca.key
hash=$(openssl x509 -in ca.pem -noout -hash)
cp ca.pem "certificates/$hash.0"
cat > "certificates/$hash.signing_policy" <<POLICY
access_id_CA X509 '/O=Grid/CN=Stand-in CA'
pos_rights globus CA:sign
cond_subjects globus '"/O=Grid/*"'
POLICY
rm -f ext.cnf ./*.csr
echo "$dir/x509up"
