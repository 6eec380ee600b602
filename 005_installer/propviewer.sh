#!/bin/sh
# Starts the installed PropViewer from its own folder.
cd "$(dirname "$0")" && exec java -cp "target/classes:target/lib/*" com.velnelin.propviewer.PropViewer "$@"
