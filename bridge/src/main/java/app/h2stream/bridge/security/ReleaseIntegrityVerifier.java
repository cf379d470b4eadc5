/*
 * Checks that the plugin JAR being run matches a signed release manifest before premium features
 * are allowed. The Plugin-based verify finds the JAR from the class's code source and swaps a
 * remapped copy for the installed file. The path-based verify then opens the ZIP, checks the
 * Ed25519 signature over the manifest, matches plugin ID and version, and compares the exact file
 * list and each file's SHA-256. Failures are reported as an IntegrityResult status, and only VALID
 * carries the build ID and the manifest hash.
 */
package app.h2stream.bridge.security;

import app.h2stream.bridge.internal.gson.JsonElement;
import app.h2stream.bridge.internal.gson.JsonObject;
import app.h2stream.bridge.internal.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.plugin.Plugin;

public final class ReleaseIntegrityVerifier {
    public static final String MANIFEST_PATH = "META-INF/h2stream/release-manifest.json";
    public static final String SIGNATURE_PATH = "META-INF/h2stream/release-manifest.sig";
    /**
     * Fed to the verifier ahead of the manifest bytes, so a signature only checks out over this
     * exact label, including its trailing newline, followed by the manifest.
     */
    public static final byte[] SIGNATURE_DOMAIN = "H2STREAM-RELEASE-MANIFEST-V1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * readLimited enforces these caps, 1 MiB for the manifest and 64 MiB per checked entry,
     * against both the declared and the actually read size.
     */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    private static final int MAX_ENTRY_BYTES = 64 * 1024 * 1024;
    private final PublicKeyRing keyRing;

    public ReleaseIntegrityVerifier(PublicKeyRing keyRing) {
        this.keyRing = keyRing;
    }

