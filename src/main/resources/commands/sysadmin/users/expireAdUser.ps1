# Lets the account of adUsername expire at expiryDate.
# Env: dc, adUsername, expiryDate
Import-Module ActiveDirectory
Set-ADAccountExpiration -Server $env:dc -Identity $env:adUsername -DateTime ([datetime]$env:expiryDate)
ConvertTo-Json -Compress -InputObject @(@{key = 'adusername'; value = $env:adUsername }, @{key = 'expiryDate'; value = $env:expiryDate })
