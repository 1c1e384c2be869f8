# Desktop upgrade helper (Windows), started by the app (DesktopUpgradeHelper) with
#   -ParentProcessId <pid> -Installer <path> -SessionDirectory <dir> -ExitTimeoutSeconds <n>
# Writes "ready" into the session directory, then waits: "cancel" ends it; "install" makes it wait
# for the app to exit and then run the installer (.msi through msiexec). Its output goes to helper.log.
param(
    [Parameter(Mandatory = $true)][int]$ParentProcessId,
    [Parameter(Mandatory = $true)][string]$Installer,
    [Parameter(Mandatory = $true)][string]$SessionDirectory,
    [int]$ExitTimeoutSeconds = 60
)
$ErrorActionPreference = 'Stop'
function Log($message) { Write-Output ('{0:yyyy-MM-dd HH:mm:ss} {1}' -f (Get-Date), $message) }
function Test-Marker($name) { Test-Path -LiteralPath (Join-Path $SessionDirectory $name) }
function Test-AppRunning { $null -ne (Get-Process -Id $ParentProcessId -ErrorAction SilentlyContinue) }

Set-Content -LiteralPath (Join-Path $SessionDirectory 'ready') -Value 'ready'
Log "ready: parent $ParentProcessId, installer $Installer"
while (-not (Test-Marker 'install')) {
    if (Test-Marker 'cancel') { Log 'cancelled'; exit 0 }
    if (-not (Test-AppRunning)) { Log 'app exited without install'; exit 0 }
    Start-Sleep -Milliseconds 200
}
$deadline = (Get-Date).AddSeconds($ExitTimeoutSeconds)
while (Test-AppRunning) {
    if (Test-Marker 'cancel') { Log 'cancelled'; exit 0 }
    if ((Get-Date) -gt $deadline) { Log "app did not exit within $ExitTimeoutSeconds s"; exit 1 }
    Start-Sleep -Milliseconds 200
}
Log 'starting installer'
if ([IO.Path]::GetExtension($Installer) -ieq '.msi') {
    Start-Process -FilePath (Join-Path $env:SystemRoot 'System32\msiexec.exe') -ArgumentList @('/i', "`"$Installer`"")
} else {
    Start-Process -FilePath $Installer
}
