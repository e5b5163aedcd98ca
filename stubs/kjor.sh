#!/usr/bin/env bash
# Starter stand-in for IKAs tjenester (i mappa ika-tjener), og så IKA Uploader mot den.
# Bygg først med mvn package. Valgene gis videre til stand-in, f.eks. --maks-byte 1000000.
cd "$(dirname "$0")/.." || exit 1
rm -f ika-tjener/klient.properties
java -cp "stubs/target/stubs-1.0.0.jar:stubs/target/lib/*" no.lormevo.opplasting.tjener.IkaTjener \
    --mappe ika-tjener "$@" &
tjener=$!
trap 'kill $tjener' EXIT
while [ ! -e ika-tjener/klient.properties ]; do
    kill -0 $tjener 2>/dev/null || exit 1
    sleep 0.2
done
java -Dika.uploader.konfig=ika-tjener/klient.properties -jar main/target/ika-uploader-1.0.0.jar
