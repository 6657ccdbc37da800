#!/usr/bin/env bash
# Compila, arranca el servidor de prueba (stubs/) y abre el MIDlet en la ventana de MicroEmulator.
# El emulador guarda su configuracion, RMS y tarjeta de memoria en target/emulador/.microemulator.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
HOME_EMU="$PWD/target/emulador"
for raiz in C: E: c: e:; do mkdir -p "$HOME_EMU/.microemulator/filesystem/$raiz"; done
java -Dfile.encoding=UTF-8 -cp "$CP" com.obmetix.servidor.Servidor stubs/servidor.properties &
SERVIDOR=$!
trap 'kill $SERVIDOR 2>/dev/null' EXIT
java -Dfile.encoding=UTF-8 -Duser.home="$HOME_EMU" -cp "$CP" org.microemu.app.Main \
    --propertiesjad Obmetix.jad \
    --impl org.microemu.cldc.file.FileSystem --impl com.obmetix.telefono.HttpTelefono \
    com.obmetix.j2me.ObmetixMidlet
