# Lists the AD groups adUsername is member of.
# Env: dc, adUsername
Import-Module ActiveDirectory
$groups = @(Get-ADPrincipalGroupMembership -Server $env:dc -Identity $env:adUsername | Select-Object Name, SamAccountName, DistinguishedName)
ConvertTo-Json -Compress -Depth 4 -InputObject @(@{key = 'resultSize'; value = $groups.Count }, @{key = 'groups'; value = $groups })
