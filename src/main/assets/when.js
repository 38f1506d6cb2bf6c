// A post's time, given in seconds, as yyyy-MM-dd HH:mm; shared by the discussion pages.
function pad(n) { return n < 10 ? '0' + n : '' + n; }

function when(seconds) {
  var d = new Date(seconds * 1000);
  return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' '
      + pad(d.getHours()) + ':' + pad(d.getMinutes());
}