    /**
     * The expected version comes from the plugin's own description, so the manifest must carry the
     * same version string.
     */
    public IntegrityResult verify(Plugin plugin, String expectedPluginId) {
        try {
            CodeSource source = plugin.getClass().getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return IntegrityResult.of(IntegrityStatus.UNSUPPORTED_BUILD, "The plugin release location is unavailable.");
            }
            // Paths.get throws for a URI that is not a file path, and the catch below turns that
            // into UNSUPPORTED_BUILD.
            Path runtimeJar = Paths.get(source.getLocation().toURI()).toAbsolutePath().normalize();
            Path jar = resolveReleaseJar(runtimeJar);
            if (!Files.isRegularFile(jar)) {
                return IntegrityResult.of(IntegrityStatus.UNSUPPORTED_BUILD, "Premium access requires a signed production JAR.");
            }
            return verify(jar, expectedPluginId, plugin.getDescription().getVersion());
        } catch (URISyntaxException | RuntimeException ignored) {
            return IntegrityResult.of(IntegrityStatus.UNSUPPORTED_BUILD, "The plugin release location is invalid.");
        }
    }

    /**
     * Maps a JAR inside a ".paper-remapped" directory to the file of the same name one level up,
     * so hashes are checked against the JAR in the plugins directory. Example:
     * /srv/plugins/.paper-remapped/Foo.jar becomes /srv/plugins/Foo.jar if that file exists;
     * otherwise the normalized input is returned.
     */
    static Path resolveReleaseJar(Path runtimeJar) {
        Path normalizedRuntimeJar = runtimeJar.toAbsolutePath().normalize();
        Path parent = normalizedRuntimeJar.getParent();
        if (parent == null || parent.getFileName() == null || !".paper-remapped".equals(parent.getFileName().toString())) {
            return normalizedRuntimeJar;
        }
        Path pluginsDirectory = parent.getParent();
        if (pluginsDirectory == null || normalizedRuntimeJar.getFileName() == null) {
            return normalizedRuntimeJar;
        }
        Path realJar = pluginsDirectory.resolve(normalizedRuntimeJar.getFileName()).normalize();
        return Files.isRegularFile(realJar) ? realJar : normalizedRuntimeJar;
    }

    /**
     * The status depends on where a failure happens. An IOException from an unsafe or duplicate
     * entry name, an oversized entry or a bad file list becomes MODIFIED. A parse error, a missing
     * or malformed required field, or a bad signature becomes INVALID_SIGNATURE. A wrong schema,
     * plugin ID or version becomes UNSUPPORTED_BUILD.
     */
    IntegrityResult verify(Path jar, String expectedPluginId, String expectedVersion) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Set<String> fileNames = collectFileNames(zip);
            ZipEntry manifestEntry = zip.getEntry(MANIFEST_PATH);
            ZipEntry signatureEntry = zip.getEntry(SIGNATURE_PATH);
            if (manifestEntry == null || signatureEntry == null) {
                return IntegrityResult.of(IntegrityStatus.MISSING_MANIFEST, "The signed release manifest is missing.");
            }

            byte[] manifestBytes = readLimited(zip, manifestEntry, MAX_MANIFEST_BYTES);
            // The signature text is trimmed, so a trailing newline in the file does not break the
            // exact re-encoding comparison in verifyManifestSignature.
            String signature = new String(readLimited(zip, signatureEntry, 4096), StandardCharsets.US_ASCII).trim();
            JsonObject manifest;
            try {
                JsonElement element = JsonParser.parseString(new String(manifestBytes, StandardCharsets.UTF_8));
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException("manifest is not an object");
                }
                manifest = element.getAsJsonObject();
            } catch (RuntimeException ignored) {
                return IntegrityResult.of(IntegrityStatus.INVALID_SIGNATURE, "The signed release manifest is invalid.");
            }

            // The key ID is read before the signature is checked, but it only selects a key from
            // the ring. An unknown ID gives null and is reported like a bad signature.
            String keyId = requiredString(manifest, "keyId");
            PublicKey key = keyRing.find(keyId);
            if (key == null || !verifyManifestSignature(key, manifestBytes, signature)) {
                return IntegrityResult.of(IntegrityStatus.INVALID_SIGNATURE, "The release manifest signature is invalid.");
            }
            if (requiredInteger(manifest, "schemaVersion") != 1
                    || !expectedPluginId.equals(requiredString(manifest, "pluginId"))
                    || !expectedVersion.equals(requiredString(manifest, "version"))) {
                return IntegrityResult.of(IntegrityStatus.UNSUPPORTED_BUILD, "The signed release identity does not match this plugin.");
            }
            String buildId = requiredString(manifest, "buildId");
            Map<String, String> signedFiles = parseFiles(manifest.getAsJsonObject("files"));

            // The manifest cannot list itself or its signature, so both are removed before the
            // sets must match exactly; one extra file or one missing file gives MODIFIED.
            Set<String> actualFiles = new TreeSet<>(fileNames);
            actualFiles.remove(MANIFEST_PATH);
            actualFiles.remove(SIGNATURE_PATH);
            if (!actualFiles.equals(signedFiles.keySet())) {
                return IntegrityResult.of(IntegrityStatus.MODIFIED, "The plugin JAR file list differs from the signed release.");
            }

            for (Map.Entry<String, String> signedFile : signedFiles.entrySet()) {
                ZipEntry entry = zip.getEntry(signedFile.getKey());
                if (entry == null) {
                    return IntegrityResult.of(IntegrityStatus.MODIFIED, "A signed plugin file is missing.");
                }
                // Both sides are uppercase hex, because sha256Hex formats in uppercase and
                // parseFiles uppercased the manifest values. A manifest written in lowercase still
                // matches.
                String actualHash = sha256Hex(readLimited(zip, entry, MAX_ENTRY_BYTES));
                if (!MessageDigest.isEqual(
                        actualHash.getBytes(StandardCharsets.US_ASCII),
                        signedFile.getValue().getBytes(StandardCharsets.US_ASCII)
                )) {
                    return IntegrityResult.of(IntegrityStatus.MODIFIED, "A signed plugin file was modified: " + signedFile.getKey());
                }
            }
            // The manifest's own SHA-256 identifies exactly which signed manifest was accepted.
            return new IntegrityResult(IntegrityStatus.VALID, "Signed release integrity is valid.", buildId, sha256Hex(manifestBytes));
        } catch (IOException ignored) {
            return IntegrityResult.of(IntegrityStatus.MODIFIED, "The plugin JAR could not be read safely.");
        } catch (GeneralSecurityException | RuntimeException ignored) {
            return IntegrityResult.of(IntegrityStatus.INVALID_SIGNATURE, "The release manifest could not be verified.");
        }
    }

    /**
     * Directory entries are skipped, so the comparison covers files only. A name that occurs twice
     * throws.
     */
    private static Set<String> collectFileNames(ZipFile zip) throws IOException {
        Set<String> names = new TreeSet<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            validateEntryName(name);
            if (!names.add(name)) {
                throw new IOException("Duplicate ZIP entry: " + name);
            }
        }
        return names;
    }

    /**
     * Rejects names that are blank, start with a slash or backslash, contain any backslash, have
     * ".." beside a slash as in "../x" or "a/..", or contain a NUL character. parseFiles applies
     * the same rule to manifest names.
     */
    private static void validateEntryName(String name) throws IOException {
        if (name.isBlank() || name.startsWith("/") || name.startsWith("\\") || name.contains("\\")
                || name.contains("../") || name.contains("/..") || name.indexOf(0) >= 0) {
            throw new IOException("Unsafe ZIP entry name");
        }
    }

    /**
     * Accepts 1 to 20,000 entries. Keys are sorted, so the LinkedHashMap hands verify a stable
     * checking order. Each value must be a JSON string that is exactly 64 hex digits after
     * uppercasing.
     */
    private static Map<String, String> parseFiles(JsonObject filesObject) throws IOException {
        if (filesObject == null || filesObject.size() == 0 || filesObject.size() > 20_000) {
            throw new IOException("Invalid release file list");
        }
        Map<String, String> files = new LinkedHashMap<>();
        List<String> names = new ArrayList<>(filesObject.keySet());
        names.sort(String::compareTo);
        for (String name : names) {
            validateEntryName(name);
            JsonElement value = filesObject.get(name);
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new IOException("Invalid hash for " + name);
            }
            String hash = value.getAsString().toUpperCase(Locale.ROOT);
            if (!hash.matches("[A-F0-9]{64}")) {
                throw new IOException("Invalid SHA-256 for " + name);
            }
            files.put(name, hash);
        }
        return files;
    }

    /**
     * The text must be canonical unpadded URL-safe base64: it is decoded, re-encoded without
     * padding and compared, so padded or otherwise non-canonical text returns false instead of
     * throwing. A 64-byte Ed25519 signature is 86 characters in this form. The raw manifest bytes
     * are verified, not the parsed JSON.
     */
    private static boolean verifyManifestSignature(
            PublicKey key,
            byte[] manifestBytes,
            String signatureText
    ) throws GeneralSecurityException {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.getUrlDecoder().decode(signatureText);
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes).equals(signatureText)) {
                return false;
            }
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(SIGNATURE_DOMAIN);
        verifier.update(manifestBytes);
        return verifier.verify(signatureBytes);
    }

    /**
     * getSize can be -1 when unknown, so the declared size only rejects early. The running total
     * enforces the cap on bytes actually inflated: with maxBytes 4096, a 5000-byte entry fails
     * once the total passes 4096.
     */
    private static byte[] readLimited(ZipFile zip, ZipEntry entry, int maxBytes) throws IOException {
        if (entry.getSize() > maxBytes) {
            throw new IOException("ZIP entry is too large");
        }
        try (
                InputStream input = zip.getInputStream(entry);
                ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("ZIP entry is too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String sha256Hex(byte[] bytes) throws GeneralSecurityException {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * The value must be a non-blank string of at most 512 characters, otherwise
     * IllegalArgumentException is thrown.
     */
    private static String requiredString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        String result = value.getAsString();
        if (result.isBlank() || result.length() > 512) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return result;
    }

    /**
     * The number's raw text must be plain digits, so "1.0" or "-1" is rejected. A digit string too
     * large for an int makes parseInt throw NumberFormatException.
     */
    private static int requiredInteger(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        String raw = value.getAsString();
        if (!raw.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return Integer.parseInt(raw);
    }
}
