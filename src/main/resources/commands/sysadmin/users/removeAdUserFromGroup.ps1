# Removes adUsername from the AD group groupName.
# Env: dc, adUsername, groupName
Import-Module ActiveDirectory
Remove-ADGroupMember -Server $env:dc -Identity $env:groupName -Members $env:adUsername -Confirm:$false
ConvertTo-Json -Compress -InputObject @(@{key = 'adusername'; value = $env:adUsername }, @{key = 'groupName'; value = $env:groupName })
