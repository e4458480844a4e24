#!/usr/bin/env bash
# Native part of the Maven build (called by exec-maven-plugin in generate-sources): compiles the
# JNI library native_jni from src/main/jni/*.c with gcc into target/native/libnative_jni.so, on
# Debian's leveldb, libmicrohttpd, OpenSSL libcrypto and libzip. Skipped when the library is newer
# than every source. Argument: JAVA_HOME of the running JDK (for jni.h).
set -euo pipefail
java_home=$1
src=src/main/jni
out=target/native/libnative_jni.so
mkdir -p "$(dirname "$out")"

if [ -f "$out" ] && [ -z "$(find "$src" "$0" -newer "$out" -type f)" ]; then
    echo "native-build: $out is up to date"
    exit 0
fi

gcc -shared -fPIC -O2 -Wall -std=gnu11 \
    -I "$java_home/include" -I "$java_home/include/linux" \
    -o "$out" "$src"/*.c \
    -lleveldb -lmicrohttpd -lcrypto -lzip -lpthread
echo "native-build: built $out"
