// Saved-login filling in the page's "aurora-passwords" world; passwords-bridge.js joins it to
// auroraLoginNative.
var AuroraLoginFill = (() => {
  let prepared = null;

  const isPassword = field => field && field.tagName === 'INPUT' && field.type === 'password';
  const isUsername = field => field && field.tagName === 'INPUT' && ['text', 'email', 'tel'].includes(field.type);
  const passwordOf = form => form && [...form.elements].find(f => isPassword(f) && !f.disabled && !f.readOnly);
  const usernameOf = (form, password) => [...form.elements].filter(f => isUsername(f) && !f.disabled && !f.readOnly &&
    (f.compareDocumentPosition(password) & Node.DOCUMENT_POSITION_FOLLOWING)).pop();

  // A password field, or a username field of a form that has one.
  const eligible = field => window.top === window && (isPassword(field) || (isUsername(field) && !!passwordOf(field.form)));

  // The focused login form with an empty password field: a ticket for it, or null.
  function prepare(origin) {
    prepared = null;
    const focused = document.activeElement;
    if (location.origin !== origin || !eligible(focused)) return null;
    const password = isPassword(focused) ? focused : passwordOf(focused.form);
    if (!password || password.value !== '') return null;
    const ticket = String(1 + crypto.getRandomValues(new Uint32Array(1))[0]);
    prepared = { ticket, origin, password, form: password.form };
    return { origin, ticket };
  }

  // Fills the prepared form: true when its password field still stood empty on this origin.
  function fill(ticket, username, password) {
    const request = prepared;
    prepared = null;
    if (!request || request.ticket !== ticket || location.origin !== request.origin || !request.password.isConnected ||
      request.password.form !== request.form || request.password.value !== '' || !password) return false;
    const user = request.form && usernameOf(request.form, request.password);
    const set = (field, value) => {
      field.value = value;
      field.dispatchEvent(new Event('input', { bubbles: true }));
      field.dispatchEvent(new Event('change', { bubbles: true }));
    };
    if (user && username && user.value === '') set(user, username);
    set(request.password, password);
    return true;
  }

  return { eligible, prepare, fill, cancel: () => { prepared = null; } };
})();
