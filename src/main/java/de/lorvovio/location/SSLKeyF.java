package de.lorvovio.location;

/**
 * Holds one mutable string a6; the setter accepts any value, including null.
 */
public class SSLKeyF {
	private String a6 = "d29";

	public SSLKeyF () {
	}

	public String getA6 () {
		return this.a6;
	}

	public void setA6 ( String a6 ) {
		this.a6 = a6;
	}
}
