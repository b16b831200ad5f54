# Finds the AD users with the account name userName.
# Env: dc, userName
Import-Module ActiveDirectory
$users = @(Get-ADUser -Server $env:dc -Filter "SamAccountName -eq '$env:userName'" -Properties mail, MemberOf, AccountExpirationDate, kostenstelle, employeeNumber |
  Select-Object AccountExpirationDate, DistinguishedName, Enabled, mail, MemberOf, Name, ObjectClass, ObjectGUID, SamAccountName, UserPrincipalName, GivenName, Surname, kostenstelle, employeeNumber)
ConvertTo-Json -Compress -Depth 4 -InputObject @(@{key = 'resultSize'; value = $users.Count }, @{key = 'users'; value = $users })
