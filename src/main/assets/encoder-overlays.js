// Adds the overlay state to the main page: available layers or the subscription notice.
document.addEventListener('DOMContentLoaded', async () => {
  const section = document.createElement('section');
  section.innerHTML = '<h2>Overlays</h2><p id="overlay-state"></p>';
  document.body.appendChild(section);
  const overlays = await talravioApi('GET', '/api/overlays');
  document.getElementById('overlay-state').innerHTML = overlays.available === false
    ? 'Overlays need a subscription.'
    : talravioText((overlays.layers || []).length + ' layers') + ' <a href="/overlays">Edit</a>';
});
