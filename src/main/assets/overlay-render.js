// Draws a layer's decoration (border, shadow, glow, radius) on an element.
window.OverlayRenderer = {
  effects: function (element, decoration, inner) {
    const style = element.style;
    const shadows = [];
    if (decoration.shadowBlur || decoration.shadowX || decoration.shadowY) {
      shadows.push((decoration.shadowX || 0) + 'px ' + (decoration.shadowY || 0) + 'px ' + (decoration.shadowBlur || 0) + 'px ' + (decoration.shadowColor || '#000000'));
    }
    if (decoration.glowBlur) shadows.push('0 0 ' + decoration.glowBlur + 'px ' + (decoration.glowColor || '#ffffff'));
    style.boxShadow = shadows.join(',');
    style.border = decoration.borderWidth ? decoration.borderWidth + 'px solid ' + (decoration.borderColor || '#ffffff') : '';
    if (inner) style.borderRadius = (decoration.radius || 0) + 'px';
    style.overflow = inner ? 'hidden' : '';
  }
};
