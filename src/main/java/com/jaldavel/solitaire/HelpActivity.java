/*
 * Activity that shows the help layout, plus a static helper that reads a stream to its end into a
 * String.
 */
package com.jaldavel.solitaire;

import android.app.Activity;
import android.os.Bundle;

import com.telrilor.solitairetech.free.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
    }
    
    /**
     * Reads 4096-byte chunks until read returns -1 and leaves the stream open. The bytes are
     * decoded with the platform default charset, UTF-8 on Android.
     */
    public static String readTextStream(InputStream stream) throws IOException
    {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        int read = 0;

        do
        {
            read = stream.read(buffer);
            if (read == -1)
                break;

            out.write(buffer, 0, read);

        } while (true);

        return new String(out.toByteArray());
    }
}
