# Adds adUsername to the AD group groupName.
# Env: dc, adUsername, groupName
Import-Module ActiveDirectory
Add-ADGroupMember -Server $env:dc -Identity $env:groupName -Members $env:adUsername
ConvertTo-Json -Compress -InputObject @(@{key = 'adusername'; value = $env:adUsername }, @{key = 'groupName'; value = $env:groupName })
