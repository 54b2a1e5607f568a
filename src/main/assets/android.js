// Shared page helpers: every change is sent with the page's token in X-TalraVio-Token.
window.talravioApi = async function (method, path, body) {
  const options = {method: method, headers: {}};
  if (method !== 'GET') {
    options.headers['X-TalraVio-Token'] = window.TALRAVIO_TOKEN;
    options.headers['Content-Type'] = 'application/json';
    options.body = JSON.stringify(body || {});
  }
  const response = await fetch(path, options);
  return response.json();
};
window.talravioText = function (value) {
  const span = document.createElement('span');
  span.textContent = value === undefined || value === null ? '' : typeof value === 'object' ? JSON.stringify(value) : String(value);
  return span.innerHTML;
};
