// Joins AuroraLoginFill to BrowserPasswords through auroraLoginNative (the contract is
// BrowserPasswords.receive).
if (window.top === window) {
  const post = message => auroraLoginNative.postMessage(JSON.stringify(message));
  const focus = () => post({ kind: 'focus', eligible: AuroraLoginFill.eligible(document.activeElement) });
  auroraLoginNative.onmessage = event => {
    let message;
    try { message = JSON.parse(event.data); } catch { return; }
    if (message.kind === 'availability') focus();
    else if (message.kind === 'prepare') post({ kind: 'prepared', nonce: message.nonce, result: AuroraLoginFill.prepare(message.origin) });
    else if (message.kind === 'fill') post({ kind: 'filled', nonce: message.nonce, result: AuroraLoginFill.fill(message.ticket, message.username, message.password) });
    else if (message.kind === 'cancel') AuroraLoginFill.cancel();
  };
  document.addEventListener('focusin', focus, true);
  post({ kind: 'ready' });
}
