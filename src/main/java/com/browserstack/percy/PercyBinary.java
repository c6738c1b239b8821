/*
 * Finds, downloads and checks the percy CLI executable. The constructor picks the archive URL by
 * OS name, then fills either a caller-given path or the first usable candidate directory through
 * downloadBinary. downloadBinary fetches the zip with an ETag-conditional GET, stores the new ETag
 * and unpacks the archive with extractZip. validateBinary then runs the file with --version; on
 * failure the file is deleted and fetched once more before the constructor throws. binaryPath is
 * the shared state: it is set before each download and read by validation, the download fallback
 * and getBinaryPath.
 */
package com.browserstack.percy;

import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.okhttp3.ResponseBody;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.UtilityMethods;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class PercyBinary {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyBinary.class);
    /**
     * File name that getBinary appends to the chosen directory; the constructor replaces it on
     * Windows.
     */
    private String binaryName = "percy";
    private String binaryPath;
    private String downloadUrl;
    /**
     * Tried in this order by getAvailableDirectory: the .browserstack folder in the user's home,
     * the working directory, then the JVM temp directory; the first one that exists or can be
     * created and is writable wins.
     */
    private final String[] candidateDirs =
        new String[] {
            Paths.get(System.getProperty("user.home"), ".browserstack").toString(),
            System.getProperty("user.dir"),
            System.getProperty("java.io.tmpdir")
        };
    private boolean isWindows;
    /**
     * Records which route filled binaryPath, so the single retry after a failed validation goes
     * through the same route.
     */
    private boolean usingCustomPath;

    /**
     * Throws PercyException when os.name matches none of windows, mac/darwin or linux, or when the
     * binary still fails --version after one delete-and-fetch cycle.
     */
    PercyBinary(String customPath) throws PercyException {
        String osName = System.getProperty("os.name").toLowerCase();
        this.isWindows = osName.contains("windows");
        if (this.isWindows) {
            this.binaryName = "percy.exe";
            this.downloadUrl = "https://github.com/percy/cli/releases/latest/download/percy-win.zip";
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            this.downloadUrl =
                "https://github.com/percy/cli/releases/latest/download/percy-osx.zip";
        } else if (osName.contains("linux")) {
            this.downloadUrl =
                "https://github.com/percy/cli/releases/latest/download/percy-linux.zip";
        } else {
            throw new PercyException("Failed to detect OS type");
        }
        // A null or empty customPath falls through to a download into a candidate directory.
        if (!UtilityMethods.isNullOrEmpty(customPath)) {
            useCustomBinary(customPath);
            usingCustomPath = true;
        } else {
            getBinary();
        }

        logger.debug("PercyBinary: Checking binary");
        boolean isValidBinary = false;
        // An exception from the first check (the process could not start or was interrupted) is
        // treated like an invalid binary and gets one more attempt; the second validateBinary call
        // is not guarded, so its exception propagates.
        try {
            isValidBinary = validateBinary();
        } catch (PercyException e) {
            logger.debug(
                "PercyBinary: Error in validating binary, retrying "
                    + UtilityMethods.getStackTraceAsString(e));
        }
        if (!isValidBinary) {
            File binary = new File(this.binaryPath);
            if (binary.exists()) {
                binary.delete();
            }

            if (usingCustomPath) {
                useCustomBinary(this.binaryPath);
            } else {
                getBinary();
            }
            if (!validateBinary()) {
                throw new PercyException("Percy binary is corrupt");
            }
        }
    }

    private boolean validateBinary() throws PercyException {
        logger.debug("PercyBinary: Validating binary on path " + this.binaryPath);
        try {
            ProcessBuilder pb = new ProcessBuilder(this.binaryPath, "--version");
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            StringBuilder errorOutput = new StringBuilder();

            BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader errorReader =
                new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line;
            // Stdout is drained to its end before stderr is read. Lines are joined without
            // separators, which does not affect the substring check.
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            while ((line = errorReader.readLine()) != null) {
                errorOutput.append(line);
            }

            // waitFor runs only after both streams have reached end of stream, so the process has
            // already closed its output when this blocks for the exit code.
            int exitCode = process.waitFor();
            logger.debug("Percy Binary version output: " + output);
            if (errorOutput.length() > 0) {
                logger.debug("Percy Binary version stderr: " + errorOutput);
            }
            logger.debug("Percy Binary exit code: " + exitCode);

            boolean isValid = output.toString().contains("@percy/cli");
            return isValid;
        } catch (IOException e) {
            throw new PercyException(e.toString());
        } catch (InterruptedException e) {
            throw new PercyException(e.toString());
        }
    }

    /**
     * For a custom path no directory is chosen or created; the path itself is passed to
     * downloadBinary as its destination argument, with custom=true.
     */
    private void useCustomBinary(String customPath) throws PercyException {
        binaryPath = customPath;
        downloadBinary(this.binaryPath, true, false);
    }

    /**
     * binaryPath is set before the download, so the fallback in downloadBinary and validateBinary
     * can see it even when the download fails.
     */
    private void getBinary() throws PercyException {
        String dir = getAvailableDirectory();
        this.binaryPath = dir + "/" + this.binaryName;
        downloadBinary(dir, false, false);
    }

    /**
     * Throws when none of the candidate directories can be used.
     */
    private String getAvailableDirectory() throws PercyException {
        for (int i = 0; i < candidateDirs.length; i++) {
            String candidateDir = candidateDirs[i];

            if (canUseDirectory(candidateDir)) {
                return candidateDir;
            }
        }
        throw new PercyException("Error trying to download percy binary");
    }

    /**
     * The mkdirs result is ignored; the isDirectory and canWrite check decides. Any exception,
     * such as a SecurityException, counts as unusable.
     */
    private static boolean canUseDirectory(String candidate) {
        try {
            File dir = new File(candidate);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            return dir.isDirectory() && dir.canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each call makes at most two attempts. Any exception on the first attempt recurses once with
     * isRetryAttempt=true. If the retry also fails, it falls back to an existing binaryPath that
     * still passes validateBinary, and otherwise throws PercyException.
     */
    @Measured(
            event = Events.SDK_PERCY_DOWNLOAD,
            stage = Stage.SINGLE)
    private void downloadBinary(String destParentDir, boolean custom, boolean isRetryAttempt) throws PercyException {
        try {
            // Directory creation is skipped for custom destinations.
            if (!custom) {
                if (!new File(destParentDir).exists()) {
                    new File(destParentDir).mkdirs();
                }
            }
            if (destParentDir == null) {
                throw new NullPointerException("Destination parent directory is null.");
            }

            // The archive, the ETag file and the extracted binary sit side by side in
            // destParentDir. The ETag file persists between runs, so later calls can send a
            // conditional request.
            String archivePath = Paths.get(destParentDir, "percy-archive.zip").toString();
            String etagPath = Paths.get(destParentDir, "percy-binary.etag").toString();
            String binaryPath = Paths.get(destParentDir, "percy").toString();

            // Read existing etag
            String existingETag = null;
            // trim strips surrounding whitespace or a trailing newline in the file, so the header
            // value is the bare tag.
            if (Files.exists(Paths.get(etagPath))) {
                existingETag = new String(Files.readAllBytes(Paths.get(etagPath))).trim();
            }
            logger.debug("Existing ETag read successfully: " + existingETag);

            // Create HTTP GET request
            if (isRetryAttempt) {
                logger.info("Retry downloading percy binary from  " + this.downloadUrl);
            } else {
                logger.info("Downloading percy binary from  " + this.downloadUrl);
            }
            URL url = new URL(this.downloadUrl);
            //Get http client
            OkHttpClient httpClient =
                    FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);

            // With no stored ETag the request is unconditional, so an up-to-date server answers
            // with the full archive.
            if (!UtilityMethods.isNullOrEmpty(existingETag)) {
                requestBuilder.addHeader("If-None-Match", existingETag);
            }

            // checking etag with 304 code
            Response httpResponse = httpClient.newCall(requestBuilder.build()).execute();
            // If 304 and binary exists, skip the download
            if (httpResponse.code() == 304 && Files.exists(Paths.get(binaryPath))) {
                // Example: the stored ETag matches, the server replies 304 and destParentDir/percy
                // exists, so download and extraction are skipped and the response is closed to
                // free the connection.
                logger.debug("Percy binary is up to date (ETag unchanged)");
                httpResponse.close();
                return;
            }
            if (httpResponse.code() == 200) {
                logger.info("New Percy binary version available, downloading update");
            }
            // If 304 but binary missing, re-download it
            if (httpResponse.code() == 304 && !Files.exists(Paths.get(binaryPath))) {
                // A 304 without the extracted file means the ETag file outlived the binary. A 304
                // carries no body, so a fresh request without If-None-Match is needed to get the
                // archive.
                logger.debug("Etag is present but binary is not present, downloading binary");
                httpResponse.close();
                // Retry the request without the ETag header
                Request newRequest = new Request.Builder().url(url).build();
                httpResponse = httpClient.newCall(newRequest).execute();
            }
            // Any status other than 200 here, including a second 304, is thrown and caught below,
            // which leads to the retry or the fallback.
            if (httpResponse.code() != 200) {
                throw new PercyException("Invalid response downloading percy binary");
            }

            ResponseBody entity = httpResponse.body();
            if (entity == null) {
                throw new PercyException("Percy binary empty");
            }

            // Store new ETag
            String newETag = httpResponse.header("ETag");
            // A new tag overwrites the previous ETag file; when the response carries no tag, the
            // old file is left as it is.
            if (!UtilityMethods.isNullOrEmpty(newETag)) {
                FileOutputStream etagOut = new FileOutputStream(etagPath);
                BufferedOutputStream etagOs = new BufferedOutputStream(etagOut);
                etagOs.write(newETag.getBytes());
                etagOs.flush();
                etagOs.close();
                etagOut.close();
            }

            // Download and save binary zip
            FileOutputStream out = new FileOutputStream(archivePath);
            BufferedInputStream binaryInputStream = new BufferedInputStream(entity.byteStream());
            // The body is copied to disk in 1 KB chunks rather than held whole in memory.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = binaryInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            binaryInputStream.close();
            out.close();
            logger.debug("Percy binary zip Downloaded");

            // Extract the binary
            boolean isExtracted = extractZip(archivePath, destParentDir);

            // The permission calls are owner-only and their boolean results are ignored. On a
            // failed extraction any partial binary is removed before throwing.
            if (isExtracted) {
                logger.debug("Unarchived successfully " + binaryPath);
                File binaryFile = new File(binaryPath);
                binaryFile.setExecutable(true, true);
                binaryFile.setReadable(true, true);
                binaryFile.setWritable(true, true);
            } else {
                if (Files.exists(Paths.get(binaryPath))) {
                    Files.delete(Paths.get(binaryPath));
                }
                throw new PercyException("Percy binary unzip failed");
            }

        } catch (Exception e) {
            // On the retry, a failure of any kind, including a PercyException thrown above, ends
            // here: the method either uses the fallback or throws, and never recurses again.
            if (isRetryAttempt) {
                try {
                    // The fallback tolerates a failed download when a file already at binaryPath
                    // still answers --version correctly, for example a binary fetched on an
                    // earlier run.
                    if (this.binaryPath != null
                        && Files.exists(Paths.get(this.binaryPath))
                        && validateBinary()) {
                        logger.warn("Percy binary download failed ({}); using existing binary at {}",
                            e.getMessage(), this.binaryPath);
                        return;
                    }
                } catch (Throwable fallbackThrowable) {
                    logger.debug("Percy cached-binary fallback not usable: " + fallbackThrowable);
                }
                throw new PercyException("Error trying to download percy binary: " + e.getMessage());
            }
            downloadBinary(destParentDir, custom, true);
        }
    }

    /**
     * Writes every entry of the archive under destParentDir, overwriting existing files, and
     * returns true. Any IOException, including the path check below, is logged and turns into
     * false.
     */
    private static boolean extractZip(String archivePath, String destParentDir) {
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(archivePath);
            ZipInputStream zipInputStream = new ZipInputStream(fis);
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                File outputFile = new File(destParentDir + File.separator + entryName);
                // reject entries that would be written outside the destination directory
                if (!outputFile.getCanonicalPath().startsWith(new File(destParentDir).getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + entryName);
                }
                new File(outputFile.getParent()).mkdirs(); // create parents if needed

                FileOutputStream fos = new FileOutputStream(outputFile);
                int len;
                // read returns -1 at the end of the current entry, so each pass of the outer loop
                // copies exactly one entry.
                while ((len = zipInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }

            zipInputStream.closeEntry();
            zipInputStream.close();
            fis.close();

            return true;
        } catch (IOException e) {
            logger.debug("Percy binary unzip failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Set by the constructor. When construction succeeds, it points at a file that passed
     * validateBinary.
     */
    public String getBinaryPath() {
        return this.binaryPath;
    }
}
