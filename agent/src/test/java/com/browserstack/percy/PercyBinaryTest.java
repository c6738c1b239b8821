package com.browserstack.percy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PercyBinaryTest {
    @TempDir
    Path dir;

    @Test
    void archiveIsUnpackedOnlyInsideTheTarget() throws Exception {
        Method extractZip = PercyBinary.class.getDeclaredMethod("extractZip", String.class, String.class);
        extractZip.setAccessible(true);
        Path target = Files.createDirectories(dir.resolve("bin"));

        assertEquals(true, extractZip.invoke(null, zip("good.zip", "percy").toString(), target.toString()));
        assertEquals("content", Files.readString(target.resolve("percy")));

        assertEquals(false, extractZip.invoke(null, zip("slip.zip", "../escaped").toString(), target.toString()));
        assertFalse(Files.exists(dir.resolve("escaped")));
    }

    private Path zip(String name, String entry) throws Exception {
        Path zip = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry(entry));
            zipOut.write("content".getBytes());
            zipOut.closeEntry();
        }
        return zip;
    }
}
