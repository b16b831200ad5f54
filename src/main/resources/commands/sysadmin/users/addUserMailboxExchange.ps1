# Creates the Exchange mailbox of adUsername.
# Env: exchangeServer, adUsername
$session = New-PSSession -ConfigurationName Microsoft.Exchange -ConnectionUri "http://$env:exchangeServer/PowerShell/" -Authentication Kerberos
Import-PSSession $session -DisableNameChecking | Out-Null
$mailbox = Enable-Mailbox -Identity $env:adUsername
Remove-PSSession $session
ConvertTo-Json -Compress -InputObject @(@{key = 'adusername'; value = $env:adUsername }, @{key = 'email'; value = "$($mailbox.PrimarySmtpAddress)" })
