#!/usr/bin/env bash
# Starts the demo app: the IDR server stand-in on 127.0.0.1, then DemoApp and MainActivity under
# Robolectric (start/DemoStart.java). Screenshots and the texts shown land in target/.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v tesseract >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update && apt-get install -y aapt android-framework-res tesseract-ocr tesseract-ocr-chi-sim
fi
PORT=${PORT:-18020}
java stubs/IdrServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
until (echo >"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 0.2; done
mkdir -p target
mvn -B test -Dtest=DemoStart -Didr.host="http://127.0.0.1:$PORT" >target/start.log 2>&1 \
    || { tail -n 40 target/start.log; exit 1; }
cat target/demo-texts.txt
