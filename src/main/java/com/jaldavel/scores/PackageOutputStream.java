package com.jaldavel.scores;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes primitives as DataOutputStream does. A string or packageable is preceded by a present
 * flag, and a list by its size, -1 for null.
 */
public class PackageOutputStream extends DataOutputStream {

	public PackageOutputStream(OutputStream out) {
		super(new BufferedOutputStream(out));
	}

	public void writeString(String s) throws IOException {
		writeBoolean(s != null);
		if (s != null)
			writeUTF(s);
	}

	public void writePackageable(Packageable p) throws IOException {
		writeBoolean(p != null);
		if (p != null)
			p.writeToPackage(this);
	}

	public void writePackageableList(List<? extends Packageable> list) throws IOException {
		if (list == null) {
			writeInt(-1);
			return;
		}
		writeInt(list.size());
		for (Packageable p : list)
			writePackageable(p);
	}
}
