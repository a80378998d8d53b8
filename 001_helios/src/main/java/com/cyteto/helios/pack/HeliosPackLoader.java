/*
 * Packs a site's YAML and ingested data into one JAR-format .helios archive, and unpacks such an
 * archive back into a usable site. pack writes the regenerated YAML as the entry this.site, then
 * every data file under a folder named after the site. load extracts every other entry into a
 * fresh temporary folder and points the runtime config's data directory there. It then parses the
 * this.site bytes from memory.
 */
package com.cyteto.helios.pack;

import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;
import com.cyteto.helios.site.SiteConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class HeliosPackLoader {

    /**
     * True only for a non-null path ending in .helios; the match is case-sensitive, so site.HELIOS
     * is rejected.
     */
    public static boolean isTextoFile(String path) {
        return path != null && path.endsWith(".helios");
    }

    public static SiteConfig load(File heliosFile, HeliosRuntimeConfig config)
            throws IOException, SiteConfigException {
        // Each call gets its own folder, named from the first eight characters of a random UUID,
        // e.g. helios-3f9a1c2e under the system temp directory.
        File tempRoot = new File(System.getProperty("java.io.tmpdir"),
                "helios-" + UUID.randomUUID().toString().substring(0, 8));
        tempRoot.mkdirs();
        // One hook is added per load call, and the extracted data stays on disk until the JVM
        // shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteDirectory(tempRoot)));

        byte[] siteYmlBytes = null;

        try (JarInputStream jis = new JarInputStream(new FileInputStream(heliosFile))) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    jis.closeEntry();
                    continue;
                }
                // this.site is kept only in memory, never extracted; if the archive has no such
                // entry, the other files are already extracted when the exception below is thrown.
                if ("this.site".equals(name)) {
                    siteYmlBytes = jis.readAllBytes();
                } else {
                    // The check below appends a separator, so a sibling folder that merely shares
                    // the prefix, such as helios-3f9a1c2eX, does not count as inside.
                    File outFile = new File(tempRoot, name);
                    // reject entries that would escape the extraction directory
                    if (!outFile.getCanonicalPath().startsWith(tempRoot.getCanonicalPath() + File.separator)) {
                        throw new IOException("Entry outside target directory: " + name);
                    }
                    // Directory entries are skipped above, so parent folders for names like
                    // site/index/file are created here on demand.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        jis.transferTo(fos);
                    }
                }
                jis.closeEntry();
            }
        }

        if (siteYmlBytes == null) {
            throw new SiteConfigException("No this.site found in " + heliosFile.getName());
        }

        config.setDataDir(tempRoot.getAbsolutePath());

        // The site loader gets the archive's own folder as base directory, not the temp folder.
        File baseDir = heliosFile.getAbsoluteFile().getParentFile();
        return SiteConfigLoader.loadSite(siteYmlBytes, baseDir);
    }

    public static File pack(SiteConfig siteConfig, HeliosRuntimeConfig config, File outputFile)
            throws IOException, SiteConfigException {
        File siteDataDir = new File(config.getSiteDataDir(siteConfig));
        if (!siteDataDir.exists()) {
            throw new SiteConfigException("Site data directory not found: " + siteDataDir.getAbsolutePath()
                    + " \u2014 re-run ingestion first");
        }

        // The YAML is regenerated from the in-memory SiteConfig rather than copied from the
        // original .site file.
        byte[] siteYmlBytes = siteConfig.toSiteYaml().getBytes(StandardCharsets.UTF_8);

        pack(siteYmlBytes, siteConfig, siteDataDir, outputFile);
        return outputFile;
    }

    private static void pack(byte[] siteYmlBytes, SiteConfig siteConfig, File siteDataDir, File outputFile)
            throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Texto-Site", siteConfig.getName());
        manifest.getMainAttributes().putValue("Texto-Collection", siteConfig.getName());

        try (JarOutputStream jos = new JarOutputStream(
                new FileOutputStream(outputFile), manifest)) {

            jos.putNextEntry(new JarEntry("this.site"));
            jos.write(siteYmlBytes);
            jos.closeEntry();

            // For a site named manual_de, a data file index/vocab.bin becomes the entry
            // manual_de/index/vocab.bin, so load recreates the manual_de subfolder under its temp
            // root.
            addDirectory(jos, siteDataDir, siteConfig.getName() + "/", siteDataDir);
        }
    }

    private static void addDirectory(JarOutputStream jos, File dir, String prefix, File baseDir)
            throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            // Paths are taken relative to the top-level data folder and the same prefix is passed
            // down, so nesting is preserved; backslashes become slashes for JAR entry names.
            String relativePath = prefix + baseDir.toPath().relativize(file.toPath()).toString();
            relativePath = relativePath.replace('\\', '/');

            if (file.isDirectory()) {
                addDirectory(jos, file, prefix, baseDir);
            } else {
                // Leaving out every .site file keeps this.site the only site config in the
                // archive.
                if (file.getName().endsWith(".site")) continue;
                jos.putNextEntry(new JarEntry(relativePath));
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.transferTo(jos);
                }
                jos.closeEntry();
            }
        }
    }

    /**
     * Deletes children first because File.delete removes a directory only when it is empty.
     */
    private static void deleteDirectory(File dir) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
        dir.delete();
    }
}
