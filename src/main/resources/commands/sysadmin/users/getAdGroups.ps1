# Lists the AD groups whose name matches filter (wildcards allowed).
# Env: dc, filter
Import-Module ActiveDirectory
$groups = @(Get-ADGroup -Server $env:dc -Filter "Name -like '$env:filter'" | Select-Object Name, SamAccountName, DistinguishedName)
ConvertTo-Json -Compress -Depth 4 -InputObject @(@{key = 'resultSize'; value = $groups.Count }, @{key = 'groups'; value = $groups })
