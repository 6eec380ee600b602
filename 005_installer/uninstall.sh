#!/bin/sh
# Removes what installdata/.uninstall.xml in this folder records.
cd "$(dirname "$0")" && exec java -cp "target/classes:target/lib/*" com.velnelin.installer.Uninstall
