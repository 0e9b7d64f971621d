/*
 * Reads back, in write order, what the package output stream writes: a present flag before each
 * string or packageable, and a count before each list. readPackageable builds the object through
 * its no-argument constructor and then lets it read its own fields.
 */
package com.jaldavel.scores;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what PackageOutputStream wrote. Strings, packageables and lists written as null come back
 * as null.
 */
public class PackageInputStream extends DataInputStream {

	public PackageInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	public String readString() throws IOException {
		return readBoolean() ? readUTF() : null;
	}

	public <T extends Packageable> T readPackageable(Class<T> clazz) throws IOException {
		if (!readBoolean())
			return null;
		T p;
		try {
			// newInstance needs an accessible no-argument constructor; any failure to build the
			// object surfaces as an IOException naming the class.
			p = clazz.newInstance();
		} catch (Exception e) {
			throw new IOException("cannot create " + clazz.getName(), e);
		}
		p.readFromPackage(this);
		return p;
	}

	public <T extends Packageable> List<T> readPackageableList(Class<T> clazz) throws IOException {
		// A negative count marks a null list; each element may still come back null.
		int n = readInt();
		if (n < 0)
			return null;
		List<T> list = new ArrayList<T>(n);
		for (int i = 0; i < n; i++)
			list.add(readPackageable(clazz));
		return list;
	}
}
