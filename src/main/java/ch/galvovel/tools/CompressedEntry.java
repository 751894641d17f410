/*
 * Holds one archive member's name, packed size and unpacked size; both sizes stay -1 until set,
 * and toString joins all three with spaces.
 */
package ch.galvovel.tools;

class CompressedEntry {
	
	private String name = null;
	private long compressed_size = -1;
	private long size = -1;
	
	public CompressedEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCompressedSize(long compressed_size) {
		this.compressed_size = compressed_size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public String toString() {
		return name + " " + compressed_size + " " + size;
	}

}
