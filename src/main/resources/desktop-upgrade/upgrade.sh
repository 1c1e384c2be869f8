#!/bin/sh
# Desktop upgrade helper (macOS), started by the app (DesktopUpgradeHelper) as
#   upgrade.sh <parentPid> <installer> <sessionDir> <exitTimeoutSeconds> <openCommand> <osascriptCommand>
# Writes "ready" into the session directory, then waits: "cancel" ends it; "install" makes it wait
# for the app to exit and then open the installer. Its output goes to helper.log.
pid="$1"; installer="$2"; session="$3"; timeout="$4"; open_cmd="$5"; osascript_cmd="$6"
log() { echo "$(date '+%Y-%m-%d %H:%M:%S') $*"; }

touch "$session/ready" || exit 1
log "ready: parent $pid, installer $installer"
while [ ! -f "$session/install" ]; do
  [ -f "$session/cancel" ] && { log "cancelled"; exit 0; }
  kill -0 "$pid" 2>/dev/null || { log "app exited without install"; exit 0; }
  sleep 0.2
done
ticks=0
while kill -0 "$pid" 2>/dev/null; do
  [ -f "$session/cancel" ] && { log "cancelled"; exit 0; }
  if [ "$ticks" -ge $((timeout * 5)) ]; then
    log "app did not exit within ${timeout}s"
    "$osascript_cmd" -e 'display alert "升级未完成" message "应用未能及时退出，请退出应用后手动安装新版本。"' >/dev/null 2>&1
    exit 1
  fi
  sleep 0.2
  ticks=$((ticks + 1))
done
log "opening installer"
exec "$open_cmd" "$installer"
