/*
 * Takes a local path or an http/https URL, downloads URL sources into a temp file through a
 * host-checked fetch with a redirect cap, and copies the result into a per-platform attachments
 * folder under the user's home directory. uploadFile drives the flow: isAllowedAttachmentHost
 * gates the first URL, openAttachmentStream applies the same gate on every redirect, and the copy
 * lands in a TestLevel or BuildLevel subfolder chosen from an optional JSON parameter.
 * postRunCleanUp later removes every UploadedAttachments-* folder, so it should run only after
 * anything that reads those folders has finished.
 */
package com.browserstack.v2.utils;

import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FileUploader {
    private static final Logger logger = LoggerFactory.getLogger(SdkCLI.class);
    private static List<Integer> activeThreadIds = new ArrayList<>();
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; a file of exactly this size still passes, since the
     * check below uses a strict greater-than.
     */
    private static final long MAX_UPLOAD_FILE_SIZE = 100 * 1024 * 1024; // 100 MB in bytes

    public static void uploadFile(String filePathOrUrl, String... attachmentParams) {
        if (filePathOrUrl == null || filePathOrUrl.trim().isEmpty())
            return;
        // Only the first extra argument is read and any further ones are ignored; passing none
        // leaves the folder at the default TestLevel.
        final String params = attachmentParams != null && attachmentParams.length > 0 ? attachmentParams[0] : null;
        File file = null;
        // Process file or URL
        try {
            if (filePathOrUrl.startsWith("http://") || filePathOrUrl.startsWith("https://")) {
                URL url = new URL(filePathOrUrl);
                // The host is checked before any temp file is created, so a refused URL leaves
                // nothing on disk.
                if (!isAllowedAttachmentHost(url)) {
                    logger.error("Refusing to fetch attachment from disallowed URL host: {}", url.getHost());
                    return;
                }
                String uniqueId = UUID.randomUUID().toString();
                String fileName = new File(url.getPath()).getName();
                if (fileName.trim().isEmpty())
                    fileName = uniqueId;
                // createTempFile puts random characters between prefix and suffix, so the stored
                // name looks like upload_<uuid>_<random>_report.pdf rather than report.pdf.
                file = File.createTempFile("upload_" + uniqueId + "_", "_" + fileName);
                try (BufferedInputStream in = new BufferedInputStream(openAttachmentStream(url));
                        FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; only the
                    // bytesRead just read are written, so a short final chunk is not padded.
                    byte dataBuffer[] = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                // A local file is used in place and is not deleted by this method.
                file = new File(filePathOrUrl);
            }
        } catch (IOException e) {
            logger.error("Failed to obtain file from path/URL: {}", e.getMessage());
            return;
        }
        // For a missing file length() reports 0, so the logged size is 0 in that case.
        if (!file.exists() || file.length() > MAX_UPLOAD_FILE_SIZE) {
            logger.error("Source File does not exist or size is too large for upload: {}", file.length());
            return;
        }
        // Determine target folder: default "TestLevel"; "BuildLevel" if JSON param says so
        String attachmentFolderName = "TestLevel";
        // A malformed value, or one without a true buildAttachment, leaves the folder as
        // TestLevel; parse errors are logged, not thrown.
        if (params != null && !params.trim().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                if (jsonObject.has("buildAttachment") && jsonObject.getBoolean("buildAttachment")) {
                    attachmentFolderName = "BuildLevel";
                }
            } catch (Exception e) {
                logger.error("JSON parsing error in attachmentParams with exception={}", UtilityMethods.getStackTraceAsString(e));
            }
        }
        // Move file to target directory
        try {
            String userHome = System.getProperty("user.home"); // Define base target directory for upload
            // Each running platform index gets its own folder, e.g. index 2 gives
            // ~/.browserstack/UploadedAttachments-2/TestLevel.
            Path targetAttachmentsDir = Paths.get(userHome, ".browserstack",
                    "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex());
            logger.info("Uploading File to directory= {}", targetAttachmentsDir);
            activeThreadIds.add(UtilityMethods.getCurrentThreadId());
            if (!Files.exists(targetAttachmentsDir)) {
                logger.info("Creating file directory= {}", targetAttachmentsDir);
                Files.createDirectories(targetAttachmentsDir);
            }
            Path targetDir = targetAttachmentsDir.resolve(attachmentFolderName);
            // createDirectories succeeds when the folder already exists, so repeated uploads into
            // the same subfolder do not fail here.
            Files.createDirectories(targetDir);
            String sourceFileName = file.getName();
            Path targetFile = targetDir.resolve(sourceFileName);
            // An existing file is not overwritten: the suffix search picks the first free numbered
            // name, so REPLACE_EXISTING below never replaces an earlier upload found here.
            if (Files.exists(targetFile)) {
                // Handle conflict by adding a suffix
                String name = sourceFileName;
                String extension = "";
                // The split is at the last dot: report.tar.gz becomes report.tar1.gz, a name
                // without a dot such as notes becomes notes1, and .env (dot at index 0) becomes
                // 1.env.
                int dotIndex = sourceFileName.lastIndexOf('.');
                if (dotIndex != -1) {
                    name = sourceFileName.substring(0, dotIndex);
                    extension = sourceFileName.substring(dotIndex);
                }
                int counter = 1;
                while (Files.exists(targetDir.resolve(name + counter + extension))) {
                    counter++;
                }
                targetFile = targetDir.resolve(name + counter + extension);
            }
            // The source is copied, not moved; for URL sources the temp copy is removed in the
            // finally block.
            Files.copy(file.toPath(), targetFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("Error moving file to target directory: {}", e.getMessage());
        } finally {
            try {
                // Runs after both a successful and a failed copy, and removes only files that were
                // downloaded from a URL.
                if ((filePathOrUrl.startsWith("http://") || filePathOrUrl.startsWith("https://"))
                        && file != null && file.exists()) {
                    file.delete(); // Delete downloaded temp files only
                }
            } catch (Exception e) {
                logger.error("Failed to upload file in finally {}", e.getMessage());
            }
        }
    }

    /**
     * Validates the attachment source URL against a safelist of BrowserStack
     * hosts.
     *
     * <p>Allowed if and only if:
     * <ul>
     *   <li>scheme is {@code http} or {@code https}</li>
     *   <li>hostname equals {@code browserstack.com} or is a subdomain of
     *       {@code browserstack.com}</li>
     *   <li>no resolved address is loopback, link-local, site-local,
     *       wildcard or multicast</li>
     * </ul>
     */
    private static boolean isAllowedAttachmentHost(URL url) {
        // Both catch blocks return false, so any failure while reading, resolving or inspecting
        // the host counts as a refusal.
        try {
            String scheme = url.getProtocol();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return false;
            }
            String host = url.getHost();
            if (host == null || host.trim().isEmpty()) {
                return false;
            }
            String canonical = host.toLowerCase(Locale.ROOT);
            // A fully qualified host with a trailing dot, e.g. "Files.BrowserStack.com.", is
            // lowercased and trimmed to files.browserstack.com before matching.
            if (canonical.endsWith(".")) {
                canonical = canonical.substring(0, canonical.length() - 1);
            }
            // The suffix includes the leading dot, so a host like otherbrowserstack.com does not
            // match while cdn.browserstack.com does.
            boolean isSafelisted = canonical.equals("browserstack.com")
                    || canonical.endsWith(".browserstack.com");
            if (!isSafelisted) {
                return false;
            }
            // Resolve every address for the host and reject if ANY resolved IP is
            // non-public (loopback, link-local, site-local, wildcard, multicast).
            InetAddress[] resolved = InetAddress.getAllByName(canonical);
            if (resolved == null || resolved.length == 0) {
                return false;
            }
            // A single address in a loopback, link-local, site-local, wildcard or multicast range
            // rejects the whole host, even if its other addresses are public.
            for (InetAddress addr : resolved) {
                if (addr.isLoopbackAddress()
                        || addr.isLinkLocalAddress()
                        || addr.isSiteLocalAddress()
                        || addr.isAnyLocalAddress()
                        || addr.isMulticastAddress()) {
                    return false;
                }
            }
            return true;
        } catch (UnknownHostException e) {
            logger.error("Could not resolve attachment URL host '{}': {}", url.getHost(), e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error("Error validating attachment URL: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Opens an InputStream to fetch the given attachment URL.
     * <ul>
     *   <li>Redirects are not followed automatically; the {@code Location}
     *       header is read manually, the target is re-validated with
     *       {@link #isAllowedAttachmentHost(URL)}, and the request re-issued.</li>
     *   <li>Connect/read timeouts are set on every connection.</li>
     *   <li>The number of redirects followed is bounded by
     *       {@code MAX_REDIRECTS}.</li>
     * </ul>
     */
    private static InputStream openAttachmentStream(URL url) throws IOException {
        // Five redirects may be followed; because the check below sits at the top of the loop, a
        // sixth redirect response raises the counter to 6 and the next pass throws, so at most six
        // requests are made.
        final int MAX_REDIRECTS = 5;
        final int CONNECT_TIMEOUT_MS = 30_000;
        final int READ_TIMEOUT_MS = 60_000;
        URL current = url;
        int redirectsFollowed = 0;
        while (true) {
            if (redirectsFollowed > MAX_REDIRECTS) {
                throw new IOException(
                        "Too many redirects fetching attachment from host: " + url.getHost());
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Automatic redirects are turned off so that every Location target passes through
            // isAllowedAttachmentHost before it is requested.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) {
                    throw new IOException(
                            "Redirect with no Location header from host: " + current.getHost());
                }
                // Resolving against the current URL lets a relative Location such as /files/a.png
                // inherit the current scheme and host.
                URL next = new URL(current, location);
                if (!isAllowedAttachmentHost(next)) {
                    throw new IOException(
                            "Refusing to follow redirect to disallowed URL host: " + next.getHost());
                }
                current = next;
                redirectsFollowed++;
                continue;
            }
            // Any status that is neither 2xx nor 3xx, e.g. 404 or 500, ends the fetch with an
            // IOException, which uploadFile logs before returning.
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException(
                        "Unexpected HTTP status " + status + " fetching attachment from host: " + current.getHost());
            }
            // The caller owns the returned stream; uploadFile closes it through its
            // try-with-resources wrapper.
            return connection.getInputStream();
        }
    }

    /**
     * Deletes every UploadedAttachments-* directory under ~/.browserstack, covering all platform
     * indexes, by walking each one with DeleteTreeVisitor.
     */
    public static void postRunCleanUp() {
        String userHome = System.getProperty("user.home");
        Path browserstackDir = Paths.get(userHome, ".browserstack");
        // If ~/.browserstack does not exist, opening the stream throws and the error is only
        // logged.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(browserstackDir, "UploadedAttachments-*")) {
            for (Path path : stream) {
                // Plain files matching the pattern are skipped; a failure in one directory is
                // logged and the loop continues with the next.
                if (Files.isDirectory(path)) {
                    logger.info("Attempting to delete directory: {}", path);
                    try {
                        Files.walkFileTree(path, new DeleteTreeVisitor());
                        logger.info("Deleted directory: {}", path);
                    } catch (IOException e) {
                        logger.error("Error while deleting directory: {}", e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Error accessing browserstack directory: {}", e.getMessage());
        }
    }
}
