# Reads the Exchange mailbox of adUsername: its address and all its addresses.
# Env: exchangeServer, adUsername
$session = New-PSSession -ConfigurationName Microsoft.Exchange -ConnectionUri "http://$env:exchangeServer/PowerShell/" -Authentication Kerberos
Import-PSSession $session -DisableNameChecking | Out-Null
$mailbox = Get-Mailbox -Identity $env:adUsername
Remove-PSSession $session
$addresses = @($mailbox.EmailAddresses | ForEach-Object { "$_" })
ConvertTo-Json -Compress -InputObject @(@{key = 'email'; value = "$($mailbox.PrimarySmtpAddress)" }, @{key = 'aliases'; value = $addresses })
