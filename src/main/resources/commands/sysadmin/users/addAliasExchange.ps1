# Adds the address alias to the Exchange mailbox of adUsername.
# Env: exchangeServer, adUsername, alias
$session = New-PSSession -ConfigurationName Microsoft.Exchange -ConnectionUri "http://$env:exchangeServer/PowerShell/" -Authentication Kerberos
Import-PSSession $session -DisableNameChecking | Out-Null
Set-Mailbox -Identity $env:adUsername -EmailAddresses @{add = $env:alias }
Remove-PSSession $session
ConvertTo-Json -Compress -InputObject @(@{key = 'adusername'; value = $env:adUsername }, @{key = 'alias'; value = $env:alias })
