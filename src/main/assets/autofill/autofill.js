// Form autofill in the page's "aurora-forms" world. BrowserAutofill.attach adds the bridge that
// answers auroraFormNative with prepare, fill and cancel.
var AuroraFormFill = (() => {
  const contact = ['name', 'given-name', 'family-name', 'organization', 'email', 'tel'];
  const address = ['street-address', 'address-line1', 'address-line2', 'address-line3', 'address-level2',
    'address-level1', 'postal-code', 'country', 'country-name'];
  let prepared = null;

  // The field's autofill key is the last token of its autocomplete attribute.
  const keyOf = field => (field.getAttribute('autocomplete') || '').trim().toLowerCase().split(/\s+/).pop();
  const fillable = field => field && !field.disabled && !field.readOnly &&
    (field.tagName === 'TEXTAREA' || field.tagName === 'SELECT' ||
      (field.tagName === 'INPUT' && ['text', 'email', 'tel', ''].includes(field.getAttribute('type') || '')));

  function valueFor(profile, key) {
    if (key.startsWith('address-line')) return (profile['street-address'] || '').split('\n')[Number(key.slice(-1)) - 1] || '';
    if (key === 'country-name') return profile.country || '';
    if (key === 'name') return profile.name || [profile['given-name'], profile['family-name']].filter(Boolean).join(' ');
    return profile[key] || '';
  }

  // For the focused empty field of a form on this origin: a ticket, the origin and the keys it can fill.
  function prepare(options, origin) {
    prepared = null;
    const focused = document.activeElement;
    if (location.origin !== origin || !fillable(focused) || focused.value !== '' || !focused.form ||
      focused.form.getAttribute('autocomplete') === 'off') return null;
    const allowed = [...(options && options.contact ? contact : []), ...(options && options.address ? address : [])];
    const fields = new Map();
    for (const field of focused.form.elements) {
      const key = keyOf(field);
      if (fillable(field) && allowed.includes(key) && !fields.has(key) && fields.size < 16) fields.set(key, field);
    }
    if (fields.get(keyOf(focused)) !== focused) return null;
    const ticket = String(1 + crypto.getRandomValues(new Uint32Array(1))[0]);
    prepared = { ticket, origin, form: focused.form, fields };
    return { ticket, origin, keys: [...fields.keys()] };
  }

  // Fills only the prepared form's fields that are still empty; changed tells that the form moved on.
  function fill(profile, ticket, origin) {
    const request = prepared;
    prepared = null;
    if (!request || request.ticket !== ticket || request.origin !== origin || location.origin !== origin ||
      !request.form.isConnected) return { filled: 0, changed: true };
    let filled = 0, changed = false;
    for (const [key, field] of request.fields) {
      const value = valueFor(profile || {}, key);
      if (!value) continue;
      if (!field.isConnected || field.form !== request.form || field.value !== '') { changed = true; continue; }
      if (field.tagName === 'SELECT') {
        const option = [...field.options].find(o => [o.value, o.text].some(t => t.toLowerCase() === value.toLowerCase()));
        if (!option) continue;
        field.value = option.value;
      } else field.value = value;
      field.dispatchEvent(new Event('input', { bubbles: true }));
      field.dispatchEvent(new Event('change', { bubbles: true }));
      filled++;
    }
    return { filled, changed };
  }

  return { prepare, fill, cancel: () => { prepared = null; } };
})();
