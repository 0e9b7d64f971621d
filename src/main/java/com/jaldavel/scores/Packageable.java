package com.jaldavel.scores;

import android.content.Context;

import common.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Something that writes itself to a package stream and reads itself back in the same order. A
 * Packageable built with a file name is stored in that private file: the constructor loads it when
 * present and of the given version, and save() writes it.
 */
public abstract class Packageable {
	private static final String TAG = "Packageable";

	private Context context;
	private String fileName;
	private int version;

	public Packageable() {
	}

	/**
	 * readFromPackage runs inside this constructor, before the subclass's field initializers.
	 */
	public Packageable(Context context, String fileName, int version) {
		this.context = context.getApplicationContext();
		this.fileName = fileName;
		this.version = version;

		PackageInputStream in = null;
		try {
			in = new PackageInputStream(this.context.openFileInput(fileName));
			int fileVersion = in.readInt();
			if (fileVersion == version)
				readFromPackage(in);
			else
				Log.e(TAG, fileName + " has version " + fileVersion + ", not " + version);
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (IOException e) {
			Log.e(TAG, "could not read " + fileName + ": " + e);
		} finally {
			close(in);
		}
	}

	public abstract void readFromPackage(PackageInputStream in) throws IOException;

	public abstract void writeToPackage(PackageOutputStream out) throws IOException;

	public void save() {
		PackageOutputStream out = null;
		try {
			out = new PackageOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeInt(version);
			writeToPackage(out);
		} catch (IOException e) {
			Log.e(TAG, "could not write " + fileName + ": " + e);
		} finally {
			close(out);
		}
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed: " + e);
		}
	}
}
