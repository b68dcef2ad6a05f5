#!/bin/sh
# Installs an update on macOS: sh bashMountAndCopy.sh APP_NAME DMG_PATH SCRIPT_PATH
APP_NAME="$1"
DMG_PATH="$2"
SCRIPT_PATH="$3"
VOLUME=$(hdiutil attach -nobrowse "$DMG_PATH" | grep -o '/Volumes/.*' | head -n 1)
mv "/Applications/$APP_NAME.app" "/Applications/${APP_NAME}_old.app"
cp -R "$VOLUME/$APP_NAME.app" /Applications/
hdiutil detach "$VOLUME"
rm -f "$SCRIPT_PATH"
open "/Applications/$APP_NAME.app"
