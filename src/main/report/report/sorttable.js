// Makes every table of class "sortable" sort its rows when a header cell (th) of its first row
// is clicked. A second click on the same column reverses the order. Cells are compared as
// numbers when both start with one (a "KB", "MB"... unit scales it), otherwise as text.
var sorttable_units = { "B": 1, "KB": 1024, "MB": 1048576, "GB": 1073741824, "TB": 1099511627776 };

function sorttable_value(cell) {
  var text = (cell.textContent || cell.innerText || "").replace(/\u00a0/g, " ").replace(/^\s+|\s+$/g, "");
  var m = text.match(/^(-?[0-9]+(?:\.[0-9]+)?)\s*(B|KB|MB|GB|TB)?\b/);
  if (m) return parseFloat(m[1]) * (m[2] ? sorttable_units[m[2]] : 1);
  return text.toLowerCase();
}

function sorttable_sort(table, column) {
  var body = table.tBodies[0];
  var rows = [];
  for (var i = 0; i < body.rows.length; i++) {
    var row = body.rows[i];
    if (row.getElementsByTagName("th").length == 0 && row.cells.length > column) rows.push(row);
  }
  var descending = (table.sorttable_column == column) ? !table.sorttable_descending : true;
  table.sorttable_column = column;
  table.sorttable_descending = descending;
  rows.sort(function (a, b) {
    var x = sorttable_value(a.cells[column]), y = sorttable_value(b.cells[column]);
    var r;
    if (typeof x == "number" && typeof y == "number") r = x - y;
    else r = ("" + x) < ("" + y) ? -1 : (("" + x) > ("" + y) ? 1 : 0);
    return descending ? -r : r;
  });
  for (var j = 0; j < rows.length; j++) body.appendChild(rows[j]);
}

function sorttable_init() {
  var tables = document.getElementsByTagName("table");
  for (var i = 0; i < tables.length; i++) {
    var table = tables[i];
    if (!/(^|\s)sortable(\s|$)/.test(table.className) || table.rows.length == 0) continue;
    var header = table.rows[0];
    for (var c = 0; c < header.cells.length; c++) {
      if (header.cells[c].tagName.toLowerCase() != "th") continue;
      header.cells[c].onclick = (function (t, col) { return function () { sorttable_sort(t, col); }; })(table, c);
    }
  }
}

if (window.addEventListener) window.addEventListener("load", sorttable_init, false);
else if (window.attachEvent) window.attachEvent("onload", sorttable_init);
