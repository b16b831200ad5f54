# Creates the AD user adUsername like the reference user refUser (same OU, same groups).
# Env: dc, firstname, lastname, adUsername, UPNDetail, mail, refUser
Import-Module ActiveDirectory
$ref = Get-ADUser -Server $env:dc -Identity $env:refUser -Properties MemberOf
$ou = $ref.DistinguishedName.Substring($ref.DistinguishedName.IndexOf(',') + 1)
$password = -join ((48..57) + (65..90) + (97..122) | Get-Random -Count 16 | ForEach-Object { [char]$_ })
New-ADUser -Server $env:dc -Name "$env:firstname $env:lastname" -GivenName $env:firstname -Surname $env:lastname `
  -SamAccountName $env:adUsername -UserPrincipalName "$env:adUsername$env:UPNDetail" -EmailAddress $env:mail -Path $ou `
  -AccountPassword (ConvertTo-SecureString $password -AsPlainText -Force) -Enabled $true
foreach ($group in $ref.MemberOf) { Add-ADGroupMember -Server $env:dc -Identity $group -Members $env:adUsername }
ConvertTo-Json -Compress -InputObject @(@{key = 'adusername'; value = $env:adUsername }, @{key = 'adusername_password'; value = $password }, @{key = 'email'; value = $env:mail })
