package com.b.a.a;

import android.content.ContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for one installed engine of an outside chess-engine library (obfuscated in the code
 * as com.b.a.a.a_2): its name, and a copy of its executable into the app's files.
 */
public class a_2 {

    private final File file;

    a_2(File file) {
        this.file = file;
    }

    /** The engine's name. */
    public String a() {
        return file.getName();
    }

    /** Copies the engine's executable into the given folder and returns the copy. */
    public File a(ContentResolver resolver, File filesDir) throws IOException {
        File copy = new File(filesDir, file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        copy.setExecutable(true);
        return copy;
    }
}
