// Folding blocks of the details pages. The page writes, for a block id:
//   writePM(id)       a [+]/[-] marker (its own id is "pm" + id),
//   startA('s'+id) ... endA()   a link around a label that folds or unfolds the block,
//   <div id="s"+id> chkHide('s'+id) ... </div>   the block, hidden until it is unfolded.
function folding_toggle(block_id) {
  var block = document.getElementById(block_id);
  if (!block) return;
  var hidden = (block.style.display == "none");
  block.style.display = hidden ? "" : "none";
  var pm = document.getElementById("pm" + block_id.substring(1));
  if (pm) pm.innerHTML = hidden ? "[-]" : "[+]";
}

function writePM(id) {
  document.write("<a href=\"javascript:folding_toggle('s" + id + "')\" id=\"pm" + id + "\" style=\"text-decoration: none; font-family: monospace;\">[+]</a> ");
}

function startA(block_id) {
  document.write("<a href=\"javascript:folding_toggle('" + block_id + "')\">");
}

function endA() {
  document.write("</a>");
}

function chkHide(block_id) {
  var block = document.getElementById(block_id);
  if (block) block.style.display = "none";
}
