package de.lorvovio.overlay;

/**
 * Holds one mutable string a13; the setter accepts any value, including null.
 */
public class SSLKeyM {
	private String a13 = "mnayw";

	public SSLKeyM () {
	}

	public String getA13 () {
		return this.a13;
	}

	public void setA13 ( String a13 ) {
		this.a13 = a13;
	}
}
